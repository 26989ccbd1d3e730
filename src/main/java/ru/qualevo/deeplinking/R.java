package ru.qualevo.deeplinking;

/** Auto-generated resource definitions. */
public final class R {
    private R() {}
}
