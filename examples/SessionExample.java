// Example client: opens a session, sends the packets given in hex, turns on the keep-alive and
// prints what the server sends back for about two seconds.
import company.mirage.session.SessionTransport;
import java.util.HexFormat;

public class SessionExample {
    static final String[] STATES = {"OFFLINE", "CONNECTING", "CONNECTED", "DISCONNECTED", "ERROR"};

    public static void main(String[] args) throws Exception {
        HexFormat hex = HexFormat.of();
        SessionTransport session = new SessionTransport(args[0], Integer.parseInt(args[1]), 3000, 0);
        // The connect timeout is 3 s, so this wait ends by itself
        for (int i = 0; i < 400 && session.state() == SessionTransport.CONNECTING; i++) Thread.sleep(10);
        System.out.println("state " + STATES[session.state()] + " " + session.error());
        for (int i = 2; i < args.length; i++) System.out.println("send '" + args[i] + "' " + session.send(hex.parseHex(args[i])));
        session.authenticate(true);
        for (long end = System.nanoTime() + 2_000_000_000L; System.nanoTime() < end && session.state() == SessionTransport.CONNECTED; Thread.sleep(10))
            for (byte[] packet; (packet = session.receive()).length > 0; ) System.out.println("received " + hex.formatHex(packet) + " at " + session.receivedAt());
        System.out.println("state " + STATES[session.state()] + " " + session.error());
        session.close();
        System.out.println("state " + STATES[session.state()]);
    }
}
