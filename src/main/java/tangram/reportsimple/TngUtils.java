package tangram.reportsimple;

import java.io.InputStream;

public final class TngUtils {
    private TngUtils() {
    }

    /**
     * Only null and the zero-length string count as empty. A string of spaces does not.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** Closes a ZIP file or any other resource, ignoring null and close errors. */
    public static void closeSafe(AutoCloseable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception e) {
        }
    }

    public static void streamCloseSafe(InputStream stream) {
        closeSafe(stream);
    }
}
