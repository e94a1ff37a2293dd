/*
 * Compares dotted numeric version strings part by part and returns a VersionResult. A blank
 * version sorts below a non-blank one, and two blank versions are equal.
 */
package ru.calbeto.util;

public final class VersionComparator {

    /**
     * When both versions have at least precision parts, only the first precision parts decide, so
     * "1.2.3" vs "1.2.4" at precision 2 is Equal. Otherwise the shared prefix is compared and then
     * the longer string wins, so "1.2" vs "1.2.0" at precision 3 is Less. A non-numeric part makes
     * Integer.parseInt throw NumberFormatException to the caller.
     */
    public static VersionResult compareVersions(final String ver1, final String ver2, final int precision) {
        VersionResult result = VersionResult.Unknown;
        if (StringUtils.isBlank(ver1) && !StringUtils.isBlank(ver2)) {
            result = VersionResult.Less;
        } else if (!StringUtils.isBlank(ver1) && StringUtils.isBlank(ver2)) {
            result = VersionResult.More;
        } else if (StringUtils.isBlank(ver1) && StringUtils.isBlank(ver2)) {
            result = VersionResult.Equal;
        } else {
            // split takes a regex, so the dot must be escaped to split on a literal dot.
            String[] ver1Part = ver1.split("\\.");
            String[] ver2Part = ver2.split("\\.");
            int minLen = Math.min(ver1Part.length, ver2Part.length);
            if (minLen >= precision) {
                for (int i = 0; i < precision; i++) {
                    int v1 = Integer.parseInt(ver1Part[i]);
                    int v2 = Integer.parseInt(ver2Part[i]);
                    if (v1 > v2) {
                        return VersionResult.More;
                    } else if (v1 < v2) {
                        return VersionResult.Less;
                    }
                }
                result = VersionResult.Equal;
            } else {
                for (int i = 0; i < minLen; i++) {
                    int v1 = Integer.parseInt(ver1Part[i]);
                    int v2 = Integer.parseInt(ver2Part[i]);
                    if (v1 > v2) {
                        return VersionResult.More;
                    } else if (v1 < v2) {
                        return VersionResult.Less;
                    }
                }
                if (ver1Part.length > ver2Part.length) {
                    result = VersionResult.More;
                } else if (ver1Part.length < ver2Part.length) {
                    result = VersionResult.Less;
                } else {
                    result = VersionResult.Equal;
                }
            }
        }
        return result;
    }
}
