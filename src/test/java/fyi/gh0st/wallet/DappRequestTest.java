/*
 * Builds transaction and typed-data requests as a site would send them, and checks how the wallet
 * decodes or refuses them. Each request is first wrapped in a DappEnvelope for ACCOUNT, which
 * already rejects a pinned nonce or a different chain id. DappTransfer and DappAction then read
 * the token, recipient, spender and amounts from the 32-byte ABI words after the selector. The
 * permit helper builds one PermitSingle, also used by DappJobsTest. Its WebsitePermit digest is
 * pinned to a fixed value.
 */
package fyi.gh0st.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A site's transaction and Permit2 requests, as the wallet reads them. */
@RunWith(RobolectricTestRunner.class)
public class DappRequestTest {
    static final String ACCOUNT = "0x5aaeb6053f3e94c9b9a09f33669435e7ef1beaed";
    static final String TOKEN = "0x5fc5360d0400a0fd4f2af552add042d716f1d168";

    @Test
    public void transfersDecodeAndAPinnedNonceIsRefused() throws Exception {
        // The data is a selector followed by the recipient word and the amount word.
        JSONObject request = new JSONObject().put("from", ACCOUNT).put("to", TOKEN).put("chainId", "0x1237")
                .put("data", "0xa9059cbb" + ChainCodec.addrWord(PaymentTest.RECIPIENT)
                        + ChainCodec.uintWord(BigInteger.valueOf(1000)));
        DappTransfer token = DappTransfer.decode(new DappEnvelope(ACCOUNT, request));
        assertEquals(TOKEN, token.token);
        assertEquals(Payment.address(PaymentTest.RECIPIENT), token.recipient);
        // The amount comes back as a decimal string of raw units, with no token decimals applied.
        assertEquals("1000", token.amount);

        JSONObject send = new JSONObject().put("from", ACCOUNT).put("to", TOKEN).put("value", "0xde0b6b3a7640000");
        DappTransfer ether = DappTransfer.decode(new DappEnvelope(ACCOUNT, send));
        // A plain value send reports the zero address as its token and the hex value as a decimal
        // wei string.
        assertEquals("0x0000000000000000000000000000000000000000", ether.token);
        assertEquals("1000000000000000000", ether.amount);

        IllegalArgumentException nonce = assertThrows(IllegalArgumentException.class,
                () -> new DappEnvelope(ACCOUNT, send.put("nonce", "0x1")));
        assertTrue(nonce.getMessage().contains("nonce"));
        assertThrows(IllegalArgumentException.class,
                () -> new DappEnvelope(ACCOUNT, request.put("chainId", "0x1")));
    }

    @Test
    public void approvalsAndRouterSwapsDecodeAndUnlimitedOrMisdirectedOnesAreRefused() throws Exception {
        String spender = ChainCodec.addrWord(PaymentTest.RECIPIENT);
        JSONObject approve = new JSONObject().put("from", ACCOUNT).put("to", TOKEN)
                .put("data", "0x095ea7b3" + spender + ChainCodec.uintWord(BigInteger.valueOf(500)));
        DappAction approval = DappAction.decode(new DappEnvelope(ACCOUNT, approve));
        // An approval is read as a non-swap action: tokenIn is the called contract, and spender
        // and amount are its two words.
        assertFalse(approval.swap);
        assertEquals(TOKEN + Payment.address(PaymentTest.RECIPIENT) + "500", approval.tokenIn + approval.spender + approval.amount);
        // An approval for the maximum 256-bit value is unlimited and must be refused.
        approve.put("data", "0x095ea7b3" + spender + ChainCodec.uintWord(DappAction.MAX_UINT256));
        assertThrows(IllegalArgumentException.class, () -> DappAction.decode(new DappEnvelope(ACCOUNT, approve)));

        // The swap words are tokenIn, tokenOut and fee 500, then the recipient, then amountIn
        // 1000, minimum out 990 and a zero word.
        String words = ChainCodec.addrWord(TOKEN) + ChainCodec.addrWord(DexRouter.WETH) + ChainCodec.uintWord(BigInteger.valueOf(500));
        String amounts = ChainCodec.uintWord(BigInteger.valueOf(1000)) + ChainCodec.uintWord(BigInteger.valueOf(990)) + ChainCodec.ZERO_WORD;
        JSONObject call = new JSONObject().put("from", ACCOUNT).put("to", DexRouter.ROUTER)
                .put("data", "0x04e45aaf" + words + ChainCodec.addrWord(ACCOUNT) + amounts);
        DappAction swap = DappAction.decode(new DappEnvelope(ACCOUNT, call));
        assertTrue(swap.swap);
        assertEquals(DexRouter.WETH + DexRouter.ROUTER + 500 + "990", swap.tokenOut + swap.spender + swap.fee + swap.minOut);
        // The same swap paying out to an address other than ACCOUNT is refused.
        call.put("data", "0x04e45aaf" + words + spender + amounts);
        assertThrows(IllegalArgumentException.class, () -> DappAction.decode(new DappEnvelope(ACCOUNT, call)));
    }

    /** A Uniswap-style PermitSingle for ACCOUNT, spent by the current router. */
    static JSONObject permit() throws Exception {
        // Template for one EIP-712 field entry with a name and a type.
        String field = "{\"name\":\"%s\",\"type\":\"%s\"}";
        JSONObject typed = new JSONObject("{\"primaryType\":\"PermitSingle\",\"types\":{"
                + "\"PermitSingle\":[" + String.format(field, "details", "PermitDetails") + ","
                + String.format(field, "spender", "address") + "," + String.format(field, "sigDeadline", "uint256")
                + "],\"PermitDetails\":[" + String.format(field, "token", "address") + ","
                + String.format(field, "amount", "uint160") + "," + String.format(field, "expiration", "uint48")
                + "," + String.format(field, "nonce", "uint48") + "]},"
                + "\"domain\":{\"name\":\"Permit2\",\"chainId\":4663,"
                + "\"verifyingContract\":\"0x000000000022D473030F116dDEE9F6B43aC78BA3\"},"
                + "\"message\":{\"details\":{\"token\":\"" + TOKEN + "\",\"amount\":\"1000000\","
                + "\"expiration\":\"1800000000\",\"nonce\":\"0\"},\"spender\":\"" + WebsiteRoute.CURRENT
                + "\",\"sigDeadline\":\"1800000000\"}}");
        return typed;
    }

    @Test
    public void permitDigestIsThePermit2Hash() throws Exception {
        JSONObject typed = permit();
        // Computed outside this code base from the EIP-712 rules and Permit2's type strings.
        assertEquals("0xd328014210ddd8c78e21203d246839fe870b48895ca0427d304e637b113dfe7f",
                Payment.hex(new WebsitePermit(ACCOUNT, typed).digest()));
        // Any spender other than WebsiteRoute.CURRENT makes the WebsitePermit constructor refuse
        // the permit.
        typed.getJSONObject("message").put("spender", PaymentTest.RECIPIENT);
        assertThrows(IllegalArgumentException.class, () -> new WebsitePermit(ACCOUNT, typed));
    }
}
