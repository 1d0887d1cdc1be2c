package dsp.common;

import java.io.File;

/**
 * Small static helpers for paths and numbers.
 */
public class Calc {

    private Calc() {
    }

    /**
     * Joins the parts with the platform file separator, like MATLAB's fullfile: no part is
     * skipped, and a part that already ends with a separator is not given a second one.
     */
    public static String fullfile(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            // The check looks at the text built so far. Example: fullfile("out/", "debug") gives
            // "out/debug", and an empty middle part adds nothing after its separator.
            if (i > 0 && !endsWithSeparator(sb)) {
                sb.append(File.separator);
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    public static int min(int a, int b) {
        return Math.min(a, b);
    }

    private static boolean endsWithSeparator(StringBuilder sb) {
        if (sb.length() == 0) {
            return false;
        }
        char last = sb.charAt(sb.length() - 1);
        // '/' is accepted on every platform, so parts written with forward slashes are not given
        // an extra separator.
        return last == File.separatorChar || last == '/';
    }
}
