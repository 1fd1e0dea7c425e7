package com.renlerex.util.version;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * A version number of the form major.minor, ordered by major, then minor.
 */
@ExtensionInterface
public final class Version implements Comparable<Version>, Serializable {

    private static final long serialVersionUID = 1L;
    private static final Pattern NUMBER = Pattern.compile("(\\d+)(?:\\.(\\d+))?.*");

    private final int major;
    private final int minor;

    public Version(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    /**
     * Parses "major" or "major.minor"; anything after the minor number is ignored.
     *
     * @throws IllegalArgumentException if the text does not start with a number
     */
    private static Version parse(String text) {
        Matcher m = NUMBER.matcher(text.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("Not a version number: " + text);
        }
        return new Version(Integer.parseInt(m.group(1)), m.group(2) == null ? 0 : Integer.parseInt(m.group(2)));
    }

    /**
     * Returns the highest of the versions named in a list such as "SMC-9.8,SMC-10.1". Only the
     * entries (separated by commas, semicolons or white space) that start with the prefix count.
     *
     * @throws IllegalArgumentException if no entry starts with the prefix, or one is no number
     */
    public static Version getMaxVersion(String versions, String prefix) {
        Version max = null;
        for (String entry : versions.split("[,;\\s]+")) {
            if (entry.startsWith(prefix)) {
                Version v = parse(entry.substring(prefix.length()));
                if (max == null || v.compareTo(max) > 0) {
                    max = v;
                }
            }
        }
        if (max == null) {
            throw new IllegalArgumentException("No version with prefix " + prefix + " in " + versions);
        }
        return max;
    }

    @Override
    public int compareTo(Version o) {
        return major != o.major ? Integer.compare(major, o.major) : Integer.compare(minor, o.minor);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Version && compareTo((Version) obj) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * major + minor;
    }

    @Override
    public String toString() {
        return major + "." + minor;
    }
}
