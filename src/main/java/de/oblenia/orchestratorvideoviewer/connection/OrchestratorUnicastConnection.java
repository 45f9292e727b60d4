/*
 * Sets up and keeps alive a unicast viewing session for one camera through the orchestrator.
 * requestStream asks the orchestrator to punch a port for the chosen video stream, and optionally
 * for audio and data. Each JSON reply gives a token, a host and ports, and a SendDatagram task
 * then exchanges UDP packets from freshly chosen local ports. After a successful video punch,
 * relays are built on those ports, and an SDP file naming their destination ports is downloaded
 * and played; keepalive loops every 4 s and an error observer then start. Failures lead to
 * restartConnection, which tears everything down and requests the stream again after 5 s, while
 * connectionStatus lets late callbacks notice a disconnect.
 */
package de.oblenia.orchestratorvideoviewer.connection;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import de.greenrobot.event.EventBus;
import de.oblenia.orchestratorvideoviewer.connection.handler.ExtendedErrorObserver;
import de.oblenia.orchestratorvideoviewer.jni.DecryptConnection;
import de.oblenia.orchestratorvideoviewer.models.GenericStream;
import de.oblenia.orchestratorvideoviewer.models.LTECamera;
import de.oblenia.orchestratorvideoviewer.ui.fragment.VideoFragment;
import de.oblenia.orchestratorvideoviewer.utils.PortUtil;
import de.oblenia.orchestratorvideoviewer.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class OrchestratorUnicastConnection implements OrchestratorConnection {
    private static final String TAG = OrchestratorUnicastConnection.class.getSimpleName();

    /**
     * The fragment that shows the video. Besides receiving bandwidth, play and data updates, it
     * supplies the active connection, which each keepalive loop compares with this instance to
     * decide whether to keep running.
     */
    private final VideoFragment mVideoView;
    private final LTECamera mCamera;

    /**
     * A non-null handler means that keepalive loop is scheduled, and removeCallbacks sets all
     * three back to null. For audio it is also the signal that the audio punch finished, which the
     * video branch of onPostExecute waits for.
     */
    private Handler keepVideoAliveHandler;
    private Handler keepAudioAliveHandler;
    private Handler keepDataAliveHandler;

    private GenericStream mVideoStream;
    private GenericStream mAudioStream;
    private GenericStream mDataStream;

    /**
     * Tokens from each punch reply. Keepalive and disconnect requests for a stream are sent only
     * once its token is set.
     */
    private String videotoken;
    private String audiotoken;
    private String datatoken;

    /**
     * Written by both the video and the audio punch replies, so whichever arrives last wins. It is
     * also read by the data punch, which takes no host from its own reply.
     */
    private String orchestratorRemoteAddress;

    private int orchestratorStreamPort;
    private int orchestratorStreamRtcpPort;

    /**
     * Local RTP ports come from PortUtil, and every RTCP port is the next one up, so 50000 pairs
     * with 50001.
     */
    private int localStreamPort;
    private int localStreamRtcpPort;

    private int orchestratorAudioPort;
    private int orchestratorAudioRtcpPort;

    private int localAudioPort;
    private int localAudioRtcpPort;

    private int orchestratorDataPort;
    private int orchestratorDataRtcpPort;

    private int localDataPort;
    private int localDataRtcpPort;

    private boolean isHd;
    /**
     * Holds the sockets of the most recent punch of any stream type. The video, audio and data
     * tasks run concurrently and overwrite each other's values here.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private DatagramSocket dataSocket;
    @SuppressWarnings("FieldCanBeLocal")
    private DatagramSocket rtcpSocket;
    /**
     * Relay for the video stream, created from the stream's crypto key and the punched local
     * ports; its destination RTP port is written into the SDP path. cleanupNativeDispatchers stops
     * it but keeps the reference.
     */
    private DecryptConnection decryptConnection;

    private DecryptConnection decryptAudioConnection;
    /**
     * A successful video punch parked here until the audio punch completes. removeCallbacks clears
     * it, so a restart drops it.
     */
    private SendDatagram videoPunchAwaitingAudio;

    private ExtendedErrorObserver extendedErrorObserver;
    private Handler errorObserverHandler;

    /**
     * Started on localDataPort after a successful data punch. It is interrupted before a
     * replacement is started and whenever callbacks are removed.
     */
    private UDPDataStreamServer udpDataStreamServer;

    /**
     * It is null while an attempt starts, CONNECTED once the SDP plays, RECONNECTING during a
     * restart and CLOSED after disconnect. The async callbacks read it so that work arriving after
     * a disconnect is dropped.
     */
    private ConnectionStatus connectionStatus = null;
    /**
     * Set from the orchestrator's reply to a punch packet, as the text before its first colon.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private String localExternalIp;

    // milliseconds
    private static final int SOCKET_TIMEOUT = 8 * 1000;

    private static final String LOCAL_IP = "127.0.0.1";

    /**
     * The custom event for user exceeded max users status code
     */
    public static class MaxUserStatusCodeEvent {
    }

    /**
     * 503
     * user exceeded max users
     */
    public static final int MAX_USER_STATUS_CODE = 503;

    /**
     * check if status code equals to user exceeded max users status code
     * posts a event
     *
     * @param statusCode the status code to check for user exceeded max users
     */
    private void checkMaxUserStatusCode (int statusCode) {
        // A punch or keepalive answered with 503 means the viewer limit was reached. The event
        // goes to the default EventBus regardless of whether a restart was also started.
        if (statusCode == MAX_USER_STATUS_CODE) {
            EventBus.getDefault().post(new MaxUserStatusCodeEvent());
        }
    }

    /**
     * check if connection status is closed. if not restart connection
     */
    private void checkRestartConnection () {
        // A closed connection must not restart, otherwise a late failure from an old request would
        // reopen streams after disconnect.
        if (! ConnectionStatus.CLOSED.equals(connectionStatus)) {
            restartConnection();
        }
    }

    /**
     * Runs first 1 s after the SDP download and then every 4 s, as long as this instance equals
     * the fragment's active connection. Once it does not, the runnable stops posting itself.
     */
    private final Runnable keepVideoAliveRunnable = new Runnable() {
        @Override
        public void run() {
            if ((mVideoView.getActiveConnection() != null) && OrchestratorUnicastConnection.this.equals(mVideoView.getActiveConnection())) {
                keepVideoAlive();
                // removeCallbacks nulls the handler, so a run already in progress does not post
                // itself again.
                if (keepVideoAliveHandler != null) {
                    keepVideoAliveHandler.postDelayed(this, 4000);
                }
            }
        }
    };

    /**
     * Starts 1 s after a successful audio punch, with the same active-connection check and the
     * same 4 s period as the video loop.
     */
    private final Runnable keepAudioAliveRunnable = new Runnable() {
        @Override
        public void run() {
            if ((mVideoView.getActiveConnection() != null) && OrchestratorUnicastConnection.this.equals(mVideoView.getActiveConnection())) {
                keepAudioAlive();
                keepAudioAliveHandler.postDelayed(this, 4000);
            }
        }
    };

    /**
     * Starts 1 s after a successful data punch, with the same check and period.
     */
    private final Runnable keepDataAliveRunnable = new Runnable() {
        @Override
        public void run() {
            if ((mVideoView.getActiveConnection() != null) && OrchestratorUnicastConnection.this.equals(mVideoView.getActiveConnection())) {
                keepDataAlive();
                keepDataAliveHandler.postDelayed(this, 4000);
            }
        }
    };

    /**
     * One keepalive response handler per stream, recreated each time its loop starts. On success
     * they refresh the shown bandwidth, and on failure they may restart the connection.
     */
    private KeepAliveResponseHandler keepVideoAliveResponseHandler;
    private KeepAliveResponseHandler keepAudioAliveResponseHandler;
    private KeepAliveResponseHandler keepDataAliveResponseHandler;

    /**
     * The possible types of streams available
     */
    private enum StreamType {
        /**
         * The stream type selects which branch of SendDatagram.onPostExecute runs after a punch.
         */
        VIDEO,
        AUDIO,
        DATA
    }

    /**
     * The possible connection status
     */
    public enum ConnectionStatus {
        CONNECTED,
        RECONNECTING,
        CLOSED
    }

    public OrchestratorUnicastConnection(VideoFragment videoView, LTECamera camera) {
        this.mVideoView = videoView;
        this.mCamera = camera;
    }

    /**
     * Updates the bandwidth of the current connection
     */
    public void updateBandwidth() {
        // Sums both relays, so the audio relay counts only once a full-screen audio relay exists.
        // Trace: a sum of 1,562,500 times 8 is 12,500,000, divided by 1e6 is 12.5.
        long bandwidthSum = 0;
        if (decryptConnection != null) {
            bandwidthSum += decryptConnection.getCurrentBandwidth();
        }
        if (decryptAudioConnection != null) {
            bandwidthSum += decryptAudioConnection.getCurrentBandwidth();
        }
        double bps = 8 * bandwidthSum;
        double mbps = bps/1e6;
        // One decimal whatever the magnitude, e.g. 12.5 is shown as "12.5".
        String str = String.format(Locale.US, "%.1f", mbps);
        mVideoView.setBandwidth(str + " Mb/s");
    }

    /**
     * Punches one stream from the app side. It sends UDP packets from the local RTP and RTCP ports
     * to the orchestrator's ports and waits for a reply on each, off the main thread;
     * onPostExecute then builds what that stream type needs.
     */
    private class SendDatagram extends AsyncTask<Void, Void, Boolean> {
        private final int localPort;
        private final int localRtcpPort;
        private final int remotePort;
        private final int remoteRtcpPort;
        private final String remoteAddress;
        private final StreamType streamType;

        /**
         * constructor of SendDatagram AsyncTask
         *
         * @param localStreamPort the port on the app
         * @param localRtcpPort the rtcp port of the app
         * @param orchestratorPort the port on the orchestrator to send the datagram to
         * @param orchestratorRtcpPort the rtcp port of the orchestrator
         * @param orchestratorAddress the address of the orchestrator
         * @param streamType the stream type of the datagram
         */
        public SendDatagram(int localStreamPort, int localRtcpPort, int orchestratorPort, int orchestratorRtcpPort,
                            String orchestratorAddress, StreamType streamType) {
            this.localPort = localStreamPort;
            this.localRtcpPort = localRtcpPort;
            this.remotePort = orchestratorPort;
            this.remoteRtcpPort = orchestratorRtcpPort;
            this.remoteAddress = orchestratorAddress;
            this.streamType = streamType;
        }

        /**
         * send a udp packet to the orchestrator
         * @param fromPort Source Port of the UDP packet
         * @param toPort Destination Port of the UDP packet
         * @param toAddress Address of the Destination
         * @return null if failed, the already closed DatagramSocket otherwise
         */
        private DatagramSocket sendUdpPacket(int fromPort, int toPort, String toAddress) {
            DatagramSocket socket = null;

            try {
                // Binding to fromPort fixes the source port the orchestrator sees, which is the
                // same port the relay is later given. A bind failure returns null straight away.
                socket = new DatagramSocket(fromPort);

                socket.setSoTimeout(SOCKET_TIMEOUT);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                return null;
            }
            byte[] sendData = "AndroidApp".getBytes();
            DatagramPacket sendPacket;

            Log.i(TAG, "Sending datagram to: " + toAddress + ":" + toPort + " from " + fromPort);

            // Five copies go out back to back with no pause between them. Any send error closes
            // the socket and skips the receive, so the result is null.
            for (int i = 0; i < 5; i++) {
                try {
                    // Send the previous data string via the socket.

                    sendPacket = new DatagramPacket(sendData, sendData.length,
                            InetAddress.getByName(toAddress), toPort);
                    socket.send(sendPacket);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    socket.close();
                    socket = null;
                    break;
                }
            }
            if (socket != null) {
                byte[] receiveData = new byte[1024];
                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                try {
                    socket.receive(receivePacket); // blocks until a packet arrives or the socket timeout expires
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    socket.close();
                    socket = null;
                }
                if (socket != null) {
                    String packetString;
                    try {
                        // The whole 1024-byte buffer is decoded, and trim strips the trailing zero
                        // characters along with spaces. A reply without a colon yields its whole
                        // text, and a decoding error is only logged, so the exchange still counts
                        // as a success.
                        packetString = new String(receivePacket.getData());
                        String[] addr = packetString.split(":");
                        localExternalIp = addr[0].trim();
                    } catch (Exception e) {
                        Log.e(TAG, "Problem decoding server response: " + e.getMessage(), e);
                    }
                    socket.close();
                    System.out.println("_CH_SUCCESS:");
                }
            }

            return socket;
        }

        /**
         * The RTP exchange finishes before the RTCP one starts. With the 8 s receive timeout, one
         * task can wait about 16 s before onPostExecute runs.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // Sockets kept from an earlier punch are closed before the new exchanges start.
            if (dataSocket != null) {
                dataSocket.close();
                dataSocket = null;
            }
            if (rtcpSocket != null) {
                rtcpSocket.close();
                rtcpSocket = null;
            }
            DatagramSocket punchedDataSocket = sendUdpPacket(localPort, remotePort, remoteAddress);
            DatagramSocket punchedRtcpSocket = sendUdpPacket(localRtcpPort, remoteRtcpPort, remoteAddress);
            dataSocket = punchedDataSocket;
            rtcpSocket = punchedRtcpSocket;

            // These sockets are already closed when they are returned. A non-null value only
            // signals that the exchange succeeded, and the local port is free again for
            // DecryptConnection to bind. The task's own results are judged, since the video,
            // audio and data tasks run at the same time and share the fields.
            return ((punchedDataSocket != null) && (punchedRtcpSocket != null));
        }

        /**
         * Runs on the main thread, both normally and when the audio branch replays a parked video
         * task by calling this method directly.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // A connection disconnected in the meantime builds no relays and does not restart.
            if (ConnectionStatus.CLOSED.equals(connectionStatus)) {
                return;
            }
            // Any false result, whatever the stream type, falls through to the last branch and
            // restarts.
            if (result && streamType.equals(StreamType.VIDEO)) {
                // Audiostream HD
                String sdp;
                // Audio is combined with video only when an audio stream was chosen and the
                // fragment is full screen at this moment. Otherwise only the video relay and a
                // video-only SDP are built.
                if ((mAudioStream != null) && (mVideoView.isFullScreen())) {
                    // The audio relay needs this attempt's local audio port, known once the audio
                    // punch has succeeded and set up its keepalive; until then the audio success
                    // completes this video punch.
                    if (keepAudioAliveHandler == null) {
                        videoPunchAwaitingAudio = this;
                        return;
                    }
                    Log.d(TAG, "StreamType: VIDEO & AudioStream & HD");
                    decryptConnection = new DecryptConnection(mVideoStream.getCryptoKey(), localPort, localRtcpPort);
                    decryptAudioConnection = new DecryptConnection(mAudioStream.getCryptoKey(), localAudioPort, localAudioRtcpPort);
                    // Example: video id v1 relayed to 6000 and audio id a1 relayed to 6002 give
                    // "sdp/v1/6000/a1/6002/".
                    sdp = "sdp/" + mVideoStream.getId() + "/" + decryptConnection.getDecryptDestinationRtpPort() + "/" + mAudioStream.getId() + "/" + decryptAudioConnection.getDecryptDestinationRtpPort() + "/";
                    Log.d(TAG, "Native SocketHelper forwarding video to port: " + decryptConnection.getDecryptDestinationRtpPort() + ", audio to port: " + decryptAudioConnection.getDecryptDestinationRtpPort());
                    mVideoView.unmute();
                } else {
                    Log.d(TAG, "StreamType: VIDEO");
                    decryptConnection = new DecryptConnection(mVideoStream.getCryptoKey(), localPort, localRtcpPort);
                    // Example: video id v1 relayed to 6000 gives "sdp/v1/6000/".
                    sdp = "sdp/" + mVideoStream.getId() + "/" + decryptConnection.getDecryptDestinationRtpPort() + "/";
                    Log.d(TAG, "Native SocketHelper forwarding video to port: " + decryptConnection.getDecryptDestinationRtpPort());
                }
                downloadSDP(sdp);
            } else if (result && streamType.equals(StreamType.AUDIO)) {
                Log.d(TAG, "StreamType: AUDIO");
                keepAudioAliveResponseHandler = new KeepAliveResponseHandler();
                // The handler is assigned before the parked video punch resumes. The resumed call
                // therefore passes the null check and builds both relays.
                keepAudioAliveHandler = new Handler();
                keepAudioAliveHandler.postDelayed(keepAudioAliveRunnable, 1000);
                if (videoPunchAwaitingAudio != null) {
                    SendDatagram videoPunch = videoPunchAwaitingAudio;
                    videoPunchAwaitingAudio = null;
                    // Replays the video success with true, using the video task's own local ports.
                    videoPunch.onPostExecute(true);
                }
            } else if (result && streamType.equals(StreamType.DATA)) {
                // A previous data server is interrupted before a new one starts on the new local
                // data port.
                if (udpDataStreamServer != null) {
                    udpDataStreamServer.interrupt();
                }
                udpDataStreamServer = new UDPDataStreamServer(getInstance(), localDataPort);
                udpDataStreamServer.start();
                keepDataAliveHandler = new Handler();
                keepDataAliveResponseHandler = new KeepAliveResponseHandler();
                keepDataAliveHandler.postDelayed(keepDataAliveRunnable, 1000);
            } else {
                // Reached for any failed punch. CLOSED was already ruled out above, so the restart
                // runs without checking again.
                restartConnection();
            }
        }
    }

    /**
     * async handler for punching a video stream
     */
    private final JsonHttpResponseHandler punchVideoResponseHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            // Reads the fields token, host, port and rtcpPort. A missing field throws
            // JSONException, which is only logged: the attempt then has no punch and no restart.
            try {
                videotoken = response.getString("token");
                orchestratorRemoteAddress = response.getString("host");
                orchestratorStreamPort = response.getInt("port");
                orchestratorStreamRtcpPort = response.getInt("rtcpPort");
                Log.i(TAG, "Port succesfully opened at " + orchestratorRemoteAddress + ":" + orchestratorStreamPort + " With rtcpPort: " + orchestratorStreamRtcpPort);
                localStreamPort = PortUtil.getInstance().getFreePort();
                localStreamRtcpPort = localStreamPort + 1;
                SendDatagram streamDatagram = new SendDatagram(localStreamPort, localStreamRtcpPort, orchestratorStreamPort, orchestratorStreamRtcpPort, orchestratorRemoteAddress, StreamType.VIDEO);
                // The thread-pool executor lets the video, audio and data tasks run at the same
                // time, instead of one after another on AsyncTask's default serial executor.
                streamDatagram.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // The data stream is requested only from a video punch reply, because its punch
                // reuses the orchestratorRemoteAddress set just above.
                if (!mCamera.getDataStreams().isEmpty()) {
                    requestData();
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
            // Both failure overloads behave alike: they restart unless the connection is closed,
            // then post the max-users event on 503.
            Log.e(TAG, "punchVideoRequest failed - Restarting connection", throwable);
            checkRestartConnection();
            checkMaxUserStatusCode(statusCode);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
            Log.e(TAG, "punchVideoRequest failed - Restarting connection", throwable);
            checkRestartConnection();
            checkMaxUserStatusCode(statusCode);
        }
    };

    /**
     * async handler for punching an audio stream
     */
    private final JsonHttpResponseHandler punchAudioResponseHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            // The reply has the same format as for video. The audio relay itself is built later by
            // the video branch of onPostExecute, from the localAudioPort and localAudioRtcpPort
            // set here.
            try {
                audiotoken = response.getString("token");
                orchestratorRemoteAddress = response.getString("host");
                orchestratorAudioPort = response.getInt("port");
                orchestratorAudioRtcpPort = response.getInt("rtcpPort");
                Log.i(TAG, "Audio Port succesfully opened at " + orchestratorAudioPort + " With rtcpPort: " + orchestratorAudioRtcpPort);
                localAudioPort = PortUtil.getInstance().getFreePort();
                localAudioRtcpPort = localAudioPort + 1;
                SendDatagram streamDatagram = new SendDatagram(localAudioPort, localAudioRtcpPort, orchestratorAudioPort, orchestratorAudioRtcpPort, orchestratorRemoteAddress, StreamType.AUDIO);
                streamDatagram.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
            // Audio failures restart the connection but post no max-users event.
            Log.e(TAG, "punchAudioRequest failed - Restarting connection", throwable);
            checkRestartConnection();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
            Log.e(TAG, "punchAudioRequest failed - Restarting connection", throwable);
            checkRestartConnection();
        }
    };

    /**
     * async handler for getting the bandwidth
     */
    private final AsyncHttpResponseHandler getBandwidthResponseHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // The body is shown as text cut to its first three characters, so "3.456" becomes
            // "3.4". The same label is also written by updateBandwidth, and the last write wins.
            String bandwidth = new String(responseBody);
            if (bandwidth.length() > 3) {
                bandwidth = bandwidth.substring(0, 3);
            }
            mVideoView.setBandwidth(bandwidth + " Mb/s");
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            Log.e(TAG, "Bandwidth request failure", error);
        }
    };

    /**
     * request a stream, starts the punching process
     *
     * @param isHD is HD or not
     */
    public void requestStream(boolean isHD) {
        // isHd is kept so that a restart requests the same quality again.
        this.isHd = isHD;
        mVideoStream = Utils.chooseStream(mCamera, isHD);

        // A camera with no matching stream gets no video punch, and therefore no data punch, which
        // follows the video reply.
        if (mVideoStream != null) {
            punchPort(mVideoStream.getId(), punchVideoResponseHandler);
        }
        // Audio is punched alongside video only in full screen, and only when OrchestratorClient
        // reports separate audio streams.
        if (mVideoView.isFullScreen() && OrchestratorClient.isSeparateAudioStreams()) {
            requestAudio();
        }
    }

    /**
     * request a audio stream, starts the punching process
     */
    private void requestAudio() {
        // Only the first audio stream is used. With none, nothing is requested and the video
        // branch plays video alone.
        if (!mCamera.getAudioStreams().isEmpty()) {
            mAudioStream = mCamera.getAudioStreams().get(0);
            punchPort(mAudioStream.getId(), punchAudioResponseHandler);
        }
    }

    /**
     * request a data stream, starts the punching process
     */
    private void requestData() {
        // The caller has already checked that the list is not empty. Only the first data stream is
        // used.
        mDataStream = mCamera.getDataStreams().get(0);
        // Data punch failures post the max-users event but never restart the connection, and a
        // JSON error is only logged.
        punchPort(mDataStream.getId(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    datatoken = response.getString("token");
                    orchestratorDataPort = response.getInt("port");
                    orchestratorDataRtcpPort = response.getInt("rtcpPort");

                    localDataPort = PortUtil.getInstance().getFreePort();
                    localDataRtcpPort = localDataPort + 1;
                    SendDatagram streamDatagram = new SendDatagram(localDataPort, localDataRtcpPort, orchestratorDataPort, orchestratorDataRtcpPort, orchestratorRemoteAddress, StreamType.DATA);
                    streamDatagram.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                Log.e(TAG, "punchDataStream failed", throwable);
                checkMaxUserStatusCode(statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                Log.e(TAG, "punchDataStream failed", throwable);
                checkMaxUserStatusCode(statusCode);
            }

        });
    }

    /**
     * Returns the outer instance typed as OrchestratorConnection, so the inner SendDatagram can
     * hand it over where its own this is the task.
     */
    private OrchestratorConnection getInstance() {
        return this;
    }

    /**
     * punch a port with the given stream id
     * @param streamID the stream id for punching
     * @param handler the responsehandler to use
     */
    private void punchPort(String streamID, JsonHttpResponseHandler handler) {
        OrchestratorClient.punch(streamID, handler);
    }

    /**
     * remove all callbacks of all handlers
     */
    private void removeCallbacks() {
        // Each handler is nulled after its runnable is removed. This stops rescheduling and also
        // marks the audio punch as not done.
        if (keepVideoAliveHandler != null) {
            keepVideoAliveHandler.removeCallbacks(keepVideoAliveRunnable);
            keepVideoAliveHandler = null;
        }
        if (keepAudioAliveHandler != null) {
            keepAudioAliveHandler.removeCallbacks(keepAudioAliveRunnable);
            keepAudioAliveHandler = null;
        }
        if (keepDataAliveHandler != null) {
            keepDataAliveHandler.removeCallbacks(keepDataAliveRunnable);
            keepDataAliveHandler = null;
        }
        if (errorObserverHandler != null) {
            errorObserverHandler.removeCallbacks(extendedErrorObserver);
            errorObserverHandler = null;
        }
        videoPunchAwaitingAudio = null;
        if (udpDataStreamServer != null) {
            udpDataStreamServer.interrupt();
        }
    }

    /**
     * clean everything up & send disconnect to the orchestrator
     */
    public void disconnect() {
        // The relays stop first, and the status becomes CLOSED before callbacks are removed. Punch
        // tasks or SDP downloads still in flight therefore see CLOSED and do nothing.
        cleanupNativeDispatchers();

        connectionStatus = ConnectionStatus.CLOSED;

        removeCallbacks();
        // Disconnect requests go out only for streams that received a token, and their result is
        // only logged.
        if ((mVideoStream != null) && (videotoken != null)) OrchestratorClient.disconnect(mVideoStream.getId(), videotoken, disconnectResponseHandler);
        if ((mAudioStream != null) && (audiotoken != null)) OrchestratorClient.disconnect(mAudioStream.getId(), audiotoken, disconnectResponseHandler);
        if ((mDataStream != null) && (datatoken != null)) OrchestratorClient.disconnect(mDataStream.getId(), datatoken, disconnectResponseHandler);
    }

    /**
     * notifies the videoview about a new value of the data stream
     * @param value the value of the data stream
     */
    public void updateFromDataStream(String value) {
        // Passes this connection's camera along with the value.
        mVideoView.notifyDataStreamChanged(value, mCamera);
    }

    /**
     * send keepalive request to orchestrator
     */
    private void keepVideoAlive() {
        // Every 4 s this also asks the orchestrator for the stream's bandwidth. The label is
        // therefore written both by that reply and by updateBandwidth after each successful
        // keepalive.
        if ((mVideoStream != null) && (videotoken != null)) {
            OrchestratorClient.keepAlive(mVideoStream.getId(), videotoken, keepVideoAliveResponseHandler);
            OrchestratorClient.getBandwidth(mVideoStream.getId(), getBandwidthResponseHandler);
        }
    }

    /**
     * send keepalive request to orchestrator
     */
    private void keepAudioAlive() {
        if ((mAudioStream != null) && (audiotoken != null)) {
            OrchestratorClient.keepAlive(mAudioStream.getId(), audiotoken, keepAudioAliveResponseHandler);
        }
    }

    /**
     * send keepalive request to orchestrator
     */
    private void keepDataAlive() {
        if ((mDataStream != null) && (datatoken != null)) {
            OrchestratorClient.keepAlive(mDataStream.getId(), datatoken, keepDataAliveResponseHandler);
        }
    }

    /**
     * handles responses for keepalive requests
     */
    private class KeepAliveResponseHandler extends AsyncHttpResponseHandler {

        /**
         * One class serves all three streams: a success only refreshes the bandwidth label.
         */
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            Log.i(TAG, "Keepalive succesful");
            updateBandwidth();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            Log.e(TAG, "KeepAlive Failed - Restarting connection", error);
            // A failed keepalive on any one stream restarts the whole connection unless it is
            // closed.
            checkRestartConnection();
            checkMaxUserStatusCode(statusCode);
        }
    }

    /**
     * restart the connection to the orchestrator
     */
    private void restartConnection() {
        // Set first, so the reconnect handler below, which may be called synchronously, sees
        // RECONNECTING.
        connectionStatus = ConnectionStatus.RECONNECTING;

        // The relays of this attempt stop; the next video punch builds new ones.
        cleanupNativeDispatchers();
        removeCallbacks();
        // Only the video disconnect uses the reconnect handler, so one new requestStream is made
        // per restart. Audio is requested again inside requestStream. Before the first video token
        // there is nothing to disconnect, and the stream is requested again straight after the
        // same delay.
        if ((mVideoStream != null) && (videotoken != null)) OrchestratorClient.disconnect(mVideoStream.getId(), videotoken, disconnectReconnectResponseHandler);
        else disconnectReconnectResponseHandler.onSuccess(0, null, null);
        if ((mAudioStream != null) && (audiotoken != null)) OrchestratorClient.disconnect(mAudioStream.getId(), audiotoken, disconnectResponseHandler);
        if ((mDataStream != null) && (datatoken != null)) OrchestratorClient.disconnect(mDataStream.getId(), datatoken, disconnectResponseHandler);

        // Shown for the wait before the stream is requested again.
        mVideoView.showLoadingIndicator();
    }

    /**
     * returns the lastpacketreceivedmillis of the last video decrypt connection
     *
     * @return the lastpacketreceived in millis or -1
     */
    public long getLastPacketReceivedMillis(){
        // -1 means no video relay was ever built. After cleanup, the stopped relay's value is
        // still returned until a new punch replaces it.
        if(decryptConnection != null){
            return decryptConnection.getLastPacketReceivedMillis();
        }
        return -1;
    }

    /**
     * returns the lastpacketreceivedmillis of the last audio decrypt connection
     *
     * @return the lastpacketreceived in millis or -1
     */
    public long getLastAudioPacketReceivedMillis(){
        if(decryptAudioConnection != null){
            return decryptAudioConnection.getLastPacketReceivedMillis();
        }
        return -1;
    }

    /**
     * downloads the sdp file from the given location and plays it
     *
     * @param sdp String to download
     */
    private void downloadSDP (String sdp) {
        // Nothing is downloaded once the fragment has no activity or its activity is finishing. In
        // that case no keepalive, observer or status change happens, and the attempt stays idle.
        if ((mVideoView != null) && (mVideoView.getActivity() != null) && (! mVideoView.getActivity().isFinishing())) {
            OrchestratorClient.sdp(sdp, new FileAsyncHttpResponseHandler(mVideoView.getActivity()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    // A connection disconnected while the SDP was on its way plays nothing.
                    if (ConnectionStatus.CLOSED.equals(connectionStatus)) {
                        return;
                    }
                    // Keepalive starts only once the SDP is in hand. The error observer receives
                    // its handler, this connection and whether an audio relay exists, and first
                    // runs after 5 s.
                    keepVideoAliveHandler = new Handler();
                    keepVideoAliveResponseHandler = new KeepAliveResponseHandler();
                    keepVideoAliveHandler.postDelayed(keepVideoAliveRunnable, 1000);
                    errorObserverHandler = new Handler();
                    extendedErrorObserver = new ExtendedErrorObserver(mVideoView, errorObserverHandler, OrchestratorUnicastConnection.this, decryptAudioConnection != null);
                    errorObserverHandler.postDelayed(extendedErrorObserver, 5000);
                    // CONNECTED is set before playback starts.
                    connectionStatus = ConnectionStatus.CONNECTED;
                    mVideoView.setVideoURI(file.getAbsolutePath());
                    Log.d(TAG, "Starting video at " + file.getAbsolutePath());
                    mVideoView.play();
                    // Posted on the keepalive handler but as a separate runnable. removeCallbacks
                    // removes only keepVideoAliveRunnable, so this one is not cancelled.
                    keepVideoAliveHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (dataSocket != null) {
                                dataSocket.close();
                            }
                            if (rtcpSocket != null) {
                                rtcpSocket.close();
                            }
                        }
                    }, 2000);

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                    Log.e(TAG, "Unable to download sdp file - Restarting connection");
                    // A failed SDP download restarts unless the connection is closed.
                    checkRestartConnection();
                }

            });
        } else {
            Log.w(TAG, "VideoFragment or Activity are terminating - Not playing");
        }
    }

    /**
     * Stops both relays without dropping the references. The bandwidth and last-packet getters
     * keep reading the stopped relays until the next video punch assigns new ones.
     */
    public void cleanupNativeDispatchers() {
        if (decryptConnection != null) {
            decryptConnection.cleanup();
        }
        if (decryptAudioConnection != null) {
            decryptAudioConnection.cleanup();
        }
    }

    /**
     * async handler for disconnect request
     */
    private final AsyncHttpResponseHandler disconnectResponseHandler = new AsyncHttpResponseHandler() {

        // Used for plain disconnects and for audio and data during a restart. It only logs.
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            Log.d(TAG, "disconnect request succesful");
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            Log.e(TAG, "disconnect request failed", error);
        }
    };

    /**
     * async handler for disconnect request - reconnect
     */
    private final AsyncHttpResponseHandler disconnectReconnectResponseHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            Log.d(TAG, "disconnect request succesful - Reconnecting");
            // The new request is only scheduled while still reconnecting, and this is checked
            // again after the 5 s delay so a disconnect in between wins.
            if (ConnectionStatus.RECONNECTING.equals(connectionStatus)) {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Several restarts before this runs each post it; the first one leaves
                        // the reconnecting state, so the stream is requested once.
                        if (ConnectionStatus.RECONNECTING.equals(connectionStatus)) {
                            connectionStatus = null;
                            requestStream(isHd);
                        }
                    }
                }, 5000);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // A failed disconnect still schedules the reconnect, so a restart does not depend on
            // the orchestrator accepting the old token.
            Log.e(TAG, "disconnect request failed - Reconnecting", error);
            if (ConnectionStatus.RECONNECTING.equals(connectionStatus)) {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Several restarts before this runs each post it; the first one leaves
                        // the reconnecting state, so the stream is requested once.
                        if (ConnectionStatus.RECONNECTING.equals(connectionStatus)) {
                            connectionStatus = null;
                            requestStream(isHd);
                        }
                    }
                }, 5000);
            }
        }
    };

    /**
     * Compares camera, quality, the local audio ports, the local video RTCP port, the remote video
     * port and both tokens. The keepalive loops use it to tell whether this instance is still the
     * fragment's active connection.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;

        OrchestratorUnicastConnection that = (OrchestratorUnicastConnection) o;

        if (localAudioPort != that.localAudioPort) return false;
        if (localAudioRtcpPort != that.localAudioRtcpPort) return false;
        if (localStreamRtcpPort != that.localStreamRtcpPort) return false;
        if (isHd != that.isHd) return false;
        if (orchestratorStreamPort != that.orchestratorStreamPort) return false;
        if (audiotoken != null ? !audiotoken.equals(that.audiotoken) : that.audiotoken != null)
            return false;
        if (mCamera != null ? !mCamera.equals(that.mCamera) : that.mCamera != null) return false;
        return (videotoken != null ? videotoken.equals(that.videotoken) : that.videotoken == null);

    }

    @Override
    public int hashCode() {
        // Uses the same eight fields as equals, combined with the usual 31 multiplier. The value
        // therefore changes as ports and tokens are assigned during punching.
        int result = (mCamera != null ? mCamera.hashCode() : 0);
        result = 31 * result + (isHd ? 1 : 0);
        result = 31 * result + localStreamRtcpPort;
        result = 31 * result + orchestratorStreamPort;
        result = 31 * result + localAudioPort;
        result = 31 * result + localAudioRtcpPort;
        result = 31 * result + (videotoken != null ? videotoken.hashCode() : 0);
        result = 31 * result + (audiotoken != null ? audiotoken.hashCode() : 0);
        return result;
    }
}
