/*
 * These tests run SessionTransport against a loopback ServerSocket the test owns. connect() starts
 * a session, accepts its socket as the peer and waits for CONNECTED. Each test then writes raw
 * bytes through the peer or reads what the session sent. await polls a condition until a deadline,
 * and next and read build on it and on blocking peer reads.
 */
package company.mirage.session;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HexFormat;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;

public class SessionTransportTest {
    private final ServerSocket server;
    private SessionTransport session;
    private Socket peer;

    /**
     * Port 0 picks a free port, and the 5 s accept timeout makes a session that never connects
     * fail the test instead of hanging it.
     */
    public SessionTransportTest() throws Exception { server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()); server.setSoTimeout(5000); }
    @After public void tearDown() throws Exception { if (session != null) session.close(); server.close(); if (peer != null) peer.close(); }

    // Opens a session against the test's server and waits until both ends are connected
    private void connect(long pingInterval) throws Exception {
        session = new SessionTransport("127.0.0.1", server.getLocalPort(), 3000, 1000, pingInterval);
        peer = server.accept(); peer.setSoTimeout(5000);
        await(() -> session.state() == SessionTransport.CONNECTED);
    }

    @Test public void receivesFramedPacketsWhole() throws Exception {
        connect(60_000);
        OutputStream output = peer.getOutputStream();
        // The first frame is split across two writes with a pause, and the second write also
        // carries a whole C2 frame, so receive must reassemble and split frames whatever the TCP
        // chunks.
        output.write(hex("C1050E")); output.flush(); Thread.sleep(50);
        output.write(hex("0102C20005F301")); output.flush();
        assertArrayEquals(hex("C1050E0102"), next());
        assertArrayEquals(hex("C20005F301"), next());
        assertEquals(0, session.receive().length);
        assertTrue(session.receivedAt() >= 1000);
    }

    @Test public void sendsEncryptedAndRefusesWhatCannotBeQueued() throws Exception {
        connect(60_000);
        assertTrue(session.send(hex("C1050E0102")));
        // These are the same bytes as MuCipherTest's first known answer, so the wire carries the
        // encrypted copy.
        assertArrayEquals(hex("C1050EF1EB"), read(5));
        assertFalse(session.send(new byte[0]));
        assertFalse(session.send(new byte[8 * 1024 + 1]));
        session.close();
        assertFalse(session.send(hex("C1050E0102")));
    }

    @Test public void pingsAtOnceWhenAuthenticatedThenEveryInterval() throws Exception {
        connect(300);
        session.authenticate(true);
        // A C3 ping is 24 bytes, as in MuCipherTest.
        byte[] first = read(24);
        long start = System.nanoTime();
        byte[] second = read(24);
        // The 250 ms bound leaves slack below the 300 ms interval passed to connect.
        assertTrue(System.nanoTime() - start >= 250_000_000L);
        for (byte[] ping : new byte[][] {first, second}) { assertEquals((byte)0xC3, ping[0]); assertEquals(24, ping[1]); }
    }

    @Test public void endsOnServerCloseBadHeaderRefusalAndClose() throws Exception {
        connect(60_000);
        peer.close();
        await(() -> session.state() == SessionTransport.DISCONNECTED);
        assertEquals("Se cerró la conexión con el servidor.", session.error());

        connect(60_000);
        // 0x42 is none of the C1 to C4 header bytes.
        peer.getOutputStream().write(0x42);
        await(() -> session.state() == SessionTransport.ERROR);
        assertEquals("Invalid MU packet header", session.error());

        connect(60_000);
        session.close();
        assertEquals(SessionTransport.OFFLINE, session.state());
        // -1 shows that close shut the socket, so the peer reads end of stream.
        assertEquals(-1, peer.getInputStream().read());

        // With the server closed, the connection attempt is refused and the session ends in ERROR.
        int port = server.getLocalPort(); server.close();
        session = new SessionTransport("127.0.0.1", port, 3000, 0);
        await(() -> session.state() == SessionTransport.ERROR);
    }

    /**
     * The one-element array lets the lambda keep the last non-empty result of receive.
     */
    private byte[] next() throws Exception { byte[][] packet = new byte[1][]; await(() -> (packet[0] = session.receive()).length > 0); return packet[0]; }
    private byte[] read(int size) throws Exception { byte[] data = new byte[size]; new DataInputStream(peer.getInputStream()).readFully(data); return data; }
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 5_000_000_000L;
        // Once five seconds pass without the condition holding, the assertion fails with "timed
        // out".
        while (!condition.getAsBoolean()) { assertTrue("timed out", System.nanoTime() < deadline); Thread.sleep(5); }
    }
    static byte[] hex(String text) { return HexFormat.of().parseHex(text); }
}
