/*
 * Stand-in for libVLC's event dispatcher (see LibVLC): each event goes to every added Handler as a
 * message whose data holds the event under "event".
 */
package org.videolan.libvlc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends each event code as the message's what too, over a copy of the list; adding a handler twice
 * keeps one entry.
 */
public class EventHandler {
    public static final int MediaMetaChanged = 0;
    public static final int MediaParsedChanged = 3;
    public static final int MediaPlayerPlaying = 260;
    public static final int MediaPlayerPaused = 261;
    public static final int MediaPlayerStopped = 262;
    public static final int MediaPlayerEndReached = 265;
    public static final int MediaPlayerEncounteredError = 266;

    private final List<Handler> handlers = new ArrayList<>();

    public void addHandler(Handler handler) {
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public void removeHandler(Handler handler) {
        handlers.remove(handler);
    }

    void callback(int event) {
        for (Handler handler : new ArrayList<>(handlers)) {
            Bundle data = new Bundle();
            data.putInt("event", event);
            Message msg = Message.obtain(handler, event);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }
}
