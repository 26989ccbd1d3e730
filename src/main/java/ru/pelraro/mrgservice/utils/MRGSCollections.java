/*
 * Generic linear search over any Iterable, driven by a caller-supplied two-argument predicate.
 */
package ru.pelraro.mrgservice.utils;

import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSCollections {
    public interface Predicate<T, V> {
        boolean match(T obj, V val);
    }

    /**
     * Tests items in iteration order and stops at the first one the predicate accepts for value;
     * an empty collection or no match gives Optional.empty().
     */
    public static <T, V> Optional<T> find(Iterable<T> collection, V value, Predicate<T, V> predicate) {
        for (T item : collection) {
            if (predicate.match(item, value)) {
                return Optional.ofNullable(item);
            }
        }
        return Optional.empty();
    }
}
