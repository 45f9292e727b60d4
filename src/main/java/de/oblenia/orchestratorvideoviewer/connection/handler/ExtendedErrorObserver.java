/*
 * Extends the periodic playback check with a stall test on the connection's packet timestamps: a
 * run passes only if the last video packet time, and also the last audio packet time when hasAudio
 * is set, has moved since the previous run. A stalled timestamp sets requiresReconnect. The base
 * run reads that flag once canContinue returns false, so a stall leads to restartPlayback rather
 * than restartPlayer. The last seen timestamps are kept across runs.
 */
package de.oblenia.orchestratorvideoviewer.connection.handler;

import android.os.Handler;
import android.util.Log;

import de.oblenia.orchestratorvideoviewer.connection.OrchestratorUnicastConnection;
import de.oblenia.orchestratorvideoviewer.ui.fragment.VideoFragment;

public class ExtendedErrorObserver extends SimpleErrorObserver {
    private static final String TAG = ExtendedErrorObserver.class.getSimpleName();

    private final OrchestratorUnicastConnection orchestratorUnicastConnection;
    private final boolean hasAudio;

    /**
     * Both start at 0, so the first run passes unless the connection reports exactly 0. They
     * advance only when a new value is seen.
     */
    private long lastDidReceiveCheckMillis = 0;
    private long lastDidReceiveAudioCheckMillis = 0;

    private boolean requiresReconnect =  false;

    public ExtendedErrorObserver(VideoFragment videoFragment,
                                 Handler handler,
                                 OrchestratorUnicastConnection orchestratorUnicastConnection,
                                 boolean hasAudio) {
        super(videoFragment, handler, orchestratorUnicastConnection);
        this.orchestratorUnicastConnection = orchestratorUnicastConnection;
        this.hasAudio = hasAudio;
    }

    @Override
    protected boolean canContinue() {
        boolean didReceivePackets = didReceivePackets();
        if (!didReceivePackets) {
            Log.d(TAG, "Did not receive any video packets!");
        }
        requiresReconnect = !didReceivePackets;
        if (hasAudio) {
            boolean didReceiveAudioPackets = didReceiveAudioPackets();
            if (!didReceiveAudioPackets) {
                Log.d(TAG, "Did not receive any audio packets!");
            }
            // With audio, a stall on either stream is enough to require a reconnect. Without
            // audio, the video result alone decides it.
            requiresReconnect = !didReceivePackets || !didReceiveAudioPackets;
        }
        // Short-circuit: when a reconnect is required the base frame check is not run, so its
        // stored frame is left untouched on that run. Otherwise the result is the base check.
        return !(requiresReconnect || !super.canContinue());
    }

    @Override
    protected boolean requiresReconnect() {
        return requiresReconnect;
    }

    private boolean didReceivePackets() {
        boolean didReceivePackage = true;
        long currentDidReceiveCheckMillis = orchestratorUnicastConnection.getLastPacketReceivedMillis();
        // Compares against the value seen on the previous run. For example, 1500 followed by 1500
        // means nothing arrived in between and returns false, while 1500 followed by 2300 stores
        // 2300 and returns true. On a stall the stored value is kept, so every later run fails
        // until the timestamp moves.
        if (lastDidReceiveCheckMillis == currentDidReceiveCheckMillis) {
            didReceivePackage = false;
            Log.d(TAG, "no new Packets received since: " + lastDidReceiveCheckMillis);
        } else {
            lastDidReceiveCheckMillis = currentDidReceiveCheckMillis;
        }
        return didReceivePackage;
    }

    private boolean didReceiveAudioPackets() {
        boolean didReceivePackage = true;
        long currentDidReceiveAudioCheckMillis = orchestratorUnicastConnection.getLastAudioPacketReceivedMillis();
        // Same stall test as for video, against its own stored audio timestamp.
        if (lastDidReceiveAudioCheckMillis == currentDidReceiveAudioCheckMillis) {
            didReceivePackage = false;
            Log.d(TAG, "no new Audio Packets received since: " + lastDidReceiveAudioCheckMillis);
        } else {
            lastDidReceiveAudioCheckMillis = currentDidReceiveAudioCheckMillis;
        }
        return didReceivePackage;
    }
}
