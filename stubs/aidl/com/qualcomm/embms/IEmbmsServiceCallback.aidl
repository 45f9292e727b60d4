// Stand-in: the eMBMS device service's callback interface, written from what EmbmsClient implements.
package com.qualcomm.embms;

interface IEmbmsServiceCallback {
    void enableResponse(int traceId, int state, String ifName, int saiNumber);
    void disableResponse(int traceId, int state);
    void activateTMGIResponse(int traceId, int status, in byte[] tmgi);
    void deactivateTMGIResponse(int traceId, int status, in byte[] tmgi);
    void actDeactTMGIResponse(int traceId, int statusAct, in byte[] actTmgi, int statusDeact, in byte[] deactTmgi);
    void availableTMGIListNotification(int traceId, in byte[] tmgiList);
    void activeTMGIListNotification(int traceId, in byte[] tmgiList);
    void broadcastCoverageNotification(int traceId, int coverageState);
    void oosNotification(int traceId, int reason, in byte[] oosTmgiList);
    void radioStateNotification(int traceId, int state);
    void saiNotification(int traceId, in int[] camped, in int[] oos, in int[] available);
    void cellGlobalIdNotification(int traceId, String mcc, String mnc, String cellId);
    void activeLogPacketIDsResponse(int traceId, in int[] activeLogPacketIdList);
    void signalStrengthResponse(int traceId, int status, in int[] mbsfnAreaId, in float[] snr, in float[] excessSnr, in int[] saiPerMbsfnArea, in byte[] activeTmgiList);
    void timeResponse(int traceId, int status, long milliseconds, boolean dayLight, boolean leapSec, int timeZone, long julian);
}
