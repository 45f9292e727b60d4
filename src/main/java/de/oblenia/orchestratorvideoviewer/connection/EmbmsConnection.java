/*
 * Plays a camera's stream received over eMBMS. requestStream picks the video stream (HD or not)
 * and, when the camera has any, its first audio stream, then activates the camera's TMGI through
 * the EmbmsClient singleton. It then sets up decrypting connections for the stream ports and
 * fetches an SDP file that names their output ports. Once that file arrives, the fragment gets its
 * path and is told to play, and an error observer is scheduled. disconnect undoes this in order:
 * sockets and decrypt connections first, then the TMGI, the relay threads and the observer.
 * ServerThread relays datagrams from a multicast group to a local port.
 */
package de.oblenia.orchestratorvideoviewer.connection;

import android.os.Handler;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import de.oblenia.orchestratorvideoviewer.connection.handler.SimpleErrorObserver;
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
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class EmbmsConnection implements OrchestratorConnection {
  private static final String TAG = EmbmsConnection.class.getSimpleName();
  private final VideoFragment mVideoView;
  private final LTECamera mCamera;
  /**
   * Copied from the camera at construction and used for both activateTMGI and deactivateTMGI, so
   * disconnect releases the same TMGI that requestStream activated.
   */
  private final long tmgi;
  private final EmbmsMode embmsMode;
  /**
   * Socket opened by the join thread in requestStream; cleanupNativeDispatchers closes it and sets
   * it back to null.
   */
  private MulticastSocket multicastSocket;
  private GenericStream mVideoStream;
  private DecryptConnection decryptConnection;

  private int localStreamPort;


  public enum EmbmsMode {
    MULTICAST, UNICAST
  }

  private Thread streamServerThread;
  private Thread streamRtcpServerThread;
  private int localAudioPort;

  /**
   * First of the camera's audio streams, or null when it has none; a non-null value together with
   * full screen selects the two-stream SDP path.
   */
  private GenericStream mAudioStream;
  private Thread audioServerThread;
  private Thread audioRtcpServerThread;

  private DecryptConnection decryptAudioConnection;
  /**
   * Both are set only after a successful SDP download; disconnect removes the pending observer and
   * drops the handler.
   */
  private Handler errorObserverHandler;
  private SimpleErrorObserver simpleErrorObserver;
  private boolean isHD;


  public EmbmsConnection(VideoFragment videoFragment, LTECamera selectedCamera, EmbmsMode embmsMode) {
    this.mVideoView = videoFragment;
    this.mCamera = selectedCamera;
    this.tmgi = selectedCamera.getTmgi();
    this.embmsMode = embmsMode;
  }


  @Override
  public void requestStream(boolean isHD) {

    this.isHD = isHD;
    // mVideoStream and mAudioStream are assigned before the TMGI check, so they keep these values
    // even when activation fails and the method returns early.
    mVideoStream = Utils.chooseStream(mCamera, isHD);
    if (!mCamera.getAudioStreams().isEmpty()) {
      mAudioStream = mCamera.getAudioStreams().get(0);
    }
    // A result of -1 means the TMGI could not be activated; the method then returns before joining
    // the group, so no SDP is requested and nothing plays.
    if (EmbmsClient.getInstance(mVideoView.getActivity().getApplicationContext()).activateTMGI(tmgi) == -1) {
      Log.e(TAG, "Failed to activate TMGI");
      return;
    }

    // no mode-specific setup
    switch (embmsMode) {
      case UNICAST:
        break;
      case MULTICAST:
        break;
    }

    // Joins the camera's multicast group on every interface that is up, on a background thread so
    // socket setup stays off the caller's thread. A failure on one interface is logged and the
    // loop moves on to the next. A camera in unicast mode has no group to join.
    if (embmsMode == EmbmsMode.MULTICAST) new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          int multicastPort = PortUtil.getInstance().getFreePort();
          InetSocketAddress sockAdrr = new InetSocketAddress(mCamera.getMulticastAddress(), multicastPort);
          multicastSocket = new MulticastSocket(multicastPort);
          Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();

          while (networkInterfaces.hasMoreElements()) {
            NetworkInterface netinf = networkInterfaces.nextElement();

            if (netinf.isUp()) {
              try {
                multicastSocket.joinGroup(sockAdrr, netinf);
                Log.d(TAG, "Joined interface " + netinf.getDisplayName() + "on " + sockAdrr.getHostName() + ":" +
                    sockAdrr.getPort());
              }catch (IOException e){
                Log.e("", "Error in Embms Connection", e);
              }
            }
          }
        }
        catch (IOException e) {
          Log.e("", "Error in Embms Connection", e);
          e.printStackTrace();
        }
      }
    }).start();

    // Bandwidth is asked for the video stream only; the answer arrives later in
    // getBandwidthResponseHandler, independent of the SDP download below.
    getBandwidth(mVideoStream);


    final String sdp;

    // Audio is decrypted only when the camera has an audio stream and the fragment is full screen;
    // otherwise the SDP names the video stream alone, even if audio exists.
    if (mAudioStream != null && mVideoView.isFullScreen()) {
      Log.d(TAG, "StreamType: VIDEO & AudioStream & HD");

      int streamPort = mVideoStream.getEmbmsPort();
      int audioStreamPort = mAudioStream.getEmbmsPort();


      // Each DecryptConnection gets the stream's key, its eMBMS port, the port one above it and
      // the camera's multicast address; its destination RTP port is what the SDP path carries.
      decryptConnection = new DecryptConnection(mVideoStream.getCryptoKey(), streamPort, streamPort + 1, mCamera
          .getMulticastAddress());
      decryptAudioConnection = new DecryptConnection(mAudioStream.getCryptoKey(), audioStreamPort, audioStreamPort +
          1, mCamera.getMulticastAddress());

      // Example: video id v1 with destination port 5000 and audio id a1 with port 5002 give
      // sdp/v1/5000/a1/5002/, which OrchestratorClient puts after the server and API path.
      sdp = "sdp/" + mVideoStream.getId()
          + "/" + decryptConnection.getDecryptDestinationRtpPort()
          + "/" + mAudioStream.getId()
          + "/" + decryptAudioConnection.getDecryptDestinationRtpPort() + "/";

      Log.d(TAG, "Native SocketHelper (EMBMS) forwarding video to port: " +
          decryptConnection.getDecryptDestinationRtpPort() +
          ", audio to port: " +
          decryptAudioConnection.getDecryptDestinationRtpPort());

    } else {

      int streamPort = mVideoStream.getEmbmsPort();

      decryptConnection = new DecryptConnection(mVideoStream.getCryptoKey(), streamPort, streamPort + 1, mCamera
          .getMulticastAddress());


      // Example: video id v1 with destination port 5000 gives sdp/v1/5000/.
      sdp = "sdp/" + mVideoStream.getId()
          + "/" + decryptConnection.getDecryptDestinationRtpPort() + "/";

    }

    downloadSDP(sdp);
  }

  /**
   * Starts one relay for the video stream's eMBMS port and one for the port above it. They go to a
   * fresh local port from PortUtil and to that port plus one. The same pair is started for audio
   * when an audio stream is set.
   */
  private void startForwarders() {
    String multiCastIp = mCamera.getMulticastAddress();
    int streamPort = mVideoStream.getEmbmsPort();
    localStreamPort = PortUtil.getInstance().getFreePort();
    streamServerThread = new ServerThread(multiCastIp, streamPort, localStreamPort);
    streamRtcpServerThread = new ServerThread(multiCastIp, streamPort+1, localStreamPort+1);

    streamServerThread.start();
    streamRtcpServerThread.start();


    if(mAudioStream != null){
      int audioPort = mAudioStream.getEmbmsPort();
      localAudioPort = PortUtil.getInstance().getFreePort();

      mAudioStream = mCamera.getAudioStreams().get(0);

      audioServerThread = new ServerThread(multiCastIp, audioPort, localAudioPort);
      audioRtcpServerThread = new ServerThread(multiCastIp, audioPort + 1, localAudioPort + 1);
      audioServerThread.start();
      audioRtcpServerThread.start();

    }
  }


  @Override
  public void disconnect() {
    // Native cleanup runs first, so the join socket and decrypt connections are closed before the
    // TMGI is deactivated.
    cleanupNativeDispatchers();

    EmbmsClient embmsClient = EmbmsClient.getInstance(mVideoView.getActivity().getApplicationContext());
    if (embmsClient != null) {

      embmsClient.deactivateTMGI(tmgi);
    }

    // Each relay thread is null unless startForwarders ran; ServerThread.interrupt also closes its
    // socket, which ends a blocked receive.
    if (streamServerThread != null) {
      streamServerThread.interrupt();
    }

    if (streamRtcpServerThread != null) {
      streamRtcpServerThread.interrupt();
    }

    if(audioServerThread != null){
      audioServerThread.interrupt();
    }

    if(audioRtcpServerThread != null){
      audioRtcpServerThread.interrupt();
    }

    // Removing the callback keeps a pending observer from running after disconnect; nulling the
    // handler makes a second disconnect skip this step.
    if(errorObserverHandler != null){
      errorObserverHandler.removeCallbacks(simpleErrorObserver);
      errorObserverHandler = null;
    }
  }

  @Override
  public void updateFromDataStream(String data) {

  }

  @Override
  public void cleanupNativeDispatchers() {
    // Nulling the socket makes repeated calls skip the close.
    if (multicastSocket != null) {
      multicastSocket.close();
      multicastSocket = null;
    }



    if (decryptConnection != null) {
      decryptConnection.cleanup();
    }

    if(decryptAudioConnection != null){
      decryptAudioConnection.cleanup();
    }


  }

  private void downloadSDP(final String sdp) {


    // The download is skipped when the fragment has no activity or the activity is finishing, so
    // no player is started for a closing screen.
    if (mVideoView != null && mVideoView.getActivity() != null && !mVideoView.getActivity().isFinishing()) {
      OrchestratorClient.sdp(sdp, new FileAsyncHttpResponseHandler(mVideoView.getActivity()) {
        @Override
        public void onSuccess(int statusCode, Header[] headers, File response) {
          // A connection that was disconnected, and so is no longer the fragment's, plays nothing.
          if (mVideoView.getActiveConnection() != EmbmsConnection.this) {
            return;
          }
          // A Handler built with no arguments binds to the looper of the thread running this
          // callback; the observer is posted to run 5 * 1000 = 5000 ms later.
          errorObserverHandler = new Handler();
          simpleErrorObserver = new SimpleErrorObserver(mVideoView, errorObserverHandler
              , EmbmsConnection.this);
          errorObserverHandler.postDelayed(simpleErrorObserver, 5 * 1000);
          // The downloaded SDP file's absolute path becomes the fragment's video URI before play
          // is called.
          mVideoView.setVideoURI(response.getAbsolutePath());
          Log.d(TAG, "Starting video at " + response.getAbsolutePath());
          mVideoView.play();

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
          // A failed download is only logged; the TMGI and decrypt connections stay active until
          // disconnect.
          Log.e(TAG, "Unable to download sdp file", throwable);
        }
      });
    } else {
      Log.w(TAG, "VideoFragment or Activity are terminating - Not playing");
    }


  }

  private void getBandwidth(GenericStream stream) {

    OrchestratorClient.getBandwidth(stream.getId(), getBandwidthResponseHandler);
  }

  /**
   * Built once per connection and shared by every getBandwidth call, so each response updates the
   * same fragment.
   */
  private final AsyncHttpResponseHandler getBandwidthResponseHandler = new AsyncHttpResponseHandler() {


    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

      // The body is read with the platform charset and cut to its first three characters, so 4.237
      // is shown as 4.2 MB/s and 12.75 as 12. MB/s; shorter bodies are shown whole.
      String bw = new String(responseBody);
      if (bw.length() > 3) {
        bw = bw.substring(0, 3);
      }
      mVideoView.setBandwidth(bw + " MB/s");
    }

    @Override
    public void onFailure(int statusCode, Header[]
        headers, byte[] responseBody, Throwable error) {

      // Failures are only logged, so the fragment keeps whatever bandwidth text it had.
      Log.e(TAG, "Bandwidth request failure", error);

    }
  };


  /**
   * Joins one multicast group and port on every interface that is up, then sends each datagram it
   * receives to localPort on localhost until the thread is interrupted.
   */
  class ServerThread extends Thread {
    private final String multicastIp;
    private final int multicastPort;
    private final int localPort;
    private MulticastSocket multicastSocket;
    private DatagramSocket forwarderSocket;

    public ServerThread(String multicastIp, int multicastPort, int localPort) {
      this.multicastPort = multicastPort;
      this.multicastIp = multicastIp;
      this.localPort = localPort;
    }

    /**
     * Closing the socket here is what wakes a thread blocked in receive; the resulting IOException
     * is caught, and the loop then sees the interrupt flag and exits.
     */
    @Override
    public void interrupt() {
      super.interrupt();
      if(multicastSocket != null){
        multicastSocket.close();
      }
    }

    @Override
    public void run() {
      try {
        InetSocketAddress sockAdrr = new InetSocketAddress(multicastIp, multicastPort);
        multicastSocket = new MulticastSocket(multicastPort);
        Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();

        while (networkInterfaces.hasMoreElements()) {
          NetworkInterface netinf = networkInterfaces.nextElement();

          if (netinf.isUp()) {
            try {
              multicastSocket.joinGroup(sockAdrr, netinf);
              Log.d(TAG, "Joined interface " + netinf.getDisplayName() + "on " + sockAdrr.getHostName() + ":" +
                  sockAdrr.getPort());
            }catch (IOException e){
              Log.e("", "Error in Embms Connection", e);
            }
          }
        }
      }
      catch (IOException e) {
        // If the socket cannot be created or the interface list cannot be read, the thread ends
        // without relaying anything.
        Log.e("", "Error in Embms Connection", e);
        e.printStackTrace();
        return;
      }

      // Datagrams longer than 2000 bytes are truncated to the buffer size by receive.
      byte[] buf = new byte[2000];
      DatagramPacket p = new DatagramPacket(buf, buf.length);

      try {
        forwarderSocket = new DatagramSocket();
      } catch (SocketException e) {
        e.printStackTrace();
      }

      Log.d(TAG, "Starting forwarder to localhost:" + localPort);

      while (!Thread.currentThread().isInterrupted()) {
        try {
          multicastSocket.receive(p);
          // Only the received length is sent, so the unused tail of the buffer is not relayed;
          // localhost is looked up again for every packet.
          DatagramPacket forwardedPacket = new DatagramPacket(p.getData(), p.getLength(), InetAddress.getByName
            ("localhost"), localPort);
          forwarderSocket.send(forwardedPacket);
        } catch (IOException e) {
          // A failed receive or send is printed and the loop goes on; only the interrupt flag ends
          // it.
          e.printStackTrace();
        }

      }
      // Closes the socket when the loop ends; after interrupt it is already closed.
      multicastSocket.close();

    }
  }
}
