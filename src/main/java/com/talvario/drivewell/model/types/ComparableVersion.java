/*
 * The constructor parses the version once into an int array. compareTo pads the shorter array with
 * zeros, and equals and hashCode follow compareTo, so "3.1" and "3.1.0" are equal and hash alike.
 * toString returns the trimmed text.
 */
package com.talvario.drivewell.model.types;

/**
 * A dotted version name such as "3.10.2", ordered number by number, so 3.10 is newer than 3.9.
 * Parts that are not numbers, and missing parts, count as 0.
 */
public class ComparableVersion implements Comparable<ComparableVersion> {
    private final String version;
    private final int[] parts;

    public ComparableVersion(String version) {
        this.version = version.trim();
        String[] split = this.version.split("\\.");
        parts = new int[split.length];
        for (int i = 0; i < split.length; i++) {
            try {
                // Everything from the first non-digit on is removed, so "2-beta" gives 2 and
                // "10rc1" gives 10. A part that starts with a letter, or has too many digits for
                // an int, fails to parse and becomes 0.
                parts[i] = Integer.parseInt(split[i].replaceAll("\\D.*$", ""));
            } catch (NumberFormatException e) {
                parts[i] = 0;
            }
        }
    }

    @Override
    public int compareTo(ComparableVersion other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ComparableVersion && compareTo((ComparableVersion) o) == 0;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        int last = parts.length;
        // Trailing zeros are skipped so the hash agrees with equals; "3.1.0" and "3.1" both hash
        // to 3 * 31 + 1 = 94.
        while (last > 0 && parts[last - 1] == 0) {
            last--;
        }
        for (int i = 0; i < last; i++) {
            hash = hash * 31 + parts[i];
        }
        return hash;
    }

    @Override
    public String toString() {
        return version;
    }
}
