/*
 * Case-insensitive substring search over two text fields per item, returning a new list in input
 * order without changing the input.
 */
package cn.midelia.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

final class DownloadSearchPolicy {

    private DownloadSearchPolicy() {
    }

    static String normalized(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    static boolean matches(String primary, String secondary, String query) {
        // A null or blank query matches everything. Query and fields are both trimmed, and
        // Locale.ROOT keeps lowercasing the same under any device language.
        String normalized = normalized(query);
        return normalized.isEmpty()
                || normalized(primary).contains(normalized)
                || normalized(secondary).contains(normalized);
    }

    static <T> List<T> filter(List<T> values, String query, Function<T, String> primary,
            Function<T, String> secondary) {
        List<T> copy = new ArrayList<>();
        for (T value : values) {
            if (matches(primary.apply(value), secondary.apply(value), query)) {
                copy.add(value);
            }
        }
        return copy;
    }
}
