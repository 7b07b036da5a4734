/*
 * Reads and checks smart-account state over JSON-RPC, so that payments, wallet actions, account
 * deployments and token permits are reviewed, quoted, rechecked and then confirmed against the
 * chain. Nearly every routine fixes one head with head() and passes that block's number text to
 * each read, then calls canonical() so that the block hash is still at that number when it
 * finishes. The plan and quote methods run checkPayment, checkAction or a deployment simulation
 * and build a Quote; recheck repeats those checks on a fresh head before sending. receipt,
 * actionReceipt, findExecution and lookup sort mined transactions into states. homeBalances finds
 * the accounts a signing key owns and keeps that progress in homeScan, which resumeHomeScan reuses
 * while the earlier head stays canonical.
 */
package fyi.gh0st.wallet;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * homeBalances is the only synchronized method, and it is the only place that assigns homeScan;
 * every other method works from the head it fetches for itself.
 */
public final class RobinhoodChain {

    // Canonical Permit2 contract address.
    private static final String PERMIT2 = "0x000000000022d473030f116ddee9f6b43ac78ba3";

    /**
     * All JSON-RPC traffic goes through this client, either directly through rpc.request or
     * through the varargs rpc() wrapper below.
     */
    public final RobinhoodRpc rpc;

    /**
     * Discovery state from the last homeBalances call that reached its end. It is null until then,
     * and resumeHomeScan reads it to carry on from there.
     */
    public HomeScan homeScan;

    public RobinhoodChain() {
        this.rpc = new RobinhoodRpc();
    }

    /**
     * Fixed gas limits for planned payment and action quotes. Those quotes carry no calldata to
     * estimate, so the limit is taken from here rather than from eth_estimateGas.
     */
    public static final BigInteger PAYMENT_GAS_BUDGET = BigInteger.valueOf(6500000L), ACTION_GAS_BUDGET = BigInteger.valueOf(8000000L);
    public static final BigInteger ZERO = BigInteger.ZERO;
    public static final BigInteger ONE = BigInteger.ONE;

    // Scans the logs in windows of 500 blocks for a confirmed execution of the payment or action,
    // stopping once a scanned block is newer than the request's expiry.
    public final String findExecution(Payment payment, WalletAction action, BigInteger fromBlock) throws IOException,
            JSONException {
        // When action is null the payment supplies the account and expiry, so at least one of the
        // two must be non-null.
        String account = action == null ? payment.account : action.account;
        String expiry = action == null ? payment.expiry : action.expiry;
        // The head is read once, and its number is the upper bound for the whole scan, so blocks
        // mined while the windows are scanned are not searched.
        Head p = head();
        String digest = Payment.hex(action == null ? payment.digest() : action.digest());
        // For a payment the filter pins all four topic slots (event, digest, nonce word, token
        // word), which is the same four-topic shape paidLog requires; an action supplies its own
        // topic list.
        JSONArray topics = action == null
            ? new JSONArray().put(ChainCodec.PAID_TOPIC).put(digest)
                .put("0x" + ChainCodec.uintWord(new BigInteger(payment.nonce)))
                .put("0x" + ChainCodec.addrWord(payment.token)) : action.topics();
        BigInteger step = BigInteger.valueOf(500L);
        // Windows are inclusive: with fromBlock 1000 and head 1700 the scan covers 1000–1499, then
        // 1500–1700 (end capped at the head), and after that it returns "" because end equals
        // latest.
        BigInteger start = fromBlock;
        while (true) {
            BigInteger latest = p.number;
            // A fromBlock beyond the head yields "" before any log request.
            if (start.compareTo(latest) > 0) return "";
            BigInteger end = start.add(step).subtract(ONE).min(latest);
            JSONObject filter = new JSONObject().put("address", account).put("topics", topics)
                .put("fromBlock", "0x" + start.toString(16)).put("toBlock", "0x" + end.toString(16));
            Object logs = rpc("eth_getLogs", filter);
            Payment.check(logs instanceof JSONArray, "Invalid payment event list.");
            JSONArray list = (JSONArray) logs;
            for (int i = 0; i < list.length(); i++) {
                JSONObject log = list.getJSONObject(i);
                // A matching log only makes a candidate; the transaction's receipt is fetched
                // again and checked in full before its hash is accepted.
                if (action == null ? paidLog(log, account, digest, payment) : action.eventResult(log) != null) {
                    String hash = normalizedHash(log.get("transactionHash"));
                    Receipt result = action == null ? receipt(hash, account, null, payment)
                        : actionReceipt(hash, account, null, action);
                    // Pending, unseen or reverted candidates are skipped and the search goes on,
                    // so a failed attempt does not hide a later successful one.
                    if (result.state.equals("confirmed")) return hash;
                }
            }
            if (end.equals(latest)) return "";
            // The last block of the window is read only to decide whether searching further can
            // still find anything before expiry.
            JSONObject block = obj(rpc("eth_getBlockByNumber", "0x" + end.toString(16), Boolean.FALSE));
            // Validates the block fields before its timestamp is trusted.
            quantity(block.getString("number"));
            normalizedHash(block.get("hash"));
            // The comparison is strict, so a window whose last block is stamped exactly at expiry
            // still lets the next window be scanned.
            if (quantity(block.get("timestamp")).compareTo(new BigInteger(expiry)) > 0) break;
            // Windows advance by exactly 500 blocks, so they neither overlap nor leave gaps.
            start = start.add(step);
        }
        return "";
    }

    /**
     * Parameters keep their order in the JSON array; for example rpc("eth_getBalance", addr,
     * "latest") sends [addr, "latest"].
     */
    public final Object rpc(String method, Object... params) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (Object param : params) array.put(param);
        return rpc.request(method, array);
    }

    /**
     * The input is normalized by Payment.address first, so any spelling of the zero address is
     * rejected, not only the literal form.
     */
    public static String nonzero(String address) {
        String value = Payment.address(address);
        Payment.check(!value.equals("0x0000000000000000000000000000000000000000"), "A nonzero address is required.");
        return value;
    }

    /**
     * JSON null and any non-object response both fail here, so an absent block or record becomes a
     * "no matching record" message.
     */
    public static JSONObject obj(Object value) {
        Payment.check(value instanceof JSONObject, "The network has no matching record.");
        return (JSONObject) value;
    }

    /**
     * Only canonical hex quantities pass: "0x0", or digits with no leading zero and at most 64 of
     * them (256 bits). "0x1a" gives 26, while "0x", "0x01" and a bare "1a" are rejected.
     */
    public static BigInteger quantity(Object value) {
        String text = str(value);
        Payment.check(text.matches("0x(?:0|[1-9a-fA-F][0-9a-fA-F]{0,63})"), "Invalid network quantity.");
        return new BigInteger(text.substring(2), 16);
    }

    public static String str(Object value) {
        Payment.check(value instanceof String, "Invalid network response.");
        return (String) value;
    }

    /**
     * The action must belong to the wallet whose receipt is checked. A null feeWallet skips the
     * fee-payer comparison in receiptInternal.
     */
    public final Receipt actionReceipt(String hash, String wallet, String feeWallet, WalletAction action) throws IOException, JSONException {
        Payment.check(action != null && action.account.equals(nonzero(wallet)), "Action account differs.");
        return receiptInternal(hash, wallet, feeWallet, Payment.hex(action.digest()), false, null, action);
    }

    /**
     * Keys are decoded from the wallet's code at p.tag. Each getter must return the same value,
     * then the verifier's code hash is checked and the nonce is read at the same block.
     */
    public final Attestation attest(String wallet, String expectedKey, Head p) throws IOException, JSONException {
        String tag = p.tag;
        // Keys come from decoding the wallet's deployed bytecode at the pinned block, not from
        // what the wallet reports; the getters called next must agree with this decoding.
        ChainCodec.Keys k = ChainCodec.decodeWallet(code(wallet, tag));
        // The expected key is padded through normalizedHash, so it compares as a full word with
        // the decoded primary key.
        String expected = normalizedHash(expectedKey), key = k.primary;
        Payment.check(key.equals(expected), "This smart account belongs to a different signing key.");
        Payment.check(normalizedHash(call(wallet, ChainCodec.selector("pqPublicKey()"), tag)).equals(key)
            && normalizedHash(call(wallet, ChainCodec.selector("secondPublicKey()"), tag)).equals(k.second)
            && normalizedHash(call(wallet, ChainCodec.selector("nativeCosignThreshold()"), tag)).equals(k.threshold)
            && normalizedHash(call(wallet, ChainCodec.selector("verifier()"), tag)).equals("0x" + ChainCodec.addrWord(k.verifier)),
            "Wallet getters disagree with the pinned contract code.");
        verifyVerifier(k.verifier, tag);
        // The nonce is read at the same tag as the code and the getters, so the whole attestation
        // describes a single block.
        return new Attestation(k, integerWord(call(wallet, ChainCodec.selector("nextNonce()"), tag)), p);
    }

    /**
     * The number is compared as text, so callers must pass the node's own spelling (Head.tag or a
     * receipt's blockNumber). A hash that differs at that number means the chain reorganized after
     * the reads were made.
     */
    public final void canonical(String number, String hash) throws IOException, JSONException {
        JSONObject p = obj(rpc.request("eth_getBlockByNumber", new JSONArray().put(number).put(false)));
        Payment.check(number.equals(p.opt("number")) && hash.equals(normalizedHash(p.get("hash"))),
            "Block changed. Refresh the transaction review.");
    }

    public final void checkAction(WalletAction a, String expectedKey, Head p) throws IOException, JSONException {
        Attestation at = attest(a.account, expectedKey, p);
        // Website swaps need account version 4 or higher; approvals and ordinary swaps need
        // version 2 or higher.
        Payment.check(a.websiteData == null ? at.version >= 2 : at.version >= 4,
            "This website swap needs a website trading account. Open Settings → Robinhood account.");
        // Only an approval of exactly the 256-bit maximum amount counts as unlimited. That case
        // also requires a version 4 or higher account and the spender to be the pinned PERMIT2
        // address.
        if (a.approval && new BigInteger(a.amount).bitLength() == 256 && new BigInteger(a.amount).equals(WalletAction.UINT_MAX))
            Payment.check(at.version >= 4 && PERMIT2.equals(a.spender),
                "Unlimited permission is supported only for canonical Permit2 on a website trading account.");
        // Actions are signed by one key only, so an account with a nonzero second key is refused
        // here whatever the amount.
        Payment.check(at.secondPublicKey.equals("0x" + ChainCodec.ZERO_WORD), "This account requires an additional signer.");
        // The nonce is compared as a decimal string against the reviewed value, so any nonce use
        // since the review rejects the action.
        Payment.check(at.nonce.toString().equals(a.nonce), "The account nonce changed. Review the action again.");
        // The head's timestamp must be strictly before expiry. A request equal to expiry is already
        // expired.
        Payment.check(p.timestamp.compareTo(new BigInteger(a.expiry)) < 0, "This request expired. Prepare a fresh review.");

        String h = p.tag;
        // The digest function the account exposes depends on the kind of action: website route,
        // approval, or direct swap. Each has its own tuple layout, built by a.tuple().
        String method = a.websiteData != null ? "websiteDigest((address,address,address,uint256,uint256,bytes32,uint256,uint256))"
            : a.approval ? "approvalDigest((address,address,uint256,uint256,uint256,uint256))"
            : "swapDigest((address,address,address,uint24,uint256,uint256,uint256,uint256,uint256))";
        String calldata = ChainCodec.selector(method) + a.tuple();
        // The account computes the digest itself from the same tuple; it must equal the locally
        // computed digest that was shown for signing.
        Payment.check(normalizedHash(call(a.account, calldata, h)).equals(Payment.hex(a.digest())),
            "On-chain action digest differs from your review.");
        String limit = ChainCodec.selector("limits(address)") + ChainCodec.addrWord(a.tokenIn);
        // limits(address) must return two zero words, so any configured spending policy on the
        // input token blocks actions from this path.
        Payment.check(call(a.account, limit, h).equals("0x" + ChainCodec.ZERO_WORD + ChainCodec.ZERO_WORD),
            "This asset has a wallet spending policy.");
        if (a.websiteData != null) {
            BigInteger input = new BigInteger(a.amount);
            // A native-coin input (the zero address) is sent as call value; a token input sends
            // value zero.
            BigInteger value = "0x0000000000000000000000000000000000000000".equals(a.tokenIn) ? input : ZERO;
            WebsiteRoute route = websiteTermsAt(a.account, a.spender, value, a.websiteData, p);
            // The route decoded on chain must match the reviewed amount, minimum output and token
            // pair, and its deadline must be no earlier than the request's expiry.
            Payment.check(route.amount.equals(input) && route.minimum.toString().equals(a.minOut)
                && route.input.equals(a.tokenIn) && route.output.equals(a.tokenOut)
                && route.deadline.compareTo(new BigInteger(a.expiry)) >= 0, "Uniswap terms differ from your review.");
            BigInteger balance = "0x0000000000000000000000000000000000000000".equals(a.tokenIn) ? balance(a.account, h)
                : tokenBalance(a.tokenIn, a.account, h);
            Payment.check(balance.compareTo(input) >= 0, "Insufficient swap input balance.");
            // Website routes stop here, so the allowance, router-code and output-token checks
            // below apply only to approvals and direct swaps.
            return;
        }
        verifyApprovalToken(a.tokenIn, a.account, h);
        // The allowance is compared with the value recorded at review time, so a change by any
        // other transaction forces a new review.
        Payment.check(allowanceAt(a.tokenIn, a.account, a.spender, h).toString().equals(a.expectedAllowance),
            "The spender's allowance changed. Review the current allowance again.");
        if (!a.approval) {
            // Direct swaps also pin the spender's bytecode hash and require the output address to
            // hold code and the account to hold at least the input amount.
            Payment.check(ChainCodec.hash(code(a.spender, h)).equals(
                "0x6f36c378e272c6324c48f045182bcb54bd8ad654cf9ebd42e8893d52c4cb25dc"),
                "Router code differs from the reviewed release.");
            Payment.check(!code(a.tokenOut, h).equals("0x"), "The output address is not a token contract on Robinhood.");
            Payment.check(tokenBalance(a.tokenIn, a.account, h).compareTo(new BigInteger(a.amount)) >= 0,
                "Insufficient input tokens for this swap.");
        }
    }

    public final void checkPayment(Payment p, String expectedKey, Head head) throws IOException, JSONException {
        Attestation a = attest(p.account, expectedKey, head);
        Payment.check(a.nonce.toString().equals(p.nonce), "Payment nonce changed. Review the payment again.");
        BigInteger now = head.timestamp;
        // The head's timestamp must be strictly before expiry, the same rule checkAction uses.
        Payment.check(now.compareTo(new BigInteger(p.expiry)) < 0, "Payment expired. Prepare a fresh payment.");
        BigInteger amount = new BigInteger(p.amount);
        // A second approval is needed unless the account has no second key, or the payment is in
        // the native coin and strictly below the threshold. With threshold 100, a native payment
        // of 99 passes and 100 is refused.
        Payment.check(a.secondPublicKey.equals("0x" + ChainCodec.ZERO_WORD)
            || p.token.equals("0x0000000000000000000000000000000000000000") && amount.compareTo(a.threshold) < 0,
            "This payment requires two post-quantum approvals.");
        String calldata = ChainCodec.selector("paymentDigest((address,address,uint256,uint256,uint256))") + ChainCodec.tuple(p);
        String h = head.tag;
        Payment.check(normalizedHash(call(p.account, calldata, h)).equals(Payment.hex(p.digest())),
            "On-chain payment digest differs from your review.");
        // The zero-address token means the native coin, so its balance comes from eth_getBalance
        // instead of balanceOf.
        BigInteger balance = p.token.equals("0x0000000000000000000000000000000000000000") ? balance(p.account, h) : tokenBalance(p.token, p.account, h);
        Payment.check(balance.compareTo(amount) >= 0, "Insufficient smart-account balance for this payment.");
        String limit = ChainCodec.selector("limits(address)") + ChainCodec.addrWord(p.token);
        String state = call(p.account, limit, h);
        // A well-formed limits result is "0x" plus two 64-hex-digit words, 130 characters in all.
        Payment.check(state.length() == 130, "Invalid account spending limits.");
        // A spent value of zero is used when the second limit word is zero, so no spent call is
        // made.
        String spent = "0x" + ChainCodec.ZERO_WORD;
        // A spent total is read only when the second limit word is nonzero. It is keyed by day
        // index now/86400, so now 172800 gives day 2.
        if (integerWord("0x" + state.substring(66)).signum() > 0) {
            calldata = ChainCodec.selector("spent(address,uint256)") + ChainCodec.addrWord(p.token)
                + ChainCodec.uintWord(now.divide(BigInteger.valueOf(86400)));
            spent = call(p.account, calldata, h);
        }
        Payment.check(state.length() == 130, "Invalid account spending limits.");
        // The first word caps a single payment and the second caps the running total stored by
        // spent() for the current day index.
        BigInteger token = integerWord(state.substring(0,66)), usd = integerWord("0x" + state.substring(66));
        // Limits apply only when the second word is nonzero. With a first word of 50, a second of
        // 80 and 40 already spent, paying 30 passes (30 ≤ 50, 70 ≤ 80) but paying 45 fails (85 >
        // 80).
        if (usd.signum() != 0) Payment.check(amount.compareTo(token) <= 0 && amount.add(integerWord(spent)).compareTo(usd) <= 0,
            "This payment exceeds the account’s spending limit.");
    }

    public final void checkPermit(WebsitePermit permit, String expectedKey, String signature) throws IOException, JSONException {
        Head h = head();
        // Permits need a version 4 or higher account. The head fetched here pins every later read,
        // and canonical() is checked at the end.
        Payment.check(attest(permit.owner, expectedKey, h).version >= 4, "Uniswap permits need a V4 or V5 trading account.");
        String tag = h.tag;
        // The spender must hold code, and the code at the pinned PERMIT2 address must match its
        // reviewed hash.
        Payment.check(code(permit.spender, tag).length() > 2 && ChainCodec.hash(code(PERMIT2, tag))
            .equals("0x5208783f52488f7d3493e5e38311ab707c1d75457fe472a19b0b4d57d66a7fca"), "Permit2 code changed.");
        verifyApprovalToken(permit.token, permit.owner, tag);
        BigInteger now = h.timestamp;
        // Both deadline and expiration must be strictly after the head's timestamp.
        Payment.check(permit.deadline.compareTo(now) > 0
            && permit.expiration.compareTo(now) > 0, "The website permit expired.");
        String allowance = call(PERMIT2, ChainCodec.selector("allowance(address,address,address)")
            + ChainCodec.addrWord(permit.owner) + ChainCodec.addrWord(permit.token) + ChainCodec.addrWord(permit.spender), tag);
        // The allowance result is three words (2 + 192 = 194 characters); the third word, starting
        // at offset 130, is the nonce the permit must carry.
        Payment.check(allowance.length() == 194 && new BigInteger(allowance.substring(130), 16).equals(permit.nonce),
            "Permit nonce changed. Request a new quote.");
        String digest = ChainCodec.selector("permitHash(((address,uint160,uint48,uint48),address,uint256))") + permit.tuple();
        // The account's permitHash of the tuple must equal the digest computed locally.
        Payment.check(call(permit.owner, digest, tag).equals(Payment.hex(permit.digest())), "Permit2 digest mismatch.");
        String signed = ChainCodec.selector("permitWitness(bytes32)") + Payment.hex(permit.digest()).substring(2);
        // The account's witness digest must equal a keccak, computed locally, over the fixed
        // domain text, the chain word, the owner word and the permit digest.
        Payment.check(call(permit.owner, signed, tag).equals(Payment.hex(Payment.keccak(Payment.hashText("GH0ST Wallet V4 Permit2"),
            Payment.word("4663"), Payment.wordAddr(permit.owner), permit.digest()))), "Wallet signature digest mismatch.");
        // When a signature is given, it is ABI-encoded as the digest word, an offset of 64, then
        // the bytes blob. The call must return 0x1626ba7e left-aligned and zero-padded to one
        // word.
        if (signature != null) Payment.check(call(permit.owner, ChainCodec.selector("isValidSignature(bytes32,bytes)")
            + Payment.hex(permit.digest()).substring(2) + WebsiteRoute.word(64) + WebsiteRoute.blob(signature),
            tag).equals("0x1626ba7e" + ChainCodec.ZERO_WORD.substring(8)), "Account rejected this Permit2 signature.");
        canonical(tag, h.hash);
    }

    public final BigInteger gasNonce(String owner) throws IOException, JSONException {
        // Equal latest and pending counts mean the fee wallet has nothing in the mempool, so the
        // returned nonce is the one the next transaction will use.
        BigInteger latest = quantity(rpc.request("eth_getTransactionCount", new JSONArray().put(owner).put("latest")));
        BigInteger pending = quantity(rpc.request("eth_getTransactionCount", new JSONArray().put(owner).put("pending")));
        Payment.check(latest.equals(pending), "A fee-account transaction is already pending. Wait for its receipt.");
        return latest;
    }

    public final BigInteger gasPrice() throws IOException, JSONException {
        BigInteger value = quantity(rpc.request("eth_gasPrice", new JSONArray()));
        // A zero gas price is rejected, so fee quotes built from it are never zero.
        Payment.check(value.signum() > 0, "Robinhood returned no usable gas price.");
        return value;
    }

    /**
     * Synchronized because it reads homeScan at the start and replaces it at the end; an
     * overlapping call could otherwise resume from a half-built scan.
     */
    public final synchronized HomeBalances homeBalances(String wallet, String feeWallet, String signingKey,
            TreeSet<String> accounts, String tokenText) throws IOException, JSONException {
        Payment.check(present(signingKey),
            "An existing wallet signing identity is required to discover owned accounts.");
        String key = normalizedHash(signingKey);
        Head h = head();
        // A blank wallet or fee wallet becomes "" rather than null, so later comparisons and the
        // resume check work on plain strings.
        String selected = present(wallet) ? nonzero(wallet) : "";
        String feePayer = present(feeWallet) ? nonzero(feeWallet) : "";
        HomeScan scan = resumeHomeScan(key, feePayer, h);
        LinkedHashSet<String> candidates = new LinkedHashSet<>();
        if (present(selected)) candidates.add(selected);
        // Discovery can only be complete when there is a fee wallet whose CREATE addresses can be
        // probed.
        boolean complete = present(feePayer);
        for (String value : accounts) {
            // A saved account that is not a valid nonzero address is dropped and marks the result
            // incomplete.
            try { candidates.add(nonzero(value)); } catch (IllegalArgumentException ignored) { complete = false; }
        }
        LinkedHashMap<String, Integer> failures = new LinkedHashMap<>();
        for (String account : candidates) {
            try {
                inspectHomeAccount(scan, account, h);
            } catch (Exception exception) {
                // An account whose inspection threw is still listed afterwards with version 0, so
                // the caller can see it even though its ownership is unknown.
                failures.put(account, 0);
                complete = false;
            }
        }
        // Accounts deployed by the fee wallet sit at its CREATE addresses; up to 16 nonces are scanned per refresh.
        if (present(feePayer)) {
            try {
                BigInteger nonce = quantity(rpc.request("eth_getTransactionCount",
                    new JSONArray().put(feePayer).put(h.tag)));
                // At most 16 nonces are probed per call. With scan.nonce 10 and a fee-wallet nonce
                // of 40, nonces 10–25 are checked, complete stays false, and the next refresh
                // resumes at 26.
                BigInteger target = scan.nonce.add(BigInteger.valueOf(16)).min(nonce);
                while (scan.nonce.compareTo(target) < 0) {
                    inspectHomeAccount(scan, ChainCodec.createAddress(feePayer, scan.nonce), h);
                    scan.nonce = scan.nonce.add(ONE);
                }
                // Discovery is complete only once every nonce up to the current count has been
                // probed.
                complete = complete && scan.nonce.equals(nonce);
            } catch (Exception ignored) {
                complete = false;
            }
        }
        if (present(selected) && !scan.accounts.containsKey(selected)) complete = false;
        // The order is the candidates that were found, in request order, then the other discovered
        // accounts. putAll keeps existing keys in place because LinkedHashMap keeps the first
        // insertion order.
        LinkedHashMap<String, Integer> known = new LinkedHashMap<>();
        for (String account : candidates) {
            if (scan.accounts.containsKey(account))
                known.put(account, scan.accounts.get(account));
        }
        known.putAll(scan.accounts);
        for (String account : failures.keySet()) {
            if (!known.containsKey(account)) known.put(account, 0);
        }
        // The fee wallet is always listed, with version 0, because inspectHomeAccount never
        // records it as an owned account.
        if (present(feePayer)) known.put(feePayer, 0);
        BigInteger totalBalance = ZERO;
        // An empty list cannot count as a complete total.
        boolean totalComplete = !known.isEmpty();
        ArrayList<HomeAccount> result = new ArrayList<>();
        BigInteger selectedBalance = null, feeBalance = null;
        for (Map.Entry<String, Integer> chained : known.entrySet()) {
            String account = chained.getKey();
            boolean fee = account.equals(feePayer);
            BigInteger value = null;
            // Balances are read only for the fee wallet and accounts with a version above 0. Any
            // other account has a null balance, which marks the total incomplete.
            if (fee || chained.getValue() > 0) {
                try { value = balance(account, h.tag); } catch (Exception ignored) { }
            }
            result.add(new HomeAccount(account, chained.getValue(), fee, value));
            if (value == null) totalComplete = false;
            else totalBalance = totalBalance.add(value);
            if (account.equals(selected)) selectedBalance = value;
            if (fee) feeBalance = value;
        }
        BigInteger fee = null;
        try { fee = gasPrice(); } catch (Exception ignored) { }
        String tokenError = "";
        Snapshot snapshot;
        try {
            // The token balance is read for the selected wallet only when discovery confirmed that
            // the signing key owns it.
            String _account = scan.accounts.containsKey(selected) ? selected : null;
            snapshot = withAsset(h, _account, tokenText, fee, selectedBalance, feeBalance);
        } catch (Exception exception) {
            // A failed token read still returns coin balances, with decimals -1 and a message in
            // tokenError.
            snapshot = new Snapshot(h, fee, selectedBalance, feeBalance, null, null, -1);
            tokenError = "Couldn’t read this token at the current block.";
        }
        // This runs before homeScan is stored, so if the head was reorganized it throws and the
        // previous scan stays in place.
        canonical(h.tag, h.hash);
        scan.head = h;
        homeScan = scan;
        // The total is null unless discovery and every balance read succeeded.
        return new HomeBalances(snapshot, result, complete && totalComplete ? totalBalance : null,
            complete, tokenError);
    }

    public final PublicReceipt lookup(String hash) throws IOException, JSONException {
        hash = normalizedHash(hash);
        Head before = head();
        Object t = rpc.request("eth_getTransactionByHash", new JSONArray().put(hash));
        Object r = rpc.request("eth_getTransactionReceipt", new JSONArray().put(hash));
        // No transaction must mean no receipt either; that pair gives the "unseen" state.
        if (t == JSONObject.NULL) {
            Payment.check(r == JSONObject.NULL, "The transaction and receipt disagree. Refresh.");
            return new PublicReceipt("unseen", null, null, null, null, null, ZERO);
        }
        JSONObject transaction = obj(t);
        Payment.check(normalizedHash(transaction.get("hash")).equals(hash), "The node returned a different transaction.");
        String from = nonzero(transaction.getString("from"));
        // A null "to" marks a contract creation, and the receipt must then also have a null "to".
        String to = transaction.isNull("to") ? null : Payment.address(transaction.getString("to"));
        BigInteger value = quantity(transaction.get("value"));
        // A transaction without a receipt is "pending" with no block or fee.
        if (r == JSONObject.NULL) return new PublicReceipt("pending", from, to, value, null, null, ZERO);
        JSONObject receipt = obj(r);
        String blockNumber = receipt.getString("blockNumber");
        String blockHash = normalizedHash(receipt.get("blockHash"));
        BigInteger block = quantity(blockNumber);
        BigInteger latest = before.number;
        // The receipt, the transaction and the head must agree on hash, block number and block
        // hash, and the receipt's block must not be newer than the head.
        Payment.check(normalizedHash(receipt.get("transactionHash")).equals(hash)
            && blockNumber.equals(transaction.opt("blockNumber"))
            && blockHash.equals(normalizedHash(transaction.get("blockHash")))
            && latest.compareTo(block) >= 0, "Transaction block and receipt disagree. Refresh.");
        Payment.check(from.equals(nonzero(receipt.getString("from"))) && (to == null
            ? receipt.isNull("to") : to.equals(Payment.address(receipt.getString("to")))),
            "Transaction addresses and receipt disagree.");
        canonical(blockNumber, blockHash);
        // effectiveGasPrice is used when present; otherwise the transaction's gasPrice is used.
        // The fee is gasUsed times that price.
        BigInteger effective = quantity(receipt.isNull("effectiveGasPrice") ? transaction.get("gasPrice") : receipt.get("effectiveGasPrice"));
        BigInteger fee = quantity(receipt.get("gasUsed")).multiply(effective);
        BigInteger status = quantity(receipt.get("status"));
        Payment.check(status.equals(ZERO) || status.equals(ONE), "Invalid transaction status.");
        return new PublicReceipt(status.equals(ONE) ? "confirmed" : "reverted",
            from, to, value, block, fee, latest.subtract(block).add(ONE));
    }

    public final void network() throws IOException, JSONException {
        BigInteger id = quantity(rpc.request("eth_chainId", new JSONArray()));
        // head() calls this before every block read, so each pinned head comes from the expected
        // chain.
        Payment.check(id.equals(FeeSigner.CHAIN), "RPC is not Robinhood mainnet (4663).");
    }

    public final Quote quoteDeployment(int version, String feePayer, String publicKey) throws IOException, JSONException {
        feePayer = nonzero(feePayer);
        // The fixed verifier's code must match its reviewed hash before an account that depends on
        // it is quoted.
        String calldata = ChainCodec.deployment(version, publicKey);
        Head p = head();
        String h = p.tag;
        verifyVerifier("0x891b273174f1f29653841ff209111227cc3b7d72", h);
        BigInteger nonce = gasNonce(feePayer);
        // The new account's address is the fee wallet's CREATE address at its next nonce, so the
        // quote holds only while that nonce is unused.
        String wallet = ChainCodec.createAddress(feePayer, nonce);
        // The predicted address must have no code and a zero nonce at the pinned head.
        Payment.check(code(wallet, h).equals("0x") && quantity(rpc.request("eth_getTransactionCount",
            new JSONArray().put(wallet).put(h))).signum() == 0, "The predicted account address is already in use.");
        return quoteExact(feePayer, null, wallet, calldata, publicKey, null,
            null, nonce, p);
    }

    public final Quote quoteExact(String from, String to, String account, String data, String key,
        Payment payment, WalletAction action, BigInteger nonce, Head p) throws IOException, JSONException {
        // The simulation runs before estimation, so an unexpected return value stops the quote
        // before any fee is computed.
        simulate(tx(from, to, data), to, key, p);
        BigInteger gas = quantity(rpc.request("eth_estimateGas", new JSONArray().put(tx(from, to, data))));
        Payment.check(gas.signum() > 0, "Robinhood returned an empty gas estimate.");
        // The gas limit adds 20% and the price adds 10%, both rounded up; an estimate of 21000
        // gives a limit of 25200.
        BigInteger fee = gasPrice(), maxFee = plusPercent(10, fee), gasLimit = plusPercent(20, gas);
        // The payer balance is read at "pending" so that unmined spending is already subtracted.
        BigInteger balance = balance(from, "pending");
        canonical(p.tag, p.hash);
        return new Quote(from, to, account, data, key, payment, action, nonce, gasLimit, maxFee, gas, fee, balance, p);
    }

    public final Receipt receipt(String hash, String wallet, String feeWallet, Payment payment) throws IOException, JSONException {
        Payment.check(payment != null && payment.account.equals(nonzero(wallet)), "Payment and account differ.");
        return receiptInternal(hash, wallet, feeWallet, Payment.hex(payment.digest()), false, payment, null);
    }

    public final Receipt receiptInternal(String hash, String wallet, String feeWallet, String digest, boolean deployment,
        Payment payment, WalletAction action) throws IOException, JSONException {
        hash = normalizedHash(hash);
        wallet = nonzero(wallet);
        // A null fee wallet is left null and skips the fee-payer check; any other value must be a
        // nonzero address.
        feeWallet = feeWallet != null ? nonzero(feeWallet) : feeWallet;
        Payment.check(!deployment || feeWallet != null, "Expected fee payer is required for this deployment.");
        // Only non-deployment digests are normalized, because deployments check the created
        // address instead of events.
        digest = !deployment ? normalizedHash(digest) : digest;
        Head p = head();
        Object rec = rpc.request("eth_getTransactionReceipt", new JSONArray().put(hash));
        BigInteger timestamp = p.timestamp;
        // Without a receipt, the transaction lookup decides between "unseen" and "pending";
        // neither has a block or fee, and confirmations are zero.
        if (rec == JSONObject.NULL) {
            Object tx = rpc.request("eth_getTransactionByHash", new JSONArray().put(hash));
            if (tx != JSONObject.NULL) Payment.check(normalizedHash(obj(tx).get("hash")).equals(hash),
                "The network returned an unexpected transaction.");
            return new Receipt(tx == JSONObject.NULL ? "unseen" : "pending", null, null, ZERO, timestamp, null);
        }
        JSONObject r = obj(rec);
        Payment.check(normalizedHash(r.get("transactionHash")).equals(hash), "Receipt transaction differs from the reviewed transaction.");
        Payment.check(feeWallet == null || feeWallet.equals(Payment.address(r.getString("from"))),
            "Receipt fee payer differs from the review.");
        // A deployment receipt must have a null target; any other receipt must target the wallet.
        Payment.check(deployment ? r.isNull("to") : wallet.equals(Payment.address(r.getString("to"))),
            "Receipt target differs from the review.");
        String blockNumber = r.getString("blockNumber");
        String blockHash = normalizedHash(r.get("blockHash"));
        BigInteger block = quantity(blockNumber);
        BigInteger latest = p.number;
        // A receipt newer than the head means the node answered from a different view of the
        // chain, so the caller must refresh.
        Payment.check(latest.compareTo(block) >= 0, "Receipt is newer than the current head. Refresh.");
        canonical(blockNumber, blockHash);
        // Counting includes the receipt's block: mined at 100 with head 102 gives 3 confirmations.
        BigInteger confirmations = latest.subtract(block).add(ONE);
        BigInteger effective = quantity(r.isNull("effectiveGasPrice") ? obj(rpc.request("eth_getTransactionByHash",
            new JSONArray().put(hash))).get("gasPrice") : r.get("effectiveGasPrice"));
        BigInteger fee = quantity(r.get("gasUsed")).multiply(effective);
        BigInteger status = quantity(r.get("status"));
        Payment.check(status.equals(ZERO) || status.equals(ONE), "Invalid transaction receipt status.");
        // A reverted transaction returns before any log or address check, with its fee and
        // confirmations but no realized amount.
        if (status.equals(ZERO)) return new Receipt("reverted", block, fee, confirmations, timestamp, null);
        BigInteger realized = null;
        // For deployments the created address must equal the address predicted from the fee
        // wallet's nonce.
        if (deployment) Payment.check(wallet.equals(Payment.address(r.getString("contractAddress"))),
            "Created account differs from the predicted address.");
        else {
            JSONArray logs = r.getJSONArray("logs");
            int matches = 0;
            for (int i = 0; i < logs.length(); i++) {
                JSONObject log = logs.getJSONObject(i);
                if (action != null) {
                    BigInteger amount = action.eventResult(log);
                    if (amount != null) {
                        matches++;
                        // Only swaps record the amount from the matching event; approvals leave
                        // realized null.
                        if (!action.approval) realized = amount;
                    }
                } else if (paidLog(log, wallet, digest, payment)) matches++;
            }
            // Exactly one match is required, so both a missing event and a repeated matching event
            // reject the receipt.
            Payment.check(matches == 1, "The mined transaction did not emit exactly one event matching the review.");
        }
        return new Receipt("confirmed", block, fee, confirmations, timestamp, realized);
    }

    // Fees, balances, nonces, the smart-account digest and token rules are all rechecked at one canonical block.
    public final void recheck(Quote q, BigInteger gas, BigInteger fee) throws IOException, JSONException {
        // Gas must fit in 64 bits and the price in 256 bits, and both must be positive.
        Payment.check(gas.signum() > 0 && gas.bitLength() <= 64 && fee.signum() > 0 && fee.bitLength() <= 256,
            "Invalid reviewed fee.");
        // Only quotes built by quoteExact carry calldata; planned payment and action quotes have
        // null data and must be requoted exactly first.
        Payment.check(q.data != null, "An exact, signed-calldata quote is required.");
        Head p = head();
        // The block the quote was made at must still be canonical, so a reorganization since
        // quoting forces a new review.
        canonical("0x" + q.block.toString(16), q.blockHash);
        // A review lasts 300 seconds: quoted at 1000, it is rejected once the head's timestamp passes 1300.
        Payment.check(p.timestamp.compareTo(q.timestamp.add(BigInteger.valueOf(300))) <= 0,
            "Fee review expired. Prepare a fresh review.");
        Payment.check(gasNonce(q.from).equals(q.nonce), "Fee-account nonce changed. Check activity before sending.");
        String key = q.publicKey, h = p.tag;
        // The quote's contents decide which check runs again: action, then payment, otherwise a
        // deployment with the same verifier and empty-address checks as quoteDeployment.
        if (q.action != null) checkAction(q.action, key, p);
        else if (q.payment != null) checkPayment(q.payment, key, p);
        else {
            verifyVerifier("0x891b273174f1f29653841ff209111227cc3b7d72", h);
            Payment.check(code(q.account, h).equals("0x")
                && quantity(rpc.request("eth_getTransactionCount", new JSONArray().put(q.account).put(h))).signum() == 0,
                "Deployment address is already used.");
        }
        // The reviewed gas and price are added to the call so that the simulation and estimate run
        // under the same limits the transaction will use.
        JSONObject transaction = tx(q.from, q.to, q.data).put("gas", "0x" + gas.toString(16))
            .put("gasPrice", "0x" + fee.toString(16));
        simulate(transaction, q.to, key, p);
        // The new estimate must not exceed the reviewed gas, the current price must not exceed the
        // reviewed price, and the payer must cover gas times price at "pending".
        Payment.check(quantity(rpc.request("eth_estimateGas", new JSONArray().put(transaction))).compareTo(gas) <= 0
            && gasPrice().compareTo(fee) <= 0
            && balance(q.from, "pending").compareTo(gas.multiply(fee)) >= 0, "The reviewed fee no longer covers this transaction.");
        canonical(h, p.hash);
    }

    public final void simulate(JSONObject txParams, String to, String key, Head p) throws IOException, JSONException {
        // The call runs at the head's tag, so the simulation sees the same state as the other
        // checks.
        String result = str(rpc.request("eth_call", new JSONArray().put(txParams).put(p.tag)));
        if (to == null) {
            // A null target means deployment; the returned runtime code is decoded and must match
            // the requested version, the fixed verifier, the key, and zero second key and
            // threshold.
            ChainCodec.Keys keys = ChainCodec.decodeWallet(result);
            Payment.check(ChainCodec.deployment(keys.version, key).equalsIgnoreCase(txParams.getString("data")),
                "Simulated wallet version differs from the requested deployment.");
            Payment.check(keys.verifier.equals("0x891b273174f1f29653841ff209111227cc3b7d72") && keys.primary.equals(normalizedHash(key))
                && keys.second.equals("0x" + ChainCodec.ZERO_WORD) && keys.threshold.equals("0x" + ChainCodec.ZERO_WORD),
                "The simulated deployment returned a different account.");
        } else if (txParams.getString("data").startsWith(WebsiteRoute.EXEC)) {
            Payment.check(integerWord(result).signum() > 0, "The router delivered no tokens.");
        } else Payment.check(result.equals("0x"), "Unexpected payment simulation result.");
    }

    public final String[] tokenIdentity(String address) throws IOException, JSONException {
        Head p = head();
        address = nonzero(address);
        String h = p.tag;
        // An address without code is rejected before any name or symbol read.
        Payment.check(!code(address, h).equals("0x"), "No contract at this address on Robinhood.");
        String name;
        String symbol = "";
        // The name and symbol reads fall back to empty when the call or decoding fails, so a token
        // without them can still be shown.
        try { name = ChainCodec.tokenName(call(address, "0x06fdde03", h)); } catch (Exception ignored) { name = ""; }
        try { symbol = ChainCodec.symbol(call(address, "0x95d89b41", h)); } catch (Exception ignored) { }
        // "Token" is the placeholder withAsset uses when the symbol read fails, so here it is
        // treated as having no symbol.
        if ("Token".equals(symbol)) symbol = "";
        canonical(h, p.hash);
        return new String[] { name, symbol };
    }

    public final void verifyApprovalToken(String token, String owner, String block) throws IOException, JSONException {
        // Decimals must fit in 8 bits (0 to 255); a larger value rejects the token.
        Payment.check(integerWord(call(token, ChainCodec.selector("decimals()"), block)).
            bitLength() <= 8, "Token decimals unavailable.");
        // balanceOf is called only to prove it answers for the owner; its result is discarded.
        tokenBalance(token, owner, block);
        // ERC-721 and ERC-1155 interface ids.
        for (String id : new String[] {"80ac58cd", "d9b67a26"}) try {
            // The probe passes one interface id padded to a word. Any return other than exactly
            // one counts as no support, and a call that throws IOException is ignored.
            String result = call(token, ChainCodec.selector("supportsInterface(bytes4)") + id + ChainCodec.ZERO_WORD.substring(8), block);
            Payment.check(!("0x" + ChainCodec.uintWord(ONE)).equalsIgnoreCase(result), "NFT approvals are unsupported.");
        } catch (IOException ignored) { }
    }

    public final void verifyVerifier(String verifier, String block) throws IOException, JSONException {
        Payment.check(ChainCodec.hash(code(verifier, block)).equals("0x9ed2ceb8a9955d15daa587e02902db5ad391916861ff3d4da59b72feaa796700"),
            "Unexpected post-quantum verifier code.");
    }

    public final Snapshot withAsset(Head p, String account, String token, BigInteger gasPrice,
        BigInteger accountBalance, BigInteger payerBalance) throws IOException, JSONException {
        BigInteger tokenBalance = null;
        String symbol = null;
        int decimals = -1;
        // A blank token or the zero address means the native coin only, so the token fields stay
        // null with decimals -1.
        if (present(token) && !Payment.address(token).equals("0x0000000000000000000000000000000000000000")) {
            token = nonzero(token);
            String h = p.tag;
            Payment.check(!code(token, h).equals("0x"), "This token address has no contract on Robinhood.");
            // The token balance is read only when an account is given.
            if (present(account)) tokenBalance = tokenBalance(token, nonzero(account), h);
            try {
                BigInteger value = integerWord(call(token, ChainCodec.selector("decimals()"), h));
                // Decimals outside 0 to 255 leave the value at -1, meaning unknown.
                if (value.bitLength() <= 8) decimals = value.intValue();
            } catch (Exception ignored) { }
            try { symbol = ChainCodec.symbol(call(token, ChainCodec.selector("symbol()"), h)); }
            catch (Exception ignored) { symbol = "Token"; }
        }
        return new Snapshot(p, gasPrice, accountBalance, payerBalance, tokenBalance, symbol, decimals);
    }

    public final Quote planAction(String feePayer, WalletAction a, String key) throws IOException, JSONException {
        feePayer = nonzero(feePayer);
        Head p = head();
        // Checks run at one head, and the fee wallet's nonce, price and pending balance are read
        // before the canonical check closes the plan.
        checkAction(a, key, p);
        BigInteger nonce = gasNonce(feePayer);
        BigInteger fee = gasPrice();
        BigInteger maxCost = plusPercent(10, fee);
        BigInteger balance = balance(feePayer, "pending");
        canonical(p.tag, p.hash);
        // The quote has null data and null estimated gas, so recheck refuses it until it is
        // requoted with exact calldata.
        return new Quote(feePayer, a.account, a.account, null, key, null, a, nonce,
            ACTION_GAS_BUDGET, maxCost, null, fee, balance, p);
    }

    public static boolean present(String value) {
        return value != null && !value.isEmpty();
    }

    public static String normalizedHash(Object value) {
        return "0x" + ChainCodec.word(str(value));
    }

    public static BigInteger integerWord(Object value) {
        // The value is formatted through ChainCodec.word and read as unsigned hex, so the result
        // is never negative.
        return new BigInteger(ChainCodec.word(str(value)), 16);
    }

    // Adds the given percentage, rounding up.
    public static BigInteger plusPercent(int percent, BigInteger value) {
        // Rounding up: 10% on 1000 gives 1100, and 10% on 7 gives (770 + 99) / 100 = 8.
        return value.multiply(BigInteger.valueOf(percent + 100L)).add(BigInteger.valueOf(99L))
            .divide(BigInteger.valueOf(100L));
    }

    public final Head head() throws IOException, JSONException {
        // The chain id is checked on every head fetch, so a switched RPC endpoint fails before any
        // block is pinned.
        network();
        // Full transactions are not requested (false), because only the block's number, timestamp
        // and hash are used.
        return new Head(obj(rpc("eth_getBlockByNumber", "latest", Boolean.FALSE)));
    }

    public final String call(String to, String data, String block) throws IOException, JSONException {
        return str(rpc("eth_call", new JSONObject().put("to", to).put("data", data), block));
    }

    public final BigInteger balance(String address, String block) throws IOException, JSONException {
        return quantity(rpc("eth_getBalance", address, block));
    }

    public final String code(String address, String block) throws IOException, JSONException {
        return str(rpc("eth_getCode", address, block));
    }

    public final BigInteger tokenBalance(String token, String owner, String block) throws IOException, JSONException {
        return integerWord(call(token, ChainCodec.selector("balanceOf(address)") + ChainCodec.addrWord(owner), block));
    }

    public final BigInteger allowanceAt(String token, String owner, String spender, String block) throws IOException, JSONException {
        return integerWord(call(token,
            ChainCodec.selector("allowance(address,address)") + ChainCodec.addrWord(owner) + ChainCodec.addrWord(spender),
            block));
    }

    public final BigInteger allowance(String token, String owner, String spender) throws IOException, JSONException {
        // A standalone read: it takes its own head and confirms it stays canonical after reading.
        Head p = head();
        String tokenAddress = nonzero(token);
        String ownerAddress = nonzero(owner);
        String spenderAddress = nonzero(spender);
        String h = p.tag;
        BigInteger value = allowanceAt(tokenAddress, ownerAddress, spenderAddress, h);
        canonical(h, p.hash);
        return value;
    }

    public final Snapshot snapshot(String account, String payer, String token) throws IOException, JSONException {
        Head p = head();
        String h = p.tag;
        // A blank account or payer gives a null balance and no RPC read.
        BigInteger accountBalance = present(account) ? balance(nonzero(account), h) : null;
        BigInteger payerBalance = present(payer) ? balance(nonzero(payer), h) : null;
        Snapshot snapshot = withAsset(p, account, token, gasPrice(), accountBalance, payerBalance);
        canonical(h, p.hash);
        return snapshot;
    }

    // Continues the previous scan when it was made for the same key and fee wallet on a block that is still canonical.
    public final HomeScan resumeHomeScan(String key, String feePayer, Head p) {
        HomeScan scan = new HomeScan(key, feePayer);
        HomeScan previous = this.homeScan;
        if (previous != null && key.equals(previous.key) && feePayer.equals(previous.feePayer)) {
            Head previousHead = previous.head;
            BigInteger latest = p.number;
            // A previous head newer than the current one means the node is behind, so discovery
            // starts over.
            if (previousHead.number.compareTo(latest) <= 0) {
                try {
                    if (previousHead.number.equals(latest)) {
                        // At the same height, a different hash means a reorganization, so nothing
                        // is reused.
                        if (!previousHead.hash.equals(p.hash)) return scan;
                    } else {
                        // An older head is reused only if it is still canonical; any failure here
                        // also starts a fresh scan.
                        canonical(previousHead.tag, previousHead.hash);
                    }
                } catch (Exception exception) {
                    return scan;
                }
                // Only the nonce and the found accounts carry over; verifiers start empty, so
                // verifier code is checked again once in each new scan.
                scan.nonce = previous.nonce;
                scan.accounts.putAll(previous.accounts);
            }
        }
        return scan;
    }

    public final void inspectHomeAccount(HomeScan scan, String account, Head p) throws IOException,
            JSONException {
        // The fee wallet itself is never recorded, so it cannot appear in accounts.
        if (account.equals(scan.feePayer)) return;
        LinkedHashMap<String, Integer> accounts = scan.accounts;
        // Accounts already found are not inspected again, so resumed scans only probe new
        // addresses.
        if (accounts.containsKey(account)) return;
        String h = p.tag;
        String bytecode = code(account, h);
        if (bytecode.equals("0x")) return;
        ChainCodec.Keys keys;
        // Code that does not decode as a wallet is skipped, not treated as an error.
        try { keys = ChainCodec.decodeWallet(bytecode); } catch (IllegalArgumentException ignored) { return; }
        // Wallets controlled by another key are ignored.
        if (!keys.primary.equals(scan.key)) return;
        LinkedHashSet<String> verified = scan.verifiers;
        // Verifier code hashes are checked once per scan and cached in scan.verifiers.
        if (!verified.contains(keys.verifier)) {
            if (!ChainCodec.hash(code(keys.verifier, h))
                    .equals("0x9ed2ceb8a9955d15daa587e02902db5ad391916861ff3d4da59b72feaa796700")) return;
            verified.add(keys.verifier);
        }
        // Only accounts with the matching key and a verifier whose code passes the check are
        // recorded, with their version.
        accounts.put(account, keys.version);
    }

    public final Attestation attest(String wallet, String expectedKey) throws IOException, JSONException {
        Head p = head();
        // The wallet is checked to be nonzero here, and canonical() afterwards confirms the
        // attestation's block was not reorganized.
        Attestation attestation = attest(nonzero(wallet), expectedKey, p);
        canonical(p.tag, p.hash);
        return attestation;
    }

    public final Quote planPayment(String feePayer, Payment p, String key) throws IOException, JSONException {
        feePayer = nonzero(feePayer);
        Head head = head();
        checkPayment(p, key, head);
        BigInteger nonce = gasNonce(feePayer);
        BigInteger fee = gasPrice();
        BigInteger maxCost = plusPercent(10, fee);
        BigInteger balance = balance(feePayer, "pending");
        canonical(head.tag, head.hash);
        return new Quote(feePayer, p.account, p.account, null, key, p, null, nonce, PAYMENT_GAS_BUDGET,
            maxCost, null, fee, balance, head);
    }

    public static JSONObject tx(String from, String to, String data) throws JSONException {
        // Value is always zero. The target is left out for deployments, and that absence is what
        // simulate treats as a deployment.
        JSONObject result = new JSONObject().put("from", from).put("data", data).put("value", "0x0");
        if (to != null) result.put("to", to);
        return result;
    }

    public final WebsiteRoute websiteTermsAt(String account, String spender, BigInteger value,
        String routeData, Head p) throws IOException, JSONException {
        // Any IOException from the inspection call is rethrown with guidance on the supported
        // route shapes, and the node's message is appended.
        try { return new WebsiteRoute(call(account, WebsiteRoute.inspect(spender, value, routeData), p.tag)); }
        catch (IOException exception) { throw new IOException("Could not verify this Uniswap route. V4 accounts support one " +
            "V4 pool. For exact-input V3 routes, select a V5 account in Settings → Robinhood account. Split routes " +
            "and payouts to other addresses are unsupported. " + exception.getMessage(), exception); }
    }

    public static boolean paidLog(JSONObject log, String account, String digest, Payment payment) throws JSONException {
        // Logs flagged as removed, or emitted by any other address, never match.
        if (log.optBoolean("removed") || !account.equals(Payment.address(log.getString("address")))) return false;
        JSONArray topics = log.getJSONArray("topics");
        if (topics.length() != 4 || !ChainCodec.PAID_TOPIC.equals(topics.optString(0))
            || !digest.equals(normalizedHash(topics.get(1)))) return false;
        // Without a payment, only the event topic and digest are compared.
        if (payment == null) return true;
        // With a payment, the nonce and token topics and the data (recipient word followed by
        // amount word, in any hex case) must all match.
        return normalizedHash(topics.get(2)).equals("0x" + ChainCodec.uintWord(new BigInteger(payment.nonce)))
            && normalizedHash(topics.get(3)).equals("0x" + ChainCodec.addrWord(payment.token))
            && log.getString("data").equalsIgnoreCase("0x" + ChainCodec.addrWord(payment.recipient)
                + ChainCodec.uintWord(new BigInteger(payment.amount)));
    }

    /**
     * Account state from one head: decoded keys, the nonce and the head's timestamp.
     */
    public static final class Attestation {
        public final int version;
        public final String secondPublicKey;
        public final BigInteger threshold, nonce, timestamp;

        public Attestation(ChainCodec.Keys keys, BigInteger nonce, Head p) {
            version = keys.version;
            secondPublicKey = keys.second;
            // The threshold word becomes an unsigned number, so checkPayment can compare amounts
            // against it.
            threshold = RobinhoodChain.integerWord(keys.threshold);
            this.nonce = nonce;
            timestamp = p.timestamp;
        }
    }

    /**
     * One listed account; version 0 marks the fee wallet or an account that could not be
     * confirmed, and balance is null when it was not read.
     */
    public static final class HomeAccount {
        public final String address;
        public final int version;
        public final boolean fee;
        public final BigInteger balance;

        public HomeAccount(String address, int version, boolean fee, BigInteger balance) {
            this.address = address;
            this.version = version;
            this.fee = fee;
            this.balance = balance;
        }
    }

    /**
     * Result of homeBalances: total is null unless discovery and every balance read succeeded, and
     * the account list cannot be modified.
     */
    public static final class HomeBalances {
        public final Snapshot selected;
        public final List<HomeAccount> accounts;
        public final BigInteger total;
        public final boolean discoveryComplete;
        public final String tokenError;

        public HomeBalances(Snapshot selected, ArrayList<HomeAccount> accounts,
                     BigInteger total, boolean discoveryComplete, String tokenError) {
            this.selected = selected;
            this.accounts = Collections.unmodifiableList(accounts);
            this.total = total;
            this.discoveryComplete = discoveryComplete;
            this.tokenError = tokenError;
        }
    }

    /**
     * Transaction status seen by lookup: state is unseen, pending, confirmed or reverted, and
     * block, fee and value are null until they are known.
     */
    public static final class PublicReceipt {
        public final String state;
        public final String from;
        public final String to;
        public final BigInteger value;
        public final BigInteger block;
        public final BigInteger fee;
        public final BigInteger confirmations;

        public PublicReceipt(String state, String from, String to, BigInteger value, BigInteger block,
                BigInteger fee, BigInteger confirmations) {
            this.state = state;
            this.from = from;
            this.to = to;
            this.value = value;
            this.block = block;
            this.fee = fee;
            this.confirmations = confirmations;
        }
    }

    /**
     * A fee quote pinned to one head; data is null for planned quotes and set only by quoteExact.
     */
    public static final class Quote {
        public final WalletAction action;
        public final String from;
        public final String to;
        public final String account;
        public final String data;
        public final String publicKey;
        public final Payment payment;
        public final BigInteger nonce;
        public final BigInteger gasLimit;
        public final BigInteger gasPrice;
        public final BigInteger estimatedGas;
        public final BigInteger estimatedFee;
        public final BigInteger maxFee;
        public final BigInteger payerBalance;
        public final BigInteger block;
        public final BigInteger timestamp;
        public final String blockHash;

        public Quote(String from, String to, String account, String data, String publicKey, Payment payment,
              WalletAction action, BigInteger nonce, BigInteger gasLimit, BigInteger gasPrice,
              BigInteger estimatedGas, BigInteger estimatedGasPrice, BigInteger payerBalance,
              Head p) {
            this.action = action;
            this.from = from;
            this.to = to;
            this.account = account;
            this.data = data;
            this.publicKey = publicKey;
            this.payment = payment;
            this.nonce = nonce;
            this.gasLimit = gasLimit;
            // Holds the raised price (+10%), not the current price, which is used only for
            // estimatedFee.
            this.gasPrice = gasPrice;
            this.estimatedGas = estimatedGas;
            // estimatedFee is estimated gas times the current price, and is null when no estimate
            // exists.
            this.estimatedFee = estimatedGas == null ? null : estimatedGas.multiply(estimatedGasPrice);
            // With a limit of 25200 and a price of 8, maxFee is 201600.
            this.maxFee = gasLimit.multiply(gasPrice);
            this.payerBalance = payerBalance;
            block = p.number;
            timestamp = p.timestamp;
            blockHash = p.hash;
        }
    }

    /**
     * Balances at one head; tokenDecimals -1 means unknown, and a null balance was not read.
     */
    public static final class Snapshot {
        public final BigInteger block, gasPrice, accountBalance, payerBalance, tokenBalance;
        public final String tokenSymbol;
        public final int tokenDecimals;

        public Snapshot(Head p, BigInteger fee, BigInteger account, BigInteger payer,
                 BigInteger token, String symbol, int decimals) {
            block = p.number;
            gasPrice = fee;
            accountBalance = account;
            payerBalance = payer;
            tokenBalance = token;
            tokenSymbol = symbol;
            tokenDecimals = decimals;
        }
    }

    /**
     * The pinned head block. tag is the number exactly as the node wrote it: the block parameter of
     * every read at this head, and the text canonical() compares.
     */
    public static final class Head {
        public final BigInteger number, timestamp;
        public final String tag, hash;

        public Head(JSONObject block) throws JSONException {
            tag = str(block.get("number"));
            number = quantity(tag);
            timestamp = quantity(block.get("timestamp"));
            hash = normalizedHash(block.get("hash"));
        }
    }

    /**
     * Owned-account discovery for one key and fee wallet: the accounts found with their versions,
     * the verifiers already checked, the next fee-wallet nonce to probe and the head it was made at.
     */
    public static final class HomeScan {
        public final String key, feePayer;
        public final LinkedHashMap<String, Integer> accounts = new LinkedHashMap<>();
        public final LinkedHashSet<String> verifiers = new LinkedHashSet<>();
        /**
         * The next fee-wallet nonce to probe; a fresh scan starts at zero.
         */
        public BigInteger nonce = ZERO;
        /**
         * Null until homeBalances finishes, and stored only after the head passes the canonical
         * check.
         */
        public Head head;

        public HomeScan(String key, String feePayer) {
            this.key = key;
            this.feePayer = feePayer;
        }
    }

    /**
     * A receipt check: state is unseen, pending, confirmed or reverted; block and fee are null until
     * a receipt exists; timestamp is the head's; realized is a swap's output.
     */
    public static final class Receipt {
        public final String state;
        public final BigInteger block, fee, confirmations, timestamp, realized;

        public Receipt(String state, BigInteger block, BigInteger fee, BigInteger confirmations,
                BigInteger timestamp, BigInteger realized) {
            this.state = state;
            this.block = block;
            this.fee = fee;
            this.confirmations = confirmations;
            this.timestamp = timestamp;
            this.realized = realized;
        }
    }

    /** The safe block's time with the fee wallet's and the account's nonces read at it. */
    public static final class SafeBlock {
        public final BigInteger timestamp, feeNonce, accountNonce;

        public SafeBlock(BigInteger timestamp, BigInteger feeNonce, BigInteger accountNonce) {
            this.timestamp = timestamp;
            this.feeNonce = feeNonce;
            this.accountNonce = accountNonce;
        }
    }
}
