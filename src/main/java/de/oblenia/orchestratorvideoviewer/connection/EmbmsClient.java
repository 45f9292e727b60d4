/*
 * Wraps a bound Android service, reached through the IEmbmsService AIDL interface, behind one
 * shared client object. bindService only starts the binding, and mEmbmsService is set later in
 * onServiceConnected. Until then every request method returns -1 or does nothing. On connection
 * the client fetches the service version, registers the mCb callback stub and then enables eMBMS.
 * Each request takes a new id from the shared trace counter, and the service's asynchronous
 * answers come back on mCb, which only logs them. unbindService drops the binding and the service
 * reference, so the client can be bound again.
 */
package de.oblenia.orchestratorvideoviewer.connection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.qualcomm.embms.IEmbmsService;
import com.qualcomm.embms.IEmbmsServiceCallback;

import java.util.Arrays;

public class EmbmsClient {
    private static String TAG = EmbmsClient.class.getSimpleName();

    /**
     * Created on the first getInstance call. Later calls return the same object and ignore the
     * Context passed in.
     */
    private static EmbmsClient instance;

    /**
     * Set only by onServiceConnected and cleared by onServiceDisconnected and unbindService. While
     * it is null, each request method returns before touching the service.
     */
    private IEmbmsService mEmbmsService;
    /**
     * True once Context.bindService has accepted the request, even before the connection has
     * arrived. unbindService uses it to decide whether an unbind is needed.
     */
    private boolean mIsBound;
    private Context mContext;
    /**
     * Shared by all calls, including getVersion. Each answer on mCb carries the id of its request,
     * so requests and callbacks can be matched in the log.
     */
    private int mTraceId = 0;

    private EmbmsClient(Context ctx) {
        mContext = ctx;
    }

    /**
     * Returns the single instance, creating it from ctx on the first call only.
     */
    public static EmbmsClient getInstance(Context ctx) {
        if (instance == null) {
            instance = new EmbmsClient(ctx);
        }
        return instance;
    }

    /**
     * A true result only means the binding request was accepted. Requests still fail with -1 until
     * onServiceConnected has stored the service.
     */
    public boolean initializeEmbms() {
        if (bindService() == false) {
            Log.e(TAG, "Unable to bind service");
            return false;
        }

        return true;
    }

    /**
     * Sends one combined call that activates actTmgi and deactivates a second TMGI derived from
     * it. The int returned is the service's immediate status, or -1 when the service is not
     * connected or the call throws. The outcome itself arrives later in actDeactTMGIResponse.
     */
    public int actDeactTMGI(long actTmgi) {
        if (mEmbmsService == null) {
            return -1;
        }
        Log.d(TAG, "ActDeactivating TMGI");

        Log.d(TAG, "Act TMGI in dec = " + actTmgi);

        try {
            // TMGI as 6 bytes, most significant first
            byte[] tmgi = new byte[]{(byte) (actTmgi >>> 40), (byte) (actTmgi >>> 32),
                    (byte) (actTmgi >>> 24), (byte) (actTmgi >>> 16), (byte) (actTmgi >>> 8),
                    (byte) actTmgi};
            // The TMGI to deactivate is the activated value plus 10. For example, 250 becomes 260,
            // which encodes as {0, 0, 0, 0, 1, 4}. Bits above the lowest 48 are dropped by the
            // byte encoding.
            long deactTmgiDec = actTmgi + 10;
            Log.d(TAG, "Deact TMGI in dec = " + deactTmgiDec);
            byte[] deactTmgi = new byte[]{(byte) (deactTmgiDec >>> 40), (byte) (deactTmgiDec >>> 32),
                    (byte) (deactTmgiDec >>> 24), (byte) (deactTmgiDec >>> 16), (byte) (deactTmgiDec >>> 8),
                    (byte) deactTmgiDec};
            // The same fixed SAI and frequency lists, and the same third argument 3, are passed by
            // activateTMGI.
            int sai_list[] = {4, 5};
            int frequency_list[] = {6, 7};
            int result = mEmbmsService.actDeactTMGI(getTraceId(), tmgi, 3, sai_list,
                    frequency_list, deactTmgi);

            Log.d(TAG, "ActDeactivating returned " + result);

            return result;
        } catch (RemoteException e1) {
            Log.e(TAG, "Remote exception caught on act-deact");
        }

        // Reached only after a RemoteException. This gives the same -1 as the not-connected case,
        // so callers cannot tell the two apart.
        return -1;
    }

    /**
     * Asks the service to activate one TMGI. The int returned is the immediate status, or -1. The
     * result of the activation itself is reported later through activateTMGIResponse.
     */
    public int activateTMGI(long tmgiDec) {
        if (mEmbmsService == null) {
            return -1;
        }

        Log.d(TAG, "Activating TMGI");

        Log.d(TAG, "TMGI in dec = " + tmgiDec);

        try {
            // Keeps the low 48 bits as 6 bytes, most significant first. For example, 4294967297
            // (2^32 + 1) becomes {0, 0, 1, 0, 0, 1}. A byte of 255 is stored as -1, because Java
            // bytes are signed.
            byte[] tmgi = new byte[]{(byte) (tmgiDec >>> 40), (byte) (tmgiDec >>> 32),
                    (byte) (tmgiDec >>> 24), (byte) (tmgiDec >>> 16), (byte) (tmgiDec >>> 8),
                    (byte) tmgiDec};
            int sai_list[] = {4, 5};
            int frequency_list[] = {6, 7};
            int result = mEmbmsService.activateTMGI(getTraceId(), tmgi, 3, sai_list, frequency_list);

            Log.d(TAG, "Activate returned " + result);

            return result;
        } catch (RemoteException e1) {
            Log.e(TAG, "Remote exception caught on activating");
        }

        return -1;
    }

    /**
     * Returns true at once when a service is already connected. Otherwise it asks Android to bind
     * and returns whether that request was accepted. A false result leaves mIsBound unchanged.
     */
    public boolean bindService() {
        Log.d(TAG, "Binding service");

        if (mEmbmsService == null) {
            try {
                Log.d(TAG, "Binding to the service " + IEmbmsService.class.getName());
                // The intent action is the interface's class name. setPackage makes the intent
                // explicit. Android rejects implicit service intents here by throwing, and the
                // catch below turns that into false.
                Intent intent = new Intent(IEmbmsService.class.getName());
                intent.setPackage("com.qualcomm.embms");

                // BIND_AUTO_CREATE starts the service if it is not running. The connection arrives
                // later on the main thread through mServiceConnection, not inside this call.
                boolean ret = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
                if (ret == false) {
                    Log.d(TAG, "bindService returned false");
                    return false;
                } else {
                    Log.d(TAG, "Service succesfully bound");
                    mIsBound = true;
                    return true;
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike activation, this passes only the trace id and the 6-byte TMGI, encoded the same way
     * as in activateTMGI. The answer comes later through deactivateTMGIResponse.
     */
    public int deactivateTMGI(long tmgiDec) {
        if (mEmbmsService == null) {
            return -1;
        }
        Log.d(TAG, "DeActivating TMGI");

        Log.d(TAG, "TMGI in dec = " + tmgiDec);

        try {
            byte[] tmgi = new byte[]{(byte) (tmgiDec >>> 40), (byte) (tmgiDec >>> 32),
                    (byte) (tmgiDec >>> 24), (byte) (tmgiDec >>> 16), (byte) (tmgiDec >>> 8),
                    (byte) tmgiDec};

            int result = mEmbmsService.deactivateTMGI(getTraceId(), tmgi);

            Log.d(TAG, "DeActivate returned " + result);
            return result;
        } catch (RemoteException e1) {
            Log.e(TAG, "Remote exception caught on deactivating");
        }

        return -1;
    }

    /**
     * Sends a fixed three-byte payload with the number 1 as the second argument. It returns the
     * service's status, or -1.
     */
    public int deliverLogPacket() {
        if (mEmbmsService == null) {
            return -1;
        }
        Log.d(TAG, "Deliver Log Packet");

        try {
            byte[] logPacketByteArray = {(byte) 0x01, (byte) 0x02, (byte) 0x03};
            int result = mEmbmsService.deliverLogPacket(getTraceId(), 1, logPacketByteArray);

            Log.d(TAG, "DeliverLogPacket returned " + result);
            return result;
        } catch (RemoteException e) {
            Log.e(TAG, "Remote exception caught on DeliverLogPacket");
        }

        return -1;
    }

    /**
     * The service's status is only logged, and nothing is returned. A RemoteException is logged
     * and swallowed.
     */
    public void deregisterCallbacks() {
        if (mEmbmsService == null) {
            return;
        }
        Log.d(TAG, "Deregistering Callbacks");

        try {
            int ret = mEmbmsService.deregisterCallback(getTraceId(), mCb);

            Log.d(TAG, "deregisterCallback returned " + ret);

        } catch (RemoteException e) {
            Log.e(TAG, "Remote exception caught on de-registering");
        }
    }

    /**
     * The service's status is only logged. The asynchronous answer arrives in disableResponse.
     */
    public void disableEMBMS() {
        if (mEmbmsService == null) {
            return;
        }
        Log.d(TAG, "Disabling EMBMS");

        try {
            int retVal = mEmbmsService.disable(getTraceId());
            Log.d(TAG, "disable returned " + retVal);
        } catch (RemoteException e1) {
            Log.e(TAG, "Remote exception caught on disabling");
        }
    }

    /**
     * Also called by registerCallback right after each successful registration call. The service
     * answers asynchronously in enableResponse.
     */
    public int enableEMBMS() {
        if (mEmbmsService == null) {
            return -1;
        }
        Log.d(TAG, "Enabling EMBMS");

        try {
            int retVal = mEmbmsService.enable(getTraceId());
            Log.d(TAG, "enable returned " + retVal);
            return retVal;
        } catch (RemoteException e1) {
            Log.e(TAG, "Remote exception caught on enabling");
        }

        return -1;
    }

    /**
     * Only the int status is returned here. The TMGI list itself is not returned by this method.
     * The stub's activeTMGIListNotification is the callback that carries such a list.
     */
    public int getActiveTMGIList() {
        if (mEmbmsService == null) {
            return -1;
        }
        Log.d(TAG, "Getting Active TMGIs");

        try {
            int result = mEmbmsService.getActiveTMGIList(getTraceId());

            Log.d(TAG, "getActiveTMGIList returned " + result);
            return result;
        } catch (RemoteException e1) {
            Log.d(TAG, "Remote exception caught on getActiveTMGIList");
        }

        return -1;
    }

    private int getActiveLogPacketIDs() {
        if (mEmbmsService == null) {
            return -1;
        }
        Log.d(TAG, "Getting Active Log Packet ID's");

        try {
            int[] logPacketArray = {0, 1, 2};
            int result = mEmbmsService.getActiveLogPacketIDs(getTraceId(), logPacketArray);

            Log.d(TAG, "getActiveLogPacketIDs returned " + result);
            return result;
        } catch (RemoteException e1) {
            Log.d(TAG, "Remote exception caught on getActiveLogPacketIDs");
        }

        return -1;
    }

    /**
     * As with the active list, only a status comes back here. availableTMGIListNotification on mCb
     * is the callback that receives a list.
     */
    public int getAvailableTMGIList() {
        if (mEmbmsService == null) {
            return -1;
        }
        Log.d(TAG, "Getting Available TMGIs");

        try {
            int result = mEmbmsService.getAvailableTMGIList(getTraceId());

            Log.d(TAG, "getAvailableTMGIList returned " + result);
            return result;
        } catch (RemoteException e1) {
            Log.e(TAG, "Remote exception caught on getAvailableTMGIList");
        }

        return -1;
    }

    private int getCoverageState() {
        if (mEmbmsService == null) {
            return -1;
        }
        Log.d(TAG, "Getting Coverage State");

        try {
            int result = mEmbmsService.getCoverageState(getTraceId());

            Log.d(TAG, "getCoverageState returned " + result);
            return result;
        } catch (RemoteException e1) {
            Log.e(TAG, "Remote exception caught on getCoverageState");
        }

        return -1;
    }

    /**
     * Returns the service's status. The measured values arrive in signalStrengthResponse.
     */
    public int getSignalStrength() {
        if (mEmbmsService == null) {
            return -1;
        }
        Log.d(TAG, "Getting Signal Strength");

        try {
            int result = mEmbmsService.getSignalStrength(getTraceId());

            Log.d(TAG, "getSignalStrength returned " + result);
            return result;
        } catch (RemoteException e1) {
            Log.e(TAG, "Remote exception caught on getSignalStrength");
        }
        return -1;
    }

    /**
     * Registers mCb and then enables eMBMS, which uses two trace ids. The result is the
     * registration status, not the enable status: a failed enable is only logged.
     */
    public int registerCallback() {
        if (mEmbmsService == null) {
            return -1;
        }
        Log.d(TAG, "Registering Callbacks");

        try {
            int ret = mEmbmsService.registerCallback(getTraceId(), mCb);

            Log.d(TAG, "registerCallnback returned " + ret);

            // Runs even when registration returned an error code, as long as no RemoteException
            // was thrown.
            if (enableEMBMS() == -1) {
                Log.e(TAG, "Unable to enable eMBMS");
            }

            return ret;
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException caught on Registering");
        }
        return -1;
    }

    /**
     * Returns false without calling Android when mIsBound is false. This covers a second call and
     * a client that never bound.
     */
    public boolean unbindService() {
        if (mIsBound) {
            Log.d(TAG, "Unbinding the service");
            mContext.unbindService(mServiceConnection);
            mIsBound = false;
            // onServiceDisconnected is not called for an own unbind, so the reference is cleared
            // here; the next bindService binds again.
            mEmbmsService = null;
            return true;
        } else {
            Log.e(TAG, "Service already unbound");
        }
        return false;
    }

    /**
     * Post-increment, so ids start at 0. On a first connection with no earlier requests,
     * getVersion gets 0, registerCallback 1 and enableEMBMS 2. After Integer.MAX_VALUE the counter
     * wraps to Integer.MIN_VALUE.
     */
    private int getTraceId() {
        return mTraceId++;
    }

    /**
     * Android delivers both callbacks on the main thread.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            String version;
            Log.d(TAG, "Service connected");
            // asInterface gives null only when the binder passed in is null. In that case the else
            // branch below logs it.
            mEmbmsService = IEmbmsService.Stub.asInterface(service);
            if (mEmbmsService != null) {
                Log.d(TAG, "Got valid instance of service");

                try {
                    // If getVersion throws, registerCallback is skipped. The service reference
                    // stays set, but no callbacks are registered and eMBMS is not enabled by this
                    // connection.
                    version = mEmbmsService.getVersion(getTraceId());
                    Log.d(TAG, "Version is: " + version);

                    if (registerCallback() == -1) {
                        Log.e(TAG, "UNABLE TO REGISTER");
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "Remote exception caught on getVersion");
                }
            } else {
                Log.e(TAG, "Service instance is NULL");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "Service disconnected");
            // Called when the service process goes away while the binding is kept, so mIsBound
            // stays true. Android may reconnect later and call onServiceConnected again, which
            // registers and enables once more.
            mEmbmsService = null;
        }
    };
    /**
     * Incoming calls from the service run on binder threads, not the main thread. Every method
     * here only logs its arguments and changes no client state. Each traceId echoes the id sent
     * with the matching request.
     */
    private IEmbmsServiceCallback mCb = new IEmbmsServiceCallback.Stub() {

        @Override
        public void actDeactTMGIResponse(int traceId, int statusAct, byte[] actTmgi, int statusDeact, byte[] deactTmgi) throws RemoteException {
            Log.d(TAG, "actDeactTMGIResponse recd in callback "
                    + " trace id = " + traceId + " Actstatus = " + statusAct
                    + " acttmgi = " + Arrays.toString(actTmgi) + " deactStatus = " + statusDeact
                    + " deactTmgi = " + Arrays.toString(deactTmgi));
        }

        @Override
        public void activateTMGIResponse(int traceId, int status, byte[] tmgi)
                throws RemoteException {
            Log.d(TAG, "activateTMGIResponse recd in callback "
                    + " trace id = " + traceId + " status = " + status + " tmgi = " + Arrays.toString(tmgi));
        }

        @Override
        public void activeLogPacketIDsResponse(int traceId, int[] activeLogPacketIdList)
                throws RemoteException {
            Log.d(TAG, "activeLogPacketIDsResponse recd in callback "
                    + " trace id = " + traceId + "activeLogPacketIdList = " + Arrays.toString(activeLogPacketIdList));
        }

        @Override
        public void activeTMGIListNotification(int traceId, byte[] tmgiList)
                throws RemoteException {
            Log.d(TAG, "activeTMGIListNotification recd in callback "
                    + "list =  trace id = " + traceId + Arrays.toString(tmgiList));
        }

        @Override
        public void availableTMGIListNotification(int traceId, byte[] tmgiList)
                throws RemoteException {
            Log.d(TAG, "availableTMGIListNotification recd in callback "
                    + " trace id = " + traceId + " tmgiList = " + Arrays.toString(tmgiList));
        }

        @Override
        public void broadcastCoverageNotification(int traceId, int coverageState)
                throws RemoteException {
            Log.d(TAG, "broadcastCoverageNotification recd in callback "
                    + " trace id = " + traceId + " state = " + coverageState);
        }

        @Override
        public void cellGlobalIdNotification(int traceId, String mcc, String mnc, String cellId)
                throws RemoteException {
            Log.d(TAG, "cellGlobalIdNotification recd in callback "
                    + " trace id = " + traceId + "cellId = " + cellId + "mcc = " + mcc + "mnc = " + mnc);
        }

        @Override
        public void deactivateTMGIResponse(int traceId, int status, byte[] tmgi)
                throws RemoteException {
            Log.d(TAG, "deactivateTMGIResponse recd in callback "
                    + " trace id = " + traceId + " status = " + status + " tmgi = " + Arrays.toString(tmgi));
        }

        @Override
        public void disableResponse(int traceId, int state) throws RemoteException {
            Log.d(TAG, "Disable response recd in callback "
                    + " trace id = " + traceId + " status = " + state);
        }

        // Answers every enable request, including the one sent from registerCallback.
        @Override
        public void enableResponse(int traceId, int state, String ifName, int saiNumber)
                throws RemoteException {
            Log.d(TAG, "Enable response recd in callback "
                    + " trace id = " + traceId + " status = " + state + " ifname = " + ifName
                    + " index = " + saiNumber);
        }

        @Override
        public void oosNotification(int traceId, int reason, byte[] oosMbmsArealList)
                throws RemoteException {
            Log.d(TAG, "oosNotification recd in callback "
                    + " trace id = " + traceId + "reason = " + reason + "tmgis = " + Arrays.toString(oosMbmsArealList));
        }

        @Override
        public void radioStateNotification(int traceId, int state) throws RemoteException {
            Log.d(TAG, "radioStateNotification recd in callback "
                    + " trace id = " + traceId + "state = " + state);
        }

        @Override
        public void saiNotification(int traceId, int[] camped, int[] oos,
                                    int[] available) throws RemoteException {
            Log.d(TAG, "saiNotification recd in callback "
                    + " trace id = " + traceId + "camped list = " + Arrays.toString(camped)
                    + "sai per group list = " + Arrays.toString(oos) + "available list = " + Arrays.toString(available));
        }

        @Override
        public void signalStrengthResponse(int traceId, int status, int[] mbfsn_AreaId, float[] snr,
                                           float[] excess_snr, int[] saiPerMbfsnArea, byte[] activeTmgiList) throws RemoteException {
            Log.d(TAG, "signalStrengthResponse recd in callback "
                    + " trace id = " + traceId + " status = " + status + " mbfsnAreaId = "
                    + Arrays.toString(mbfsn_AreaId) + " snr = " + Arrays.toString(snr)
                    + " excessSNR = " + Arrays.toString(excess_snr) + " numberOfTmgiperMBSFN = "
                    + Arrays.toString(saiPerMbfsnArea) + " activeTmgiList = " + Arrays.toString(activeTmgiList));
        }

        @Override
        public void timeResponse(int traceId, int status, long milliseconds, boolean day_light,
                                 boolean leap_sec, int time_zone, long julian) throws RemoteException {
            Log.d(TAG, "timeResponse recd in callback "
                    + " trace id = " + traceId + "status = " + status + "time milli seconds = " + milliseconds
                    + "additional info = " + day_light + "day light saving = " + leap_sec
                    + "leap seconds = " + time_zone + "local time offset = " + julian);
        }

    };
}
