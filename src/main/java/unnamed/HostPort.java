package unnamed;

public final class HostPort implements Endpoint {
   public final String host;
   public final int port;

   public HostPort(String host, int port) {
      this.host = host;
      this.port = port;
   }

   public HostPort(String uri) {
      final int hp_separator_index;
      // Host and port split at the first colon; no colon, or a non-numeric port, throws.
      if((hp_separator_index = uri.indexOf(':')) != -1) {
         host = uri.substring(0, hp_separator_index);
         String ps = uri.substring(hp_separator_index + 1);
         try { port = Integer.parseInt(ps); }
         catch(NumberFormatException _ex) {
            throw Canvas2.error(959792438, ps);
         } }
      else throw Canvas2.error(942688824, uri);
   }

   public final HostPort getAddress() {
      return this;
   }

   public final String toString() {
      StringBuffer sb;
      (sb = new StringBuffer()).append(host).append(':').append(port);
      return sb.toString();
   }
}
