/* Stand-in for libVLC's native crash hook (see LibVLC): it keeps the listener; nothing native crashes here. */
package org.videolan.libvlc;

public class NativeCrashHandler {
    private static final NativeCrashHandler instance = new NativeCrashHandler();
    private OnNativeCrashListener listener;

    public interface OnNativeCrashListener {
        void onNativeCrash();
    }

    public static NativeCrashHandler getInstance() {
        return instance;
    }

    public void setOnNativeCrashListener(OnNativeCrashListener listener) {
        this.listener = listener;
    }
}
