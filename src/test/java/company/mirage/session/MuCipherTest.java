/*
 * Checks MuCipher against fixed expected bytes, all from one instance, because the C3/C4 counter
 * carries over between calls. C1 and C2 packets only get XOR32 and keep their length, while C3 and
 * C4 grow to 11 bytes per 8-byte block.
 */
package company.mirage.session;

import static company.mirage.session.SessionTransportTest.hex;
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class MuCipherTest {
    @Test public void knownAnswersInOrderFromOneSession() {
        MuCipher cipher = new MuCipher();
        assertArrayEquals(hex("C1050EF1EB"), cipher.encrypt(hex("C1050E0102")));
        assertArrayEquals(hex("C20007F3EBC90E"), cipher.encrypt(hex("C20007F3000102")));
        // The C1 and C2 calls above leave the counter at zero, so this ping uses counter 0 and the
        // next identical ping uses 1, giving different output.
        assertArrayEquals(hex("C318943C3D27C179026984D2E75346717F220207047C5A64"), cipher.encrypt(SessionTransport.ping(0x01020304)));
        assertArrayEquals(hex("C318CCC6236C197093E121D3E65346717F220207047C5A64"), cipher.encrypt(SessionTransport.ping(0x01020304)));
        // This C4 packet gets counter 2, so reordering these asserts breaks it.
        assertArrayEquals(hex("C4000EFD321E5953C661B0C47C49"), cipher.encrypt(hex("C4000A01020304050607")));
    }
}
