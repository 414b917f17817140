package unnamed;

/**
 * Address of a game server that ConnectionManager.open connects to. HostPort is the plain
 * implementation; the login code may hand over anything that carries one.
 */
public interface Endpoint {

   /**
    * The host and port the socket is opened to.
    */
   HostPort getAddress();
}
