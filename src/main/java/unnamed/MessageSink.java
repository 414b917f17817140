/*
 * Receives a message buffer through a single callback.
 */
package unnamed;

public interface MessageSink {

   void onMessage(MessageBuffer message);

}
