/*
 * Wraps one native socket helper from the packetdispatcher library, created at construction and
 * addressed in every later native call by socketHelperPort. Destinations added through
 * insertDestination are remembered in Java so that cleanup can remove each one before closing the
 * receiving socket. The timestamp and bandwidth getters forward to the native side for the same
 * port.
 */
package de.oblenia.orchestratorvideoviewer.jni;

import java.util.ArrayList;
import java.util.List;

public class PacketDispatcherWrapper {
    /**
     * Passed unchanged to createSocketHelper as its mode argument.
     */
    public static final int MODE_DEC = 1;
    public static final int MODE_PLAIN = 2;

    private int socketHelperPort;
    private boolean isCreated = false;
    private boolean isRtcp;
    private List<DestinationInfo> currentDestinations = new ArrayList<>();

    static {
        // Runs once on class initialisation, before any native method here can be called.
        // System.loadLibrary throws UnsatisfiedLinkError if a library cannot be found.
        System.loadLibrary("crystax");
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("packetdispatcher");
    }

    public PacketDispatcherWrapper(int socketHelperPort,
                                   boolean isRtcp,
                                   int mode,
                                   byte[] key,
                                   byte[] iv,
                                   String groupAddress) {
        this.socketHelperPort = socketHelperPort;
        this.isRtcp = isRtcp;
        // A failed native creation stores false but still completes construction, and later native
        // calls use the same port.
        this.isCreated = createSocketHelper(socketHelperPort, isRtcp, mode, key, iv, groupAddress);
    }

    public PacketDispatcherWrapper(int socketHelperPort, boolean isRtcp, int mode, byte[] key, byte[] iv) {
        this(socketHelperPort, isRtcp, mode, key, iv, null);
    }

    public boolean isCreated() {
        return this.isCreated;
    }

    public void insertDestination(int localPort, String decryptDestinationIp, int decryptDestinationPort) {
        DestinationInfo destinationInfo = new DestinationInfo(localPort, decryptDestinationIp, decryptDestinationPort);
        currentDestinations.add(destinationInfo);
        // Recorded before the native call so cleanup knows which destinations to remove.
        addDestination(socketHelperPort, localPort, decryptDestinationIp, decryptDestinationPort);
    }

    public void cleanup() {
        // Removal is keyed on ip and destination port. The list is cleared before the receiving
        // socket is closed, so a second cleanup removes nothing and just calls
        // closeReceivingSocket again.
        for (DestinationInfo info : currentDestinations) {
            removeDestination(socketHelperPort, info.ip, info.destinationPort);
        }
        currentDestinations.clear();
        closeReceivingSocket(socketHelperPort);
    }

    public long getLastPacketReceivedMillis() {
        return getLastPacketReceivedMillis(socketHelperPort);
    }

    public long getBandwidth() {
        return getBandwidth(socketHelperPort);
    }

    public boolean isRtcp() {
        return this.isRtcp;
    }

    private class DestinationInfo {
        public int localPort;
        public String ip;
        public int destinationPort;

        public DestinationInfo(int localPort, String ip, int destinationPort) {
            this.localPort = localPort;
            this.ip = ip;
            this.destinationPort = destinationPort;
        }
    }

    /**
     * Every native method after this takes the helper's port as socketPort, so the port acts as
     * the handle to the native helper.
     */
    private native boolean createSocketHelper(int localPort, boolean isRtcp, int mode, byte[] key, byte[] iv, String groupAddress);

    private native void addDestination(int socketPort, int localPort, String decryptDestinationIp, int decryptDestinationPort);

    private native void removeDestination(int socketPort, String decryptDestinationIp, int decryptDestinationPort);

    private native void closeReceivingSocket(int socketPort);

    private native long getLastPacketReceivedMillis(int socketPort);

    private native long getBandwidth(int socketPort);
}
