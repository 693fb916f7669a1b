package com.bytedance.flutter.dynamicart.manage;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses "major.minor.patch[-prerelease][+build]". compareTo casts its argument, so passing a
 * non-DartVersion throws ClassCastException.
 */
public class DartVersion implements Comparable {

    private final int major;
    private final int minor;
    private final int patch;
    private final String prerelease;
    private final String buildMetadata;

    @Override
    public int compareTo(Object o) {
        return this.compareFully((DartVersion) o);
    }

    public static class InvalidDartVersionException extends Exception {
        public InvalidDartVersionException(String version) {
            super("Invalid dart version code: " + version);
        }
    }

    /**
     * Any failure becomes InvalidDartVersionException. This covers a non-matching string, null
     * input, and a number too large for an int.
     */
    public static DartVersion parse(String version) throws InvalidDartVersionException {
        try {
            return new DartVersion(version);
        } catch (Exception e) {
            throw new InvalidDartVersionException(version);
        }
    }

    private DartVersion(String version) {
        this.versionString = version;
        // Group 5 is the prerelease without '-', and group 8 is the build metadata without '+'.
        // Adding groups to the pattern shifts these indexes.
        Pattern pattern = Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+)(-([0-9A-Za-z-]+(\\.[0-9A-Za-z-]+)*))?(\\+([0-9A-Za-z-]+(\\.[0-9A-Za-z-]+)*))?$");
        Matcher matcher = pattern.matcher(version);
        if (matcher.find()) {
            this.major = Integer.parseInt(matcher.group(1));
            this.minor = Integer.parseInt(matcher.group(2));
            this.patch = Integer.parseInt(matcher.group(3));
            this.prerelease = matcher.group(5);
            this.buildMetadata = matcher.group(8);
        } else {
            // invalid
            throw new IllegalArgumentException();
        }
    }

    /**
     * Compares the version number components (major, minor, patch) of the two
     * arguments and returns -1 if "this" is smaller, 1 if it is bigger and 0 if
     * they are the same.
     */
    public int compareCore(DartVersion other) {
        // Ignores prerelease and build metadata, so 1.2.3-beta and 1.2.3 compare equal here.
        if (major != other.major) {
            return compareInts(major, other.major);
        }

        if (minor != other.minor) {
            return compareInts(minor, other.minor);
        }

        if (patch != other.patch) {
            return compareInts(patch, other.patch);
        }

        return 0;
    }

    /**
     * Compares all parts of the two arguments and returns a negative value if
     * "this" is smaller, a positive value if it is bigger and 0 if they are the same.
     */
    public int compareFully(DartVersion other) {
        if (this.major != other.major) {
            return DartVersion.compareInts(this.major, other.major);
        }
        if (this.minor != other.minor) {
            return DartVersion.compareInts(this.minor, other.minor);
        }
        if (this.patch != other.patch) {
            return DartVersion.compareInts(this.patch, other.patch);
        }
        // A release ranks above its prerelease: 1.0.0 > 1.0.0-beta. For build metadata it is
        // reversed: having it ranks higher, so 1.0.0+1 > 1.0.0.
        if (!this.hasPrerelease() && other.hasPrerelease()) {
            return 1;
        }
        if (!other.hasPrerelease() && this.hasPrerelease()) {
            return -1;
        }
        int preRelCompare = comparePrerelease(this.prerelease, other.prerelease);
        if (preRelCompare != 0) {
            return preRelCompare;
        }
        if (!this.hasBuildMetadata() && other.hasBuildMetadata()) {
            return -1;
        }
        if (!other.hasBuildMetadata() && this.hasBuildMetadata()) {
            return 1;
        }
        return comparePrerelease(this.buildMetadata, other.buildMetadata);
    }

    /**
     * Whether this [DartVersion] has a prerelease string.
     */
    private boolean hasPrerelease() {
        return !TextUtils.isEmpty(prerelease);
    }

    /**
     * Whether this [DartVersion] has a build identifier.
     */
    private boolean hasBuildMetadata() {
        return !TextUtils.isEmpty(buildMetadata);
    }


    /**
     * Compares two identifier strings character by character.
     */
    private int comparePrerelease(String left, String right) {
        // Null counts as "". A string that is a prefix of the other is smaller. Digits sort before
        // other characters, and each digit is compared on its own, so "beta.10" < "beta.9".
        if (left == null) {
            left = "";
        }
        if (right == null) {
            right = "";
        }
        for (int i = 0; i < Math.max(left.length(), right.length()); ++i) {
            Character leftChar = i < left.length() ? left.charAt(i) : null;
            Character rightChar = i < right.length() ? right.charAt(i) : null;

            if (leftChar == null) {
                return -1;
            } else if (rightChar == null) {
                return 1;
            }
            if (leftChar.equals(rightChar)) {
                continue;
            }

            // Numbers are sorted before letters.
            if (Character.isDigit(leftChar)) {
                if (Character.isDigit(rightChar)) {
                    return leftChar.compareTo(rightChar);
                } else {
                    return -1;
                }
            } else {
                if (Character.isDigit(rightChar)) {
                    return 1;
                } else {
                    return leftChar.compareTo(rightChar);
                }
            }
        }
        return 0;
    }


    /**
     * The input string is kept verbatim; toString and JSON serialization return it unchanged.
     */
    private final String versionString;

    @Override
    public String toString() {
        return this.versionString;
    }

    /**
     * Checks whether `this` sits in range described by `min` and `max`.
     * Inclusive.
     * The comparison neglects prerelease and build metadata.
     * Null is bottom and top.
     */
    public boolean isInRange(DartVersion min, DartVersion max) {
        // Both bounds are inclusive. A null bound leaves that side open.
        return (min == null || this.compareCore(min) >= 0) &&
                (max == null || this.compareCore(max) <= 0);
    }

    /**
     * Always returns -1, 0 or 1.
     */
    private static int compareInts(int i, int j) {
        return i < j ? -1 : (i == j ? 0 : 1);
    }
}
