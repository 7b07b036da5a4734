/*
 * Feeds ScanPayload.parse one sample of each kind of scanned text and checks the kind it reports,
 * plus the parsed fields of a token transfer. Text for another chain or scheme must throw.
 */
package fyi.gh0st.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/** Scanned text sorted by kind. */
public class ScanPayloadTest {
    static final String ADDRESS = "0x5aAeb6053F3E94C9b9A09f33669435E7Ef1BeAed";
    static final String TOKEN = "0x5fc5360d0400a0fd4f2af552add042d716f1d168";

    @Test
    public void eachKindIsRecognisedAndForeignChainsRefused() {
        assertEquals(ScanPayload.ADDRESS, ScanPayload.parse(ADDRESS).kind);
        // An EIP-681 transfer on chain 4663 yields the token contract and the uint256 amount as
        // written.
        ScanPayload transfer = ScanPayload.parse("ethereum:" + TOKEN + "@4663/transfer?address=" + ADDRESS
                + "&uint256=1000000");
        assertEquals(ScanPayload.TOKEN, transfer.kind);
        assertEquals(TOKEN, transfer.token);
        assertEquals("1000000", transfer.amount);
        // A plain ether request with a value in exponent form is still classed TOKEN.
        assertEquals(ScanPayload.TOKEN, ScanPayload.parse("ethereum:" + ADDRESS + "@4663?value=1e18").kind);
        assertEquals(ScanPayload.SWAP, ScanPayload.parse("gh0st-swap:1:4663:"
                + "0x0000000000000000000000000000000000000000:" + TOKEN + ":0.01:50:-").kind);
        assertEquals(ScanPayload.WC, ScanPayload.parse("wc:" + "a".repeat(64)
                + "@2?relay-protocol=irn&symKey=" + "b".repeat(64)).kind);
        assertEquals(ScanPayload.WEB, ScanPayload.parse("https://app.uniswap.org").kind);
        // An ethereum: link for chain 1 is refused, and so is a bitcoin: link.
        assertThrows(IllegalArgumentException.class, () -> ScanPayload.parse("ethereum:" + ADDRESS + "@1"));
        assertThrows(IllegalArgumentException.class, () -> ScanPayload.parse("bitcoin:1BoatSLRHtKNngkdXEeobR76b53LETtpyT"));
    }
}
