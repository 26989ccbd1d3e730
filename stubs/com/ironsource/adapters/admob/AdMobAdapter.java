// Stand-in for IronSource's AdMob adapter: its presence means IronSource passes the privacy choice to AdMob.
package com.ironsource.adapters.admob;

public class AdMobAdapter {
}
