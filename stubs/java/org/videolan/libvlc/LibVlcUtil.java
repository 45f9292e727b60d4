/* Stand-in for libVLC's platform checks (see LibVLC). */
package org.videolan.libvlc;

import android.os.Build;

/**
 * Compares the device SDK level directly.
 */
public class LibVlcUtil {
    public static boolean isGingerbreadOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    public static boolean isICSOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
