package unnamed;

/**
 * Receives one message at a time.
 */
public interface MessageHandler2 {

   void onMessage(MessageBuffer message);

}
