/*
 * Mutable holder for one dispatcher's settings: whether it carries RTCP, its orchestrator receive
 * port, the local and loopback destination ports, the 16-byte key and iv, and an optional
 * multicast group.
 */
package de.oblenia.orchestratorvideoviewer.jni;

public class DecryptInfo {
    public boolean isRtcp;

    public int orchestratorPort;
    public int decryptLocalPort;
    public int decryptDestinationPort;

    public int orchestratorAudioPort;
    public int decryptLocalAudioPort;
    public int decrptDestinationAudioPort;

    /**
     * Both default to 16 zero bytes, which stay in place when no key is decoded.
     */
    public byte[] key = new byte[16];
    public byte[] iv = new byte[16];
    /**
     * Null when the connection was built without a multicast address.
     */
    public String multicastGroup;

    @Override
    public String toString() {
        // key material is not printed
        return "DecryptInfo{" +
                "isRtcp=" + isRtcp +
                ", orchestratorPort=" + orchestratorPort +
                ", decryptLocalPort=" + decryptLocalPort +
                ", decryptDestinationPort=" + decryptDestinationPort +
                ", orchestratorAudioPort=" + orchestratorAudioPort +
                ", decryptLocalAudioPort=" + decryptLocalAudioPort +
                ", decrptDestinationAudioPort=" + decrptDestinationAudioPort +
                ", key=[hidden]" +
                ", iv=[hidden]" +
                ", multicastGroup='" + multicastGroup + '\'' +
                '}';
    }
}
