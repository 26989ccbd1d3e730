package ru.qualevo.IronSource_UnityAds;

/** Auto-generated resource definitions. */
public final class R {
    private R() {}
}
