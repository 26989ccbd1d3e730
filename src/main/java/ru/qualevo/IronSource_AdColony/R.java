package ru.qualevo.IronSource_AdColony;

/** Auto-generated resource definitions. */
public final class R {
    private R() {}
}
