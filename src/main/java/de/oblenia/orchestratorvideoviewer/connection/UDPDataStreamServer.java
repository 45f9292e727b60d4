/*
 * Listens on one UDP port on its own thread and posts each datagram's text to
 * OrchestratorConnection.updateFromDataStream through a main-looper Handler, so the connection is
 * touched only on the main thread. Stopping is done through interrupt(), which also closes the
 * socket, because the interrupt flag alone does not wake a receive that is blocked.
 */
package de.oblenia.orchestratorvideoviewer.connection;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * Receives the data stream's datagrams on the punched local data port and hands each one as text
 * to the connection, on the main thread. interrupt() closes the socket, which ends the thread.
 */
public class UDPDataStreamServer extends Thread {
    private static final String TAG = UDPDataStreamServer.class.getSimpleName();

    private final OrchestratorConnection connection;
    private final int port;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private DatagramSocket socket;

    public UDPDataStreamServer(OrchestratorConnection connection, int port) {
        super("UDPDataStreamServer-" + port);
        this.connection = connection;
        this.port = port;
    }

    @Override
    public void interrupt() {
        super.interrupt();
        // This lock pairs with the one in run(). Either run() sees the interrupt first and never
        // opens the socket, or interrupt() sees the socket and closes it, so a stop during startup
        // cannot leave a socket open.
        synchronized (this) {
            if (socket != null) {
                socket.close();
            }
        }
    }

    @Override
    public void run() {
        try {
            synchronized (this) {
                if (isInterrupted()) {
                    return;
                }
                socket = new DatagramSocket(port);
            }
        } catch (SocketException e) {
            Log.e(TAG, "Unable to listen on data port " + port, e);
            return;
        }
        // One buffer serves every packet, and longer datagrams are cut to 2048 bytes. Reusing the
        // buffer works because each packet's bytes are copied into a String before the next
        // receive.
        byte[] buffer = new byte[2048];
        while (!isInterrupted()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                // Once interrupt() has closed the socket, receive throws, and that ends the loop;
                // any other I/O error ends it the same way.
                break;
            }
            // The bytes are decoded with the platform default charset.
            final String value = new String(packet.getData(), 0, packet.getLength());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    connection.updateFromDataStream(value);
                }
            });
        }
        // After interrupt() this socket is already closed, and closing it again does nothing.
        socket.close();
    }
}
