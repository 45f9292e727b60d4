/*
 * Declares the calls every stream connection implements, from request to cleanup.
 */
package de.oblenia.orchestratorvideoviewer.connection;

public interface OrchestratorConnection {
  public void requestStream(boolean isHD);
  public void disconnect();
  public void updateFromDataStream(String data);
  public void cleanupNativeDispatchers();
}
