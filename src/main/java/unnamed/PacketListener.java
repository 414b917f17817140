package unnamed;

/**
 * Receives a MessageBuffer payload.
 */
public interface PacketListener {

   void onPacket(MessageBuffer payload);

}
