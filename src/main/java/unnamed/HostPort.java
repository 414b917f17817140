/*
 * Holds a host and port, parsed from text split at its first colon; a missing colon or non-numeric
 * port text throws what Canvas2.error returns for the offending text.
 */
package unnamed;

public final class HostPort implements Endpoint {
   public final String host;
   public final int port;

   public HostPort(String host, int port) {
      this.host = host;
      this.port = port;
   }

   public HostPort(String uri) {
      final int colon;
      // Only the first colon splits, so "a:b:1" leaves port text "b:1", which fails.
      if((colon = uri.indexOf(':')) != -1) {
         host = uri.substring(0, colon);
         String portText = uri.substring(colon + 1);
         try { port = Integer.parseInt(portText); }
         catch(NumberFormatException _ex) {
            throw Canvas2.error(959792438, portText);
         } }
      else throw Canvas2.error(942688824, uri);
   }

   public final HostPort getAddress() {
      return this;
   }

   public final String toString() {
      return new StringBuffer().append(host).append(':').append(port).toString();
   }
}
