// Billing stand-in: a small Java SE test server, NOT part of the MIDlet. It answers the client's
// ConnectionManager.verify requests (application property Billing-URL, e.g. socket://127.0.0.1:PORT)
// and says "UNPAID" to every request unless the test that owns it calls setPaid(true).
package stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Protocol, one request per connection (java.io.DataInput/DataOutput UTF strings):
 * client sends "VERIFY", product, reference; the stand-in answers "PAID" or "UNPAID".
 * Any other command is answered with "ERROR". Listens on the loopback address only.
 */
public final class BillingStandIn implements Closeable {

    private final ServerSocket server;
    private final Thread acceptor;
    private final List<String[]> requests = Collections.synchronizedList(new ArrayList<String[]>());
    private volatile boolean paid;

    /** Starts listening on 127.0.0.1; port 0 picks a free port (see getPort). Answers unpaid. */
    public BillingStandIn(int port) throws IOException {
        server = new ServerSocket(port, 16, InetAddress.getLoopbackAddress());
        acceptor = new Thread(this::acceptLoop, "billing-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The value for the client's Billing-URL application property. */
    public String getUrl() {
        return "socket://127.0.0.1:" + getPort();
    }

    /** Only a test's own call turns the answer to "PAID". */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public boolean isPaid() {
        return paid;
    }

    /** Every VERIFY request received so far, as {product, reference}. */
    public List<String[]> getRequests() {
        synchronized (requests) {
            return new ArrayList<String[]>(requests);
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(10000);
                serve(socket);
            } catch (IOException e) {
                if (server.isClosed()) {
                    return;
                }
                // A broken request only ends that connection.
            }
        }
    }

    private void serve(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        String command = in.readUTF();
        if ("VERIFY".equals(command)) {
            String product = in.readUTF();
            String reference = in.readUTF();
            requests.add(new String[] {product, reference});
            out.writeUTF(paid ? "PAID" : "UNPAID");
        } else {
            out.writeUTF("ERROR");
        }
        out.flush();
    }

    /** Stand-alone run for manual play: {@code java stubs.BillingStandIn [port]}; always unpaid. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        BillingStandIn stub = new BillingStandIn(port);
        System.out.println("billing stand-in (unpaid) at " + stub.getUrl());
        stub.acceptor.join();
    }
}
