/*
 * Runs the chain readers against the Network model and checks what they read back. Each test first
 * seeds the model with balances, token transfers, approvals and mined blocks. Before every test,
 * start gives OWNER one ether and 2,500,000 raw units of a six-decimal token. Blocks advance only
 * when a test calls mine, so sent transactions stay pending until then. Block numbers asserted
 * below count from the blocks each test mines itself.
 */
package fyi.gh0st.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import standin.Network;

/** The chain and explorer readers, talking to the network stand-in through the JVM's host settings. */
public class ChainReadersTest {
    static final String OWNER = "0x1111111111111111111111111111111111111111";
    static final String SPENDER = "0x2222222222222222222222222222222222222222";
    static final String TOKEN = "0x3333333333333333333333333333333333333333";
    /**
     * Ten to the eighteenth wei, one whole ether.
     */
    static final BigInteger ETH = BigInteger.TEN.pow(18);

    Network.Chain chain;

    @Before
    public void start() throws Exception {
        Network.start();
        chain = Network.robinhood;
        chain.account(OWNER).balance = ETH;
        // At six decimals, 2,500,000 raw units are 2.5 TUSD.
        chain.token(TOKEN, "Test Dollar", "TUSD", 6).balances.put(OWNER, BigInteger.valueOf(2_500_000));
    }

    @Test
    public void transactionLookupFollowsItFromUnseenToConfirmedOrReverted() throws Exception {
        // The key times the curve generator gives the public point, whose address is the sender
        // the node recovers from the signed transaction.
        String payer = FeeSigner.addressOf(FeeSigner.DOMAIN.getG().multiply(FeeSigner.derive(FeeSignerTest.KEY)).normalize());
        chain.account(payer).balance = ETH;
        // Nonce zero, the chain gas price, a 100,000 gas limit and one nonzero data byte sent to
        // SPENDER.
        String raw = FeeSigner.sign(FeeSignerTest.KEY, payer, BigInteger.ZERO, chain.gasPrice,
                BigInteger.valueOf(100_000), SPENDER, new byte[] {1});
        RobinhoodChain robinhood = new RobinhoodChain();
        String hash = ChainCodec.hash(raw);
        // Before broadcast the node knows nothing of the hash, so lookup reports unseen instead of
        // failing.
        assertEquals("unseen", robinhood.lookup(hash).state);
        assertEquals(hash, robinhood.rpc("eth_sendRawTransaction", raw));
        RobinhoodChain.PublicReceipt pending = robinhood.lookup(hash);
        // Unmined, the receipt is pending, but sender and recipient already come from the
        // transaction itself.
        assertEquals(Arrays.asList("pending", payer, SPENDER), Arrays.asList(pending.state, pending.from, pending.to));
        Network.Block block = chain.mine();
        chain.mine();
        RobinhoodChain.PublicReceipt confirmed = robinhood.lookup(hash);
        assertEquals("confirmed", confirmed.state);
        assertEquals(BigInteger.valueOf(block.number), confirmed.block);
        // The including block plus one block on top gives two confirmations.
        assertEquals(BigInteger.valueOf(2), confirmed.confirmations);
        // 21,000 base gas plus 16 for the single nonzero data byte is 21,016, times the gas price.
        assertEquals(BigInteger.valueOf(21_016).multiply(chain.gasPrice), confirmed.fee);
        Network.Tx failed = chain.send(OWNER, SPENDER, BigInteger.ONE, "0x");
        // Status 0 on the mined transaction is what lookup reports as reverted.
        failed.status = 0;
        chain.mine();
        assertEquals("reverted", robinhood.lookup(failed.hash).state);
        // A raw transaction the node already has is refused, and the refusal reaches the caller.
        assertThrows(IOException.class, () -> robinhood.rpc("eth_sendRawTransaction", raw));
    }

    @Test
    public void tokenSnapshotReadsBalancesAndMetadataAtOneHead() throws Exception {
        chain.account(SPENDER).balance = BigInteger.TEN;
        chain.mine();
        RobinhoodChain.Snapshot snapshot = new RobinhoodChain().snapshot(OWNER, SPENDER, TOKEN);
        // Every field below is read at the single head, block 1.
        assertEquals(BigInteger.ONE, snapshot.block);
        assertEquals(Arrays.asList(ETH, BigInteger.TEN, BigInteger.valueOf(2_500_000), chain.gasPrice),
                Arrays.asList(snapshot.accountBalance, snapshot.payerBalance, snapshot.tokenBalance, snapshot.gasPrice));
        assertEquals("TUSD", snapshot.tokenSymbol);
        assertEquals(6, snapshot.tokenDecimals);
        assertEquals("Test Dollar", new RobinhoodChain().tokenIdentity(TOKEN)[0]);
        // A null payer with an account address in the token slot is refused before any read.
        assertThrows(IllegalArgumentException.class, () -> new RobinhoodChain().snapshot(OWNER, null, SPENDER));
    }

    @Test
    public void revertedCallsKeepTheirDataAndOtherErrorsStayPlain() throws Exception {
        RobinhoodRpc rpc = new RobinhoodRpc();
        JSONArray call = new JSONArray().put(new JSONObject().put("to", TOKEN).put("data", "0x01ffc9a7")).put("latest");
        RobinhoodRpc.CallReverted reverted = assertThrows(RobinhoodRpc.CallReverted.class, () -> rpc.request("eth_call", call));
        // The revert keeps its data, here the empty "0x", so callers can tell a revert from a
        // transport error.
        assertEquals("0x", reverted.data);
        IOException other = assertThrows(IOException.class, () -> rpc.request("eth_signTransaction", new JSONArray()));
        // An error on any other method stays a plain IOException, not CallReverted.
        assertFalse(other instanceof RobinhoodRpc.CallReverted);
        // An unknown receipt comes back as JSON null, not as an exception.
        assertEquals(JSONObject.NULL, rpc.request("eth_getTransactionReceipt", new JSONArray().put("0x" + "ab".repeat(32))));
        // The approval check treats a token that reverts the NFT interface probes as an ERC-20.
        new RobinhoodChain().verifyApprovalToken(TOKEN, OWNER, "latest");
    }

    @Test
    public void explorerPageListsTransfersUpToTheSnapshotBlock() throws Exception {
        chain.transfer(TOKEN, OWNER, SPENDER, BigInteger.valueOf(1_500_000));
        long block = chain.mine().number;
        chain.transfer(TOKEN, SPENDER, OWNER, BigInteger.ONE);
        chain.mine();
        // Page 1 of up to 20 rows, capped at the first transfer's block, so the reverse transfer
        // mined after it is left out.
        JSONArray rows = PortfolioIndex.page(PortfolioData.Section.TRANSFERS.listing, OWNER, block, 1, 20);
        assertEquals(1, rows.length());
        PortfolioData.Row row = PortfolioData.transfer(OWNER, block, PortfolioData.Section.TRANSFERS, rows.getJSONObject(0));
        // OWNER is the sender, hence Sent, and 1,500,000 raw units at six decimals read as 1.5
        // TUSD.
        assertEquals(Arrays.asList("Sent", "1.5 TUSD"), Arrays.asList(row.title, row.value));
        assertEquals(0, PortfolioIndex.page(PortfolioData.Section.NFTS.listing, OWNER, block, 1, 20).length());
    }

    @Test
    public void portfolioBatchReadsAtItsPinnedBlock() throws Exception {
        chain.mine();
        // Building PortfolioData pins the head at that moment; the next mine must not move it.
        PortfolioRpc snapshot = new PortfolioData(OWNER).chain;
        chain.mine();
        // The pinned block appears as number 1, hex tag "0x1" and that block's hash, though block
        // 2 now exists.
        assertEquals(Arrays.asList(1L, "0x1", chain.blocks.get(1).hash),
                Arrays.asList(snapshot.block, snapshot.tag, snapshot.hash));
        String owner = ChainCodec.addrWord(OWNER);
        List<String> values = snapshot.calls(Arrays.asList(PortfolioData.query(TOKEN, "0x70a08231", owner),
                PortfolioData.query(TOKEN, "0x313ce567", ""), PortfolioData.query(TOKEN, "0x6352211e", owner)));
        // The first two calls in one batch answer, while the third gets no answer and comes back
        // null without failing the others.
        assertEquals(BigInteger.valueOf(2_500_000), PortfolioData.word(values.get(0)));
        assertEquals(BigInteger.valueOf(6), PortfolioData.word(values.get(1)));
        assertNull(values.get(2));
    }

    @Test
    public void allowanceDiscoveryFindsApprovalsFromTheAccountsCreation() throws Exception {
        String payer = SPENDER;
        String key = "0x" + "42".repeat(32);
        // A send with no recipient deploys the creation code, and the model reports the resulting
        // contract address on the transaction.
        Network.Tx creation = chain.send(payer, null, BigInteger.ZERO, ChainCodec.deployment(5, key));
        long created = chain.mine().number;
        String account = creation.contractAddress;
        // The account's code is set to the deployed part, the form decodeWallet recognises.
        chain.account(account).code = "0x" + ChainCodec.deployment(5, key).substring(24);
        // A call into the account starting with EXECUTE_APPROVAL, carrying an Approval log from
        // the account to OWNER for ten units on TOKEN.
        chain.send(payer, account, BigInteger.ZERO, AllowanceDiscovery.EXECUTE_APPROVAL + "00")
                .log(TOKEN, "0x" + ChainCodec.uintWord(BigInteger.TEN), AllowanceDiscovery.APPROVAL,
                        "0x" + ChainCodec.addrWord(account), "0x" + ChainCodec.addrWord(OWNER));
        // Both approvals name the same token and spender and are mined in one block, so discovery
        // keeps a single pair at that height.
        chain.approve(TOKEN, OWNER, account, BigInteger.ONE);
        long approved = chain.mine().number;
        AllowanceDiscovery discovery = new AllowanceDiscovery();
        AllowanceDiscovery.Block tip = discovery.head();
        AllowanceDiscovery.State state = new AllowanceDiscovery.State(account);
        state.tip = tip.number;
        // Finding the creation transaction sets the floor to the block that deployed the account.
        discovery.deployment(state, null);
        assertEquals(created, state.floor);
        // Scanning indexed approvals up to the tip marks the index as exhausted.
        discovery.indexed(state, tip.number);
        assertTrue(state.indexEnd);
        assertEquals(1, state.pairs.size());
        AllowanceDiscovery.Pair pair = state.pairs.values().iterator().next();
        assertEquals(Arrays.asList(TOKEN, OWNER, approved), Arrays.asList(pair.token, pair.spender, pair.height));
        // Account code that no indexed creation explains leaves the floor open for a later scan.
        String copy = "0x4444444444444444444444444444444444444444";
        chain.account(copy).code = chain.account(account).code;
        AllowanceDiscovery.State open = new AllowanceDiscovery.State(copy);
        open.tip = tip.number;
        discovery.deployment(open, null);
        assertEquals(Arrays.asList(0L, false), Arrays.asList(open.floor, open.creationChecked));
    }
}
