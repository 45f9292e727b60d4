/*
 * Hands out random even UDP ports whose following port can also be bound, remembering every port
 * tried in a set shared by the singleton, so later calls pick different pairs. getFreePort draws a
 * candidate, probes both ports by briefly opening datagram sockets, and calls itself again after a
 * failed probe. clearUsedPorts empties that memory.
 */
package de.oblenia.orchestratorvideoviewer.utils;

import android.util.Log;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class PortUtil {

    private static final String LOG_TAG = PortUtil.class.getSimpleName();

    private final Set<Integer> usedPorts;

    private static PortUtil instance;

    private PortUtil() {
        usedPorts = new HashSet<>();
    }

    public static PortUtil getInstance() {
        if (instance == null) {
            instance = new PortUtil();
        }
        return instance;
    }

    private Set<Integer> getUsedPorts() {
        return usedPorts;
    }

    public synchronized void clearUsedPorts() {
        usedPorts.clear();
    }

    /**
     * Returns a random even port that is free together with the port following it.
     */
    public synchronized int getFreePort()  {
        //An even start port keeps the pairs (port, port + 1) from overlapping.
        int minimum = 10000;
        int maximum = 64000;
        // nextInt(27000) yields 0 to 26999; doubling and adding 10000 gives even ports 10000 to
        // 63998, so startPort + 1 is at most 63999.
        int startPort = new Random().nextInt((maximum-minimum)/2)*2+minimum;
        while(usedPorts.contains(startPort)){
            startPort = new Random().nextInt((maximum-minimum)/2)*2+minimum;
        }
        DatagramSocket mDatagramSocket;
        try {
            // The port is recorded before probing, so a pair that fails is never drawn again by
            // the retry.
            usedPorts.add(startPort);
            mDatagramSocket = new DatagramSocket(startPort);
            mDatagramSocket.close();
            mDatagramSocket = new DatagramSocket(startPort+1);
            mDatagramSocket.close();
            Log.d(LOG_TAG, ">>>>>>>>>> Ports " + startPort + " and " + (startPort+1) + " available");
            return startPort;
        } catch (SocketException e) {
            Log.e(LOG_TAG, ">>>>>>>>>> Port pair for " + startPort + " already in use, trying next pair",e);
        }
        return getFreePort();
    }
}
