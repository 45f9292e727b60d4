/*
 * Sets up two native packet dispatchers, one for the RTP video port and one for its RTCP port.
 * Each receives from the orchestrator port and forwards to a loopback destination, decrypting when
 * a key is given and passing packets through otherwise. The RTCP dispatcher's local and
 * destination ports are the RTP ones plus one. Callers read the RTP destination port, the RTP
 * receive timestamp and the summed bandwidth, and call cleanup to tear every dispatcher down,
 * after which the list is empty.
 */
package de.oblenia.orchestratorvideoviewer.jni;

import android.util.Base64;
import android.util.Log;

import de.oblenia.orchestratorvideoviewer.utils.PortUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DecryptConnection {
    private static final String LOG_TAG = DecryptConnection.class.getSimpleName();
    private static final String LOCAL_IP = "127.0.0.1";

    /**
     * Holds the RTP dispatcher first and the RTCP one second, including any whose native creation
     * failed.
     */
    private List<PacketDispatcherWrapper> nativeDispatchersList;
    private String cryptoKey;

    private DecryptInfo rtpDecryptInfo;

    public DecryptConnection(String cryptoKey, int orchestratorVideoPort, int orchestratorVideoRtcpPort) {
        this(cryptoKey, orchestratorVideoPort, orchestratorVideoRtcpPort, null);
    }

    public DecryptConnection(String cryptoKey, int orchestratorVideoPort, int orchestratorVideoRtcpPort, String multicastAddress) {
        nativeDispatchersList = new ArrayList<>();
        this.cryptoKey = cryptoKey;

        rtpDecryptInfo = new DecryptInfo();
        // A null or empty key leaves key and iv as the zero-filled arrays from DecryptInfo, and
        // setupPacketDispatcher picks plain mode for it.
        if (cryptoKey != null && cryptoKey.length() > 0) {
            //setup crypto
            byte[] decodedCryptoBytes = Base64.decode(cryptoKey, Base64.DEFAULT);

            //first 16 bytes are the key, the next 16 the iv
            rtpDecryptInfo.key = Arrays.copyOfRange(decodedCryptoBytes, 0, 16);
            // Arrays.copyOfRange pads with zeros if fewer than 32 bytes were decoded and throws if
            // fewer than 16 were. Bytes beyond 32 are ignored.
            rtpDecryptInfo.iv = Arrays.copyOfRange(decodedCryptoBytes, 16, 32);
        }
        rtpDecryptInfo.isRtcp = false;
        rtpDecryptInfo.orchestratorPort = orchestratorVideoPort;
        // Both ports come from PortUtil. The RTCP dispatcher below uses each plus one: for
        // example, local 50000 and destination 50010 give RTCP 50001 and 50011.
        rtpDecryptInfo.decryptLocalPort = PortUtil.getInstance().getFreePort();
        rtpDecryptInfo.decryptDestinationPort = PortUtil.getInstance().getFreePort();
        rtpDecryptInfo.multicastGroup = multicastAddress;
        setupPacketDispatcher(rtpDecryptInfo);

        // Built from the RTP info's ports, so the RTP info must be filled first.
        DecryptInfo rtcpDecryptInfo = new DecryptInfo();
        rtcpDecryptInfo.isRtcp = true;
        rtcpDecryptInfo.orchestratorPort = orchestratorVideoRtcpPort;
        rtcpDecryptInfo.decryptLocalPort = rtpDecryptInfo.decryptLocalPort + 1;
        rtcpDecryptInfo.decryptDestinationPort = rtpDecryptInfo.decryptDestinationPort + 1;
        rtcpDecryptInfo.multicastGroup = multicastAddress;
        setupPacketDispatcher(rtcpDecryptInfo);
    }

    private void setupPacketDispatcher(DecryptInfo decryptInfo) {

        // The mode depends on the connection's cryptoKey, not on the passed info, so both
        // dispatchers of one connection use the same mode.
        int mode = PacketDispatcherWrapper.MODE_PLAIN;
        if (cryptoKey != null && cryptoKey.length() > 0) {
            mode = PacketDispatcherWrapper.MODE_DEC;
        }
        PacketDispatcherWrapper dispatcherWrapper = new PacketDispatcherWrapper(
                decryptInfo.orchestratorPort,
                decryptInfo.isRtcp,
                mode,
                decryptInfo.key,
                decryptInfo.iv,
                decryptInfo.multicastGroup);
        dispatcherWrapper.insertDestination(decryptInfo.decryptLocalPort,
                LOCAL_IP,
                decryptInfo.decryptDestinationPort);
        Log.d(LOG_TAG, "Added destination with info: " + decryptInfo);
        // The dispatcher is listed even when isCreated reports failure, so cleanup and bandwidth
        // still include it.
        nativeDispatchersList.add(dispatcherWrapper);
        boolean rtpSocketsCreated = dispatcherWrapper.isCreated();
        Log.d(LOG_TAG, "Native SocketHelper created: " + rtpSocketsCreated + ", isRtcp: " + decryptInfo.isRtcp);
    }

    public void cleanup() {
        for (PacketDispatcherWrapper nativeDispatcher : nativeDispatchersList) {
            nativeDispatcher.cleanup();
        }
        nativeDispatchersList.clear();
    }

    public long getLastPacketReceivedMillis() {
        // Only the first non-RTCP dispatcher counts. Returns -1 when there is none, as after
        // cleanup.
        for (PacketDispatcherWrapper nativeDispatcher : nativeDispatchersList) {
            if (!nativeDispatcher.isRtcp()) {
                return nativeDispatcher.getLastPacketReceivedMillis();
            }
        }
        return -1;
    }

    public long getCurrentBandwidth() {
        // Sums the RTP and RTCP dispatchers. Returns 0 once cleanup has emptied the list.
        long bandwidth = 0;
        for (PacketDispatcherWrapper nativeDispatcher : nativeDispatchersList) {
            bandwidth += nativeDispatcher.getBandwidth();
        }
        return bandwidth;
    }

    /**
     * The loopback port where RTP packets are forwarded after decryption or pass-through.
     */
    public int getDecryptDestinationRtpPort() {
        return rtpDecryptInfo.decryptDestinationPort;
    }
}
