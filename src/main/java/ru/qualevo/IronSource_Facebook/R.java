package ru.qualevo.IronSource_Facebook;

/** Auto-generated resource definitions. */
public final class R {
    private R() {}
}
