// Stand-in for the MU game server, not part of the library: it accepts one client on 127.0.0.1,
// writes the packets given in hex, then prints each frame the client sends, still encrypted.
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HexFormat;

public class MuServerStub {
    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress()); Socket client = server.accept()) {
            OutputStream output = client.getOutputStream();
            for (int i = 1; i < args.length; i++) output.write(HexFormat.of().parseHex(args[i]));
            output.flush();
            DataInputStream input = new DataInputStream(client.getInputStream());
            // Framed as SessionTransport frames: C2 and C4 carry a two-byte big-endian size, C1 and C3 one byte
            for (int type; (type = input.read()) >= 0; ) {
                int headerSize = type == 0xC2 || type == 0xC4 ? 3 : 2;
                int size = headerSize == 3 ? input.readUnsignedShort() : input.readUnsignedByte();
                byte[] frame = new byte[size];
                frame[0] = (byte)type; frame[1] = (byte)(headerSize == 3 ? size >> 8 : size); if (headerSize == 3) frame[2] = (byte)size;
                input.readFully(frame, headerSize, size - headerSize);
                System.out.println("frame " + HexFormat.of().formatHex(frame));
            }
        }
    }
}
