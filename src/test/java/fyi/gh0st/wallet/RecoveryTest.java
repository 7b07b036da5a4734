/*
 * Checks that recovery words round-trip with their checksum, including 36 legacy words, and that a
 * backup file with another schema is refused.
 */
package fyi.gh0st.wallet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Recovery words and the encrypted backup file. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {
    @Test
    public void wordsEncodeAndDecodeWithTheirChecksum() throws Exception {
        // 32 bytes give 256 bits plus an 8-bit checksum, 264 bits or 24 words of 11 bits, so the
        // checksum sits in the last word.
        String zero = "abandon ".repeat(23) + "art";
        assertEquals(zero, RecoveryWords.encodeGroup(new byte[32]));
        // Decoding ignores case and surrounding whitespace.
        assertArrayEquals(new byte[32], RecoveryWords.decode(" " + zero.toUpperCase() + "\n"));
        byte[] key = RecoveryWords.fromSeeds(new byte[48]);
        assertArrayEquals(Arrays.copyOf(key, 48), RecoveryWords.decode(RecoveryWords.legacyWords(key)));
        // Twenty-four identical words fail on the checksum, with the message the user sees.
        IllegalArgumentException bad = assertThrows(IllegalArgumentException.class,
                () -> RecoveryWords.decode("abandon ".repeat(24)));
        assertEquals("The words do not match their checksum. Check the spelling and order.", bad.getMessage());
    }

    @Test
    public void backupFileOfAnotherSchemaIsRefused() throws Exception {
        JSONObject file = new JSONObject(VaultTest.backupFile(new byte[64]));
        assertThrows(IllegalArgumentException.class,
                () -> BackupEnvelope.parse(file.put("schema", "other").toString()));
    }
}
