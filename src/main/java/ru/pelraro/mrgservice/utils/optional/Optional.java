/*
 * Immutable holder of one value that may be absent, where null means absent. Because of() rejects
 * null and ofNullable returns EMPTY, every empty instance is EMPTY.
 */
package ru.pelraro.mrgservice.utils.optional;

import java.util.NoSuchElementException;

/**
 * Optional для старых версий Android (java.util.Optional доступен только с API 24).
 */
public final class Optional<T> {
    /**
     * One shared empty instance serves every type; the cast in empty() only changes the static
     * type, since no T is ever stored.
     */
    private static final Optional<?> EMPTY = new Optional<>(null);

    private final T value;

    private Optional(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty() {
        return (Optional<T>) EMPTY;
    }

    /**
     * Unlike ofNullable, this throws at once on null.
     */
    public static <T> Optional<T> of(T value) {
        if (value == null) {
            throw new NullPointerException("value is null");
        }
        return new Optional<>(value);
    }

    public static <T> Optional<T> ofNullable(T value) {
        return value == null ? Optional.<T>empty() : new Optional<>(value);
    }

    public boolean isPresent() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    /**
     * other is returned only when the Optional is empty, and other may itself be null.
     */
    public T orElse(T other) {
        return value != null ? value : other;
    }

    /**
     * The consumer is not called on an empty Optional.
     */
    public void ifPresent(Consumer<? super T> consumer) {
        if (value != null) {
            consumer.accept(value);
        }
    }

    @Override
    public String toString() {
        return value != null ? "Optional[" + value + "]" : "Optional.empty";
    }
}
