/*
 * Checks size texts, as shown to users, against a pattern of a number with an optional unit.
 */
package com.tapsdk.tapad.internal.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileSizeUtils {
    private static final Pattern SIZE = Pattern.compile("([0-9]+(\\.[0-9]+)?)\\s*([KMG]?B)?", Pattern.CASE_INSENSITIVE);

    /** A size as shown, such as "12.5MB": a number above 0 with an optional unit. */
    public static boolean isValidSize(String size) {
        Matcher m = SIZE.matcher(size == null ? "" : size.trim());
        // The whole trimmed text must match, ignoring case. For example, "12 mb" passes, while
        // "0MB" fails the check that the number is above zero.
        return m.matches() && Double.parseDouble(m.group(1)) > 0;
    }
}
