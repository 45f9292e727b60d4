/*
 * Holds the app's HTTP access to the orchestrator server, together with its player settings, in
 * static state. Every request except the configuration fetch goes through one shared
 * AsyncHttpClient. setBasicAuth sets that client's headers, and getAbsoluteUrl builds each URL
 * from the base given to setOrchestratorUrl plus the API path. So setOrchestratorUrl must run
 * before any such request. getServerConfig uses a client of its own, and the remaining members
 * store playback options and flags for other classes or hand eMBMS start and stop to the
 * EmbmsClient singleton.
 */
package de.oblenia.orchestratorvideoviewer.connection;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import de.oblenia.orchestratorvideoviewer.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

public class OrchestratorClient {

    public static final String SERVER_CONFIG_URL = "https://appconfig.example/appconfig_android.json";
    /**
     * Name of the system property read by getServerConfig; when it is unset, SERVER_CONFIG_URL is
     * used.
     */
    public static final String SERVER_CONFIG_URL_SETTING = "orchestrator.config.url";
    public static final String AUTHORIZATION_HEADER = "Authorization";

    public static final String DEVICEID_HEADER = "Device_id";
    private static final String TAG = OrchestratorClient.class.getSimpleName();
    /**
     * Shared by every request method except getServerConfig, so headers added to it and
     * cancelAllRequests apply to all of those requests.
     */
    private static final AsyncHttpClient client = new AsyncHttpClient();
    private static final String API_URL = "/rest/spectator/";
    private static final String ORCHESTRATOR_PATH = "/LTECamOrchestrator";
    /**
     * Player settings held for other classes. The numeric ones and the parameter list start from
     * Utils defaults; imageChangedControl, activateEmbms and separateAudioStreams start false as
     * Java defaults.
     */
    private static int hardwareAccell = Utils.DEFAULT_HARDWARE_ACCELERATION_VALUE;
    private static int netwokCaching = Utils.DEFAULT_NETWORK_CACHING;
    private static int audioDesync = Utils.DEFAULT_AUDIO_DESYNC;
    private static boolean imageChangedControl;
    private static List<String> vlcParameters = Utils.DEFAULT_VLC_PARAMETERS;
    /**
     * Null until setOrchestratorUrl runs; string concatenation in getAbsoluteUrl would then start
     * every URL with the text null.
     */
    private static String ORCHESTRATOR_URL;
    private static int deblocking = Utils.DEFAULT_DEBLOCKING;
    private static boolean activateEmbms;
    private static boolean separateAudioStreams;

  static void punch(String streamID, JsonHttpResponseHandler responseHandler){
    Log.i(TAG, "Punching port for "+streamID);
    get("punch/" + streamID, null, responseHandler);
  }

  /**
   * Stream name and token go into the path as keepalive/name/token; disconnect builds the same
   * shape with disconnect/.
   */
  static void keepAlive(String streamName, String token, AsyncHttpResponseHandler responseHandler){
        post("keepalive/" + streamName +"/" + token, responseHandler);
    }

  static void disconnect(String streamName, String token, AsyncHttpResponseHandler responseHandler){

    Log.d(TAG, "Disconnecting from " + streamName + " token: " + token);
        post("disconnect/" + streamName +"/" + token, responseHandler);
    }

  static void sdp(String sdpUrl, FileAsyncHttpResponseHandler responseHandler){
        get(sdpUrl,responseHandler);
    }
    /**
     * Example: stream s1 gives stream/s1/socket/currentbandwidth/ after the API path.
     */
    public static void getBandwidth(String streamName, AsyncHttpResponseHandler asyncHttpResponseHandler) {
        get("stream/" + streamName + "/socket/currentbandwidth/", null, asyncHttpResponseHandler);
    }

    public static void getCameras(JsonHttpResponseHandler responseHandler){
        Log.i(TAG, "getCameras()");
        get("cameras", null, responseHandler);
    }
    /**
     * Uses a separate client on purpose, so the configuration request is sent without the auth or
     * device headers. The setting orchestrator.config.url points it elsewhere, e.g. at a stand-in.
     */
    public static void getServerConfig(JsonHttpResponseHandler responseHandler){
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(System.getProperty(SERVER_CONFIG_URL_SETTING, SERVER_CONFIG_URL), null, responseHandler);

    }

    /**
     * Both get overloads and post resolve the relative path through getAbsoluteUrl and send it
     * with the shared client.
     */
    private static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler){
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }

    private static void get(String url, AsyncHttpResponseHandler responseHandler){
        client.get(getAbsoluteUrl(url), responseHandler);
    }
    private static void post(String url, AsyncHttpResponseHandler responseHandler){
        client.post(getAbsoluteUrl(url), responseHandler);
    }

    /**
     * Example: base X given to setOrchestratorUrl and path cameras give
     * X/LTECamOrchestrator/rest/spectator/cameras; the full URL is also logged.
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        Log.i(TAG, ORCHESTRATOR_URL+API_URL+relativeUrl);
        return ORCHESTRATOR_URL+API_URL+relativeUrl;
    }

    /**
     * The true argument allows running requests to be interrupted; only the shared client is
     * affected, not a configuration request from getServerConfig.
     */
    public static void cancelPendingRequests(){
        client.cancelAllRequests(true);
    }

    /**
     * Any exception from setting the socket factory is logged and swallowed, so init never throws.
     */
    public static void init(){
        try {
            disableSSLCertCheck();
        } catch (Exception e) {
          Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Installs the library's default SSLSocketFactory on the shared client; the separate client in
     * getServerConfig does not receive it.
     */
    public static void disableSSLCertCheck() throws KeyStoreException, NoSuchAlgorithmException,
        CertificateException, IOException, KeyManagementException, UnrecoverableKeyException {
      SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
      client.setSSLSocketFactory(socketFactory);
    }

    /**
     * The suffix is added only when /LTECamOrchestrator appears nowhere in the url, so X becomes
     * X/LTECamOrchestrator while X/LTECamOrchestrator is kept; a null url throws
     * NullPointerException from contains.
     */
    public static void setOrchestratorUrl(final String url) {
        if(!url.contains(ORCHESTRATOR_PATH)){
            ORCHESTRATOR_URL = url+ORCHESTRATOR_PATH;
        } else {
            ORCHESTRATOR_URL = url;
        }

    }

    public static String getOrchestratorUrl(){
        return ORCHESTRATOR_URL;
    }

    /**
     * All headers are cleared first, so repeated calls replace the previous Authorization and
     * Device_id headers instead of adding more.
     */
    public static void setBasicAuth(final String username, final String password, ContentResolver resolver) {
        client.removeAllHeaders();
        addAuthHeader(username, password);
        addDeviceIDHeader(resolver);
    }

  private static void addDeviceIDHeader(ContentResolver resolver) {
    // The header value is the device's ANDROID_ID from Settings.Secure.
    client.addHeader(DEVICEID_HEADER, Settings.Secure.getString(resolver,
        Settings.Secure.ANDROID_ID));
  }

  private static void addAuthHeader(final String username, final String password) {
    // With a null username or password no Authorization header is sent, though setBasicAuth still
    // adds the device id header.
    if(username != null && password != null) {
      byte[] encodedAuth = getEncodedAuth(username, password);
      // Example: user and pw become user:pw, encoded as dXNlcjpwdw==, giving the header value
      // Basic dXNlcjpwdw==.
      String authHeader = "Basic " + new String(encodedAuth);
      client.addHeader(AUTHORIZATION_HEADER, authHeader);
    }
  }

  /**
   * NO_WRAP keeps the output on one line, without the newline that would end up in the header
   * value.
   */
  private static byte[] getEncodedAuth(String username, String password) {
    String auth = username + ":" + password;
    byte[] encodedAuth = new byte[0];
    try {
      encodedAuth = Base64.encode(auth.getBytes("US-ASCII"), Base64.NO_WRAP);
    } catch (UnsupportedEncodingException e) {
      Log.e(TAG, e.getMessage(), e);
    }
    return encodedAuth;
  }

  public static void setNetwokCaching(int netwokCachingParam) {
        netwokCaching = netwokCachingParam;
    }

    public static void setAudioDesync(int audioDesyncParam) {
        audioDesync = audioDesyncParam;
    }

    public static void setImageChangedControl(boolean imageChangedControlParam) {
        imageChangedControl = imageChangedControlParam;
    }
    /**
     * Stores the caller's list itself, so later changes to that list show through
     * getVlcParameters.
     */
    public static void setVlcParameters(final ArrayList<String> vlcParametersParam) {
        vlcParameters = vlcParametersParam;
    }

    public static void setHardwareAccell(int hardwareAccellParam) {
        hardwareAccell = hardwareAccellParam;
    }

    public static int getHardwareAccell() {
        return hardwareAccell;
    }

    public static int getNetwokCaching() {
        return netwokCaching;
    }

    public static int getAudioDesync() {
        return audioDesync;
    }

    public static boolean getImageChangedControl() {
        return imageChangedControl;
    }

    public static List<String> getVlcParameters() {
        return vlcParameters;
    }

    public static int getDeblocking() {
        return deblocking;
    }

    public static void setDeblocking(int deblocking) {
        OrchestratorClient.deblocking = deblocking;
    }



  public static boolean isActivateEmbms() {
    return activateEmbms;
  }

  public static void setActivateEmbms(boolean activateEmbms) {
    OrchestratorClient.activateEmbms = activateEmbms;
  }
    /**
     * Returns what initializeEmbms reports from the EmbmsClient singleton for this context.
     */
    public static boolean initEmbms(Context context) {
        EmbmsClient embmsClient = EmbmsClient.getInstance(context);
        return embmsClient.initializeEmbms();
    }

    public static void stopEmbms(Context context) {
        EmbmsClient embmsClient = EmbmsClient.getInstance(context);
        // Callbacks are deregistered before the service is unbound.
        embmsClient.deregisterCallbacks();
        embmsClient.unbindService();
    }

  public static void setSeparateAudioStreams(boolean separateAudioStreams) {
    OrchestratorClient.separateAudioStreams = separateAudioStreams;
  }
  public static boolean isSeparateAudioStreams(){
    return separateAudioStreams;
  }
}
