/* Stand-in for the NDK runtimes (crystax, gnustl_shared) that PacketDispatcherWrapper loads before
 * packetdispatcher: on this host the C library serves them, so each is an empty shared library. */
void stub_runtime_placeholder(void) {}
