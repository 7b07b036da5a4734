/*
 * Checks the codec against fixed chain values, then round-trips smart-account deployment code.
 * Deployment code built for a key is decoded into its fields and rebuilt from the decoded version.
 */
package fyi.gh0st.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.math.BigInteger;

import org.junit.Test;

/** ABI words, CREATE addresses and the smart-account code layout. */
public class ChainCodecTest {
    @Test
    public void knownEthereumValues() {
        assertEquals("0xa9059cbb", ChainCodec.selector("transfer(address,uint256)"));
        assertEquals("0xcd234a471b72ba2f1ccf0a70fcaba648a5eecd8d",
                ChainCodec.createAddress("0x6ac7ea33f8831ea9dcc53393aaa88b25a785dbf0", BigInteger.ZERO));
        assertEquals("0x343c43a37d37dff08ae8c4a11544c718abb4fcf8",
                ChainCodec.createAddress("0x6ac7ea33f8831ea9dcc53393aaa88b25a785dbf0", BigInteger.ONE));
        // The return data is an ABI string: an offset word, a length word, then four bytes padded
        // to a full word with the rest of ZERO_WORD after its first eight hex digits.
        assertEquals("USDG", ChainCodec.symbol("0x" + WebsiteRoute.word(32) + WebsiteRoute.word(4)
                + "55534447" + ChainCodec.ZERO_WORD.substring(8)));
        // Two to the 256th needs 257 bits, one more than a word holds, so encoding it must fail.
        assertThrows(IllegalArgumentException.class, () -> ChainCodec.uintWord(BigInteger.ONE.shiftLeft(256)));
    }

    @Test
    public void deployedCodeDecodesToItsKeys() {
        String key = "0x" + "ab".repeat(32);
        String creation = ChainCodec.deployment(0, key);
        // Dropping the first 24 hex digits, twelve bytes, leaves the part that becomes account
        // code, which decodeWallet reads.
        ChainCodec.Keys keys = ChainCodec.decodeWallet("0x" + creation.substring(24));
        assertEquals(5, keys.version);
        assertEquals(key, keys.primary);
        assertEquals("0x891b273174f1f29653841ff209111227cc3b7d72", keys.verifier);
        assertEquals("0x" + ChainCodec.ZERO_WORD, keys.second);
        // Index 0 and the decoded version 5 must give identical creation code.
        assertEquals(creation, ChainCodec.deployment(keys.version, key));
        assertThrows(IllegalArgumentException.class, () -> ChainCodec.decodeWallet("0x6080604052"));
    }
}
