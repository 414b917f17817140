package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The client's link to the outside: the resource context, game-server sockets, the stored
 * client settings and the billing service a purchase is verified with.
 * <p>
 * Application properties (from the .jad or the manifest):
 * <ul>
 * <li>{@code Billing-URL}: Generic Connection Framework address of the billing service, e.g.
 * {@code socket://127.0.0.1:5101}. Without it no purchase is ever verified.</li>
 * <li>{@code Client-Option}: "true" or "1" turns the option reported with command 3029 on.</li>
 * </ul>
 * Billing protocol (one request per connection, DataOutputStream/DataInputStream UTF strings):
 * the client sends "VERIFY", the first and the second string of the purchase request; the service
 * answers "PAID" or anything else (unpaid).
 */
public final class ConnectionManager {

   /** Application property naming the billing service address. */
   public static final String BILLING_URL = "Billing-URL";
   /** Application property of the 3029 option. */
   public static final String CLIENT_OPTION = "Client-Option";

   private static final String SETTINGS_STORE = "settings";

   private final Canvas2 context;
   private final MIDlet midlet;
   private int flags;
   private boolean flagsLoaded;

   /**
    * @param context the resource context (returned by getContext)
    * @param midlet the application, read for its properties
    */
   public ConnectionManager(Canvas2 context, MIDlet midlet) {
      this.context = context;
      this.midlet = midlet;
   }

   public Canvas2 getContext() {
      return this.context;
   }

   /**
    * Opens the socket to the game server; the caller wraps it in a client channel.
    */
   public MessageBuffer open(Endpoint endpoint) throws IOException {
      return new MessageBuffer(endpoint.getAddress());
   }

   public boolean isOptionSet() {
      return isTrue(this.property(CLIENT_OPTION));
   }

   /**
    * The local activation code. This client is issued none, so the activation entry does nothing
    * and no typed code passes the check.
    */
   public String getActivationCode() {
      return null;
   }

   /**
    * Asks the billing service whether the purchase named by the two strings is paid. Blocks; run
    * it off the event thread. A missing service address answers false; a failing service throws.
    */
   public boolean verify(String product, String reference) throws IOException {
      String url = this.property(BILLING_URL);
      if (url == null || url.length() == 0) {
         return false;
      }

      // The third argument asks for timeout exceptions, so a silent service ends in an IOException
      // instead of blocking forever.
      StreamConnection connection = (StreamConnection)Connector.open(url, Connector.READ_WRITE, true);
      DataOutputStream out = null;
      DataInputStream in = null;

      try {
         out = connection.openDataOutputStream();
         out.writeUTF("VERIFY");
         out.writeUTF(product);
         out.writeUTF(reference);
         out.flush();
         in = connection.openDataInputStream();
         return "PAID".equals(in.readUTF());
      } finally {
         // Close failures on either stream are swallowed so that the connection itself is always
         // closed.
         if (in != null) {
            try {
               in.close();
            } catch (IOException ignored) {
            }
         }

         if (out != null) {
            try {
               out.close();
            } catch (IOException ignored) {
            }
         }

         connection.close();
      }
   }

   /**
    * Stored client flag number index (0..31).
    */
   public synchronized boolean isFlagSet(byte index) {
      this.loadFlags();
      // Java masks the shift count to five bits, so an index outside 0..31 reads another flag.
      return (this.flags & 1 << index) != 0;
   }

   /**
    * Sets (value != 0) or clears stored client flag number index and saves the flags.
    */
   public synchronized void setFlag(byte index, int value) {
      // Loading first means the save below writes every other stored flag back unchanged.
      this.loadFlags();
      if (value != 0) {
         this.flags |= 1 << index;
      } else {
         this.flags &= ~(1 << index);
      }

      // High byte first, the order loadFlags reads. For example, flags 0x00000105 give {0, 0, 1,
      // 5}.
      byte[] record = new byte[]{(byte)(this.flags >> 24), (byte)(this.flags >> 16), (byte)(this.flags >> 8), (byte)this.flags};
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore(SETTINGS_STORE, true);
         // The store only ever holds record 1. The first save adds it, and later saves overwrite
         // it.
         if (store.getNumRecords() == 0) {
            store.addRecord(record, 0, 4);
         } else {
            store.setRecord(1, record, 0, 4);
         }
      } catch (Exception failure) {
         // A failed save is only logged, so the new value stays in memory for this session.
         Canvas2.log((byte)1, 1397052499, failure);
      } finally {
         closeStore(store);
      }
   }

   private void loadFlags() {
      if (!this.flagsLoaded) {
         // Set before reading, so a missing or unreadable store is not retried and every flag
         // stays clear.
         this.flagsLoaded = true;
         RecordStore store = null;

         try {
            store = RecordStore.openRecordStore(SETTINGS_STORE, false);
            byte[] record = store.getRecord(1);
            this.flags = (record[0] & 255) << 24 | (record[1] & 255) << 16 | (record[2] & 255) << 8 | record[3] & 255;
         } catch (Exception missing) {
            // No stored settings yet: every flag is clear.
         } finally {
            closeStore(store);
         }
      }
   }

   private static void closeStore(RecordStore store) {
      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception ignored) {
         }
      }
   }

   private String property(String key) {
      // With no MIDlet, every property reads as unset.
      return this.midlet == null ? null : this.midlet.getAppProperty(key);
   }

   private static boolean isTrue(String value) {
      // Accepts "1" or "true" in any case, with surrounding spaces ignored. Null or anything else
      // is false.
      return value != null && ("1".equals(value.trim()) || "true".equals(value.trim().toLowerCase()));
   }
}
