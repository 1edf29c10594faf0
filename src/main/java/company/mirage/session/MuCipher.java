package company.mirage.session;

// MU client-to-server packet encryption: XOR32 on every packet, then SimpleModulus on C3 and C4
// with a per-session counter. The keys are the client's defaults, as the servers expect them.
final class MuCipher {
    private static final int[] XOR32 = {0xAB, 0x11, 0xCD, 0xFE, 0x18, 0x23, 0xC5, 0xA3, 0xCA, 0x33, 0xC1, 0xCC, 0x66, 0x67, 0x21, 0xF3,
        0x32, 0x12, 0x15, 0x35, 0x29, 0xFF, 0xFE, 0x1D, 0x44, 0xEF, 0xCD, 0x41, 0x26, 0x3C, 0x4E, 0x4D};
    private static final long[] MOD = {128079, 164742, 70235, 106898}, KEY = {23489, 11911, 19816, 13647}, XOR = {48413, 46165, 15171, 37433};
    private int counter;

    byte[] encrypt(byte[] packet) {
        int type = packet[0] & 0xFF, headerSize = type == 0xC2 || type == 0xC4 ? 3 : 2;
        // A copy is encrypted, so the caller's array stays plain. The header and the packet code stay as they are.
        byte[] p = packet.clone();
        for (int i = headerSize + 1; i < p.length; i++) p[i] ^= p[i - 1] ^ XOR32[i % 32];
        if (type != 0xC3 && type != 0xC4) return p;
        // SimpleModulus: a counter byte and the body, in blocks of 8 that each become 11 bytes
        byte[] data = new byte[1 + p.length - headerSize];
        data[0] = (byte)counter++; System.arraycopy(p, headerSize, data, 1, p.length - headerSize);
        int blocks = (data.length + 7) / 8, size = headerSize + 11 * blocks;
        byte[] result = new byte[size];
        result[0] = (byte)type; result[headerSize - 1] = (byte)size; if (headerSize == 3) result[1] = (byte)(size >> 8);
        for (int b = 0; b < blocks; b++) encryptBlock(data, b * 8, Math.min(8, data.length - b * 8), result, headerSize + b * 11);
        return result;
    }

    private static void encryptBlock(byte[] data, int from, int n, byte[] result, int to) {
        long[] r = new long[4];
        for (int j = 0; j < 4; j++) {
            // Words are little-endian; bytes past the n real ones are zero.
            long word = (2 * j < n ? data[from + 2 * j] & 0xFF : 0) | (2 * j + 1 < n ? (data[from + 2 * j + 1] & 0xFF) << 8 : 0);
            r[j] = ((XOR[j] ^ word ^ (j == 0 ? 0 : r[j - 1] & 0xFFFF)) * KEY[j]) % MOD[j];
        }
        for (int j = 0; j < 3; j++) r[j] ^= XOR[j] ^ (r[j + 1] & 0xFFFF);
        // Each result takes 18 bits, most significant first: its low byte, its second byte, then bits 17 and 16.
        for (int j = 0, bit = 0; j < 4; j++) {
            long bits = (r[j] & 0xFF) << 10 | ((r[j] >> 8) & 0xFF) << 2 | (r[j] >> 16) & 3;
            for (int k = 17; k >= 0; k--, bit++) if ((bits >> k & 1) != 0) result[to + bit / 8] |= 0x80 >> (bit % 8);
        }
        int checksum = 0xF8;
        for (int i = 0; i < n; i++) checksum ^= data[from + i] & 0xFF;
        result[to + 9] = (byte)(n ^ 0x3D ^ checksum); result[to + 10] = (byte)checksum;
    }
}
