// Stand-in for the myTarget ads SDK's privacy settings: keeps the CCPA consent it got (null until set).
package com.my.target.common;

public class MyTargetPrivacy {
    public static Boolean ccpaUserConsent;

    public static void setCcpaUserConsent(boolean ccpaUserConsent) {
        MyTargetPrivacy.ccpaUserConsent = ccpaUserConsent;
    }
}
