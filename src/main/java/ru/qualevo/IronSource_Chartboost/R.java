package ru.qualevo.IronSource_Chartboost;

/** Auto-generated resource definitions. */
public final class R {
    private R() {}
}
