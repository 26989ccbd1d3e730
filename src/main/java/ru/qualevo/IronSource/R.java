package ru.qualevo.IronSource;

/** Auto-generated resource definitions. */
public final class R {
    private R() {}
}
