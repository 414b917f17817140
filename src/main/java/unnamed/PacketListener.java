package unnamed;

/**
 * Work a Worker runs once on its own thread, given the Worker's config message.
 */
public interface PacketListener {

   void onPacket(MessageBuffer config);

}
