package ru.qualevo.IronSource_MyTarget;

/** Auto-generated resource definitions. */
public final class R {
    private R() {}
}
