/*
 * Keeps one TCP session to a server that speaks C1–C4 framed packets. The constructor starts a
 * daemon reader thread that connects and then starts a writer thread. The reader splits the byte
 * stream into whole packets and puts them on a bounded inbound queue; the writer drains a bounded
 * outbound queue through MuCipher and adds pings once authenticated. Both queues, their byte
 * counters and every state change are guarded by `lock`, whose notifyAll wakes the waiting writer.
 * Callers use send and receive from their own thread, and finish ends the session by clearing both
 * queues and closing the socket.
 */
package company.mirage.session;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.concurrent.TimeUnit;

public final class SessionTransport {
    /**
     * The session begins in CONNECTING; finish moves it to DISCONNECTED, ERROR or OFFLINE.
     */
    public static final int OFFLINE = 0, CONNECTING = 1, CONNECTED = 2, DISCONNECTED = 3, ERROR = 4;
    /**
     * MAX_OUT limits unsent bytes, and send refuses packets beyond it; passing MAX_IN in unread
     * bytes ends the session with ERROR.
     */
    private static final int MAX_OUT = 8 * 1024, MAX_IN = 8 * 1024 * 1024;
    private final Object lock = new Object();
    private final ArrayDeque<byte[]> out = new ArrayDeque<>();
    private final ArrayDeque<byte[]> in = new ArrayDeque<>();
    private final MuCipher cipher = new MuCipher();
    private final long tickOrigin;
    private final long pingInterval;
    private int outBytes, inBytes;
    private volatile Socket socket;
    private volatile int state = CONNECTING;
    private volatile boolean authenticated;
    private volatile String error = "";
    private long nextPing;
    private volatile long receivedAt;

    SessionTransport(String host, int port, int connectTimeout, long ticks, long pingInterval) {
        // The origin is moved back so ticks() continues from the caller's count: with ticks=5000,
        // ticks() reads about 5000 right away.
        tickOrigin = System.nanoTime() - TimeUnit.MILLISECONDS.toNanos(ticks); this.pingInterval = pingInterval;
        Thread thread = new Thread(() -> connect(host, port, connectTimeout), "Mirage TCP reader");
        thread.setDaemon(true); thread.start();
    }
    public SessionTransport(String host, int port, int connectTimeout, long ticks) { this(host, port, connectTimeout, ticks, 10_000L); }
    private long ticks() { return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - tickOrigin); }

    private void connect(String host, int port, int connectTimeout) {
        Socket candidate = new Socket();
        // The socket is stored before connect blocks, so a close during connecting can close it
        // and abort the attempt.
        synchronized (lock) { if (state != CONNECTING) { closeSocket(candidate); return; } socket = candidate; }
        try {
            candidate.connect(new InetSocketAddress(host, port), connectTimeout);
            candidate.setTcpNoDelay(true);
            candidate.setKeepAlive(true);
            // If close ran during connecting, the state is no longer CONNECTING; returning lets
            // the finally block close the socket.
            synchronized (lock) { if (state != CONNECTING) return; state = CONNECTED; lock.notifyAll(); }
            Thread writer = new Thread(() -> writeLoop(candidate), "Mirage TCP writer");
            writer.setDaemon(true); writer.start();
            InputStream rawInput = candidate.getInputStream();
            while (state == CONNECTED) {
                int headerCode = rawInput.read();
                if (headerCode < 0) { finish(DISCONNECTED, "Se cerró la conexión con el servidor."); break; }
                if (headerCode < 0xC1 || headerCode > 0xC4) throw new IOException("Invalid MU packet header");
                // C2 and C4 packets carry a two-byte big-endian size, C1 and C3 a single byte
                int headerSize = headerCode == 0xC2 || headerCode == 0xC4 ? 3 : 2;
                int first = rawInput.read(), second = headerSize == 3 ? rawInput.read() : 0;
                if (first < 0 || second < 0) throw new EOFException("Incomplete MU header");
                // Size counts the header too: C2 0x01 0x00 gives 256, so 253 body bytes follow.
                int size = headerSize == 2 ? first : ((first << 8) | second);
                // Size must exceed the header length and stay at or below 4096.
                if (size <= headerSize || size > 4096) throw new IOException("Invalid MU packet size");
                byte[] packet = new byte[size];
                packet[0] = (byte)headerCode;
                packet[1] = (byte)first;
                if (headerSize == 3) packet[2] = (byte)second;
                // A stream that ends mid-body makes readFully throw EOFException, which ends the
                // session with ERROR.
                new DataInputStream(rawInput).readFully(packet, headerSize, size - headerSize);
                synchronized (lock) { if (state != CONNECTED) break;
                    // Throwing here releases the lock; the catch below then calls finish, which
                    // empties both queues.
                    if (inBytes + size > MAX_IN) throw new IOException("La sesión acumuló demasiados datos en segundo plano. Volvé a ingresar.");
                    in.add(packet); inBytes += size; receivedAt = ticks(); }
            }
        } catch (Exception exception) {
            finish(ERROR, exception.getMessage() == null ? "TCP error" : exception.getMessage());
        } finally { closeSocket(candidate); }
    }

    private void writeLoop(Socket candidate) {
        try { OutputStream output = candidate.getOutputStream();
            while (state == CONNECTED) { byte[] data;
                // Wait for queued data, or for the next ping once authenticated
                synchronized (lock) { while (state == CONNECTED && out.isEmpty() && (!authenticated || ticks() < nextPing))
                        lock.wait(authenticated ? Math.max(1L, nextPing - ticks()) : 10_000L);
                    if (state != CONNECTED) return;
                    // A due ping goes out before any queued data.
                    if (authenticated && ticks() >= nextPing) { data = ping(ticks()); nextPing = ticks() + pingInterval; }
                    else { data = out.remove(); outBytes -= data.length; }
                }
                // Encrypting and writing happen outside the lock, so a slow socket does not block
                // send or receive.
                output.write(cipher.encrypt(data)); output.flush(); }
        } catch (Exception exception) { finish(ERROR, "No se pudo mantener la conexión TCP."); }
    }

    // Builds a C3 keep-alive packet carrying the low 32 bits of the tick count, little-endian
    static byte[] ping(long ticks) {
        // The second byte, 12, is the packet size and matches the array length.
        byte[] data = {(byte)0xC3, 12, 14, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < 4; i++) data[4 + i] = (byte)(ticks >> (8 * i)); return data;
    }
    public boolean send(byte[] plain) { synchronized (lock) {
            // A full queue makes send return false rather than block: with 8000 bytes queued, a
            // 300-byte packet exceeds 8192.
            if (state != CONNECTED || plain.length == 0 || outBytes + plain.length > MAX_OUT) return false;
            // The packet is cloned, so the caller may reuse its array after send returns.
            out.add(plain.clone()); outBytes += plain.length; lock.notifyAll(); return true; } }
    /**
     * An empty array means that no packet is waiting.
     */
    public byte[] receive() { synchronized (lock) { byte[] packet = in.poll(); if (packet == null) return new byte[0]; inBytes -= packet.length; return packet; } }
    /**
     * Only a change to authenticated makes a ping due at once; calling it again while
     * authenticated keeps the schedule.
     */
    public void authenticate(boolean ok) { synchronized (lock) { if (ok && !authenticated) nextPing = ticks(); authenticated = ok; lock.notifyAll(); } }
    public boolean isAuthenticated() { return authenticated && state == CONNECTED; }
    /**
     * True only when the outbound queue is fully drained.
     */
    public boolean canSend() { synchronized (lock) { return state == CONNECTED && outBytes == 0; } }
    public int state() { return state; }
    public String error() { return error; }
    public long receivedAt() { return receivedAt; }
    public void close() { finish(OFFLINE, ""); }
    private void finish(int next, String message) {
        Socket finished;
        // OFFLINE is final; after DISCONNECTED or ERROR, only close can still change the state, to
        // OFFLINE.
        synchronized (lock) { if (state == OFFLINE || (next != OFFLINE && state != CONNECTED && state != CONNECTING)) return;
            state = next; error = message; authenticated = false; out.clear(); outBytes = 0; in.clear(); inBytes = 0;
            finished = socket; lock.notifyAll(); }
        closeSocket(finished);
    }
    private static void closeSocket(Socket value) { if (value != null) try { value.close(); } catch (IOException ignored) {} }
}
