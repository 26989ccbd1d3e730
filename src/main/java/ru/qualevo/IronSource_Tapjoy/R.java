package ru.qualevo.IronSource_Tapjoy;

/** Auto-generated resource definitions. */
public final class R {
    private R() {}
}
