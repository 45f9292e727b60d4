/*
 * Stand-in for the old libVLC player API (a renderer, which can't be had here). Only the members
 * that the app calls: it keeps its settings, the MRL it plays and its mute state, sends play and
 * stop events to the handlers of its EventHandler, and reports a video size to the attached
 * IVideoPlayer when it plays, as a player does on its first frame. It decodes and draws nothing.
 */
package org.videolan.libvlc;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    public static final int REPORTED_VIDEO_WIDTH = 1280;
    public static final int REPORTED_VIDEO_HEIGHT = 720;

    private final EventHandler eventHandler = new EventHandler();
    private int hardwareAcceleration, audioDesync, aout, vout, networkCaching, deblocking;
    private String subtitlesEncoding, srtpMasterKey, srtpSalt, mrl;
    private boolean verboseMode, muted, playing, destroyed;
    private List<String> vlcParameters = new ArrayList<>();
    private IVideoPlayer videoPlayer;

    public static String nativeToURI(String path) {
        if (path == null || path.contains("://")) {
            return path;
        }
        return Uri.fromFile(new java.io.File(path)).toString();
    }

    public EventHandler getEventHandler() {
        return eventHandler;
    }

    public void setHardwareAcceleration(int value) { hardwareAcceleration = value; }
    public void setAudioDesync(int value) { audioDesync = value; }
    public void setSubtitlesEncoding(String value) { subtitlesEncoding = value; }
    public void setAout(int value) { aout = value; }
    public void setVout(int value) { vout = value; }
    public void setVerboseMode(boolean value) { verboseMode = value; }
    public void setNetworkCaching(int value) { networkCaching = value; }
    public void setDeblocking(int value) { deblocking = value; }
    public void setVlcParameters(List<String> value) { vlcParameters = value; }
    public void setSrtpMasterKey(String value) { srtpMasterKey = value; }
    public void setSrtpSalt(String value) { srtpSalt = value; }


    /** Applies the settings; nothing is playing afterwards. */
    public void restart(Context context) {
        // The context and the stored settings are ignored here; libVLC rebuilds its native
        // instance with them.
        playing = false;
        destroyed = false;
    }

    public void attachSurface(Surface surface, IVideoPlayer player) {
        videoPlayer = player;
        if (playing) {
            reportVideoSize();
        }
    }

    public void detachSurface() {
        videoPlayer = null;
    }

    public void playMRL(String mrl) {
        this.mrl = mrl;
        playing = true;
        eventHandler.callback(EventHandler.MediaPlayerPlaying);
        reportVideoSize();
    }

    public void stop() {
        if (playing) {
            playing = false;
            eventHandler.callback(EventHandler.MediaPlayerStopped);
        }
    }

    public void destroy() {
        destroyed = true;
        playing = false;
    }

    public void mute(boolean mute) {
        muted = mute;
    }

    public boolean isMuted() { return muted; }
    public boolean isPlaying() { return playing; }
    public String getMrl() { return mrl; }

    private void reportVideoSize() {
        if (videoPlayer != null) {
            // Every MRL reports 1280 by 720 with square pixels here, while libVLC reports the real
            // size of the video.
            videoPlayer.setSurfaceLayout(REPORTED_VIDEO_WIDTH, REPORTED_VIDEO_HEIGHT,
                    REPORTED_VIDEO_WIDTH, REPORTED_VIDEO_HEIGHT, 1, 1);
        }
    }
}
