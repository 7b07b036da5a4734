/*
 * Stand-in for the network hosts the app names, for tests and the start command:
 * rpc.mainnet.chain.robinhood.com (Robinhood Chain JSON-RPC, chain 4663), ethereum-rpc.publicnode.com
 * (Ethereum JSON-RPC, chain 1), robinscanner.example (the Etherscan-style explorer API the app calls
 * Robinscanner; its real address is not in the tree, so the app names this placeholder) and
 * api.geckoterminal.com (GeckoTerminal). One HTTPS server on 127.0.0.1:443 answers them all; the app
 * reaches it only through JVM settings (pom.xml: a hosts file and a trust store made at build time).
 *
 * Every answer is computed from this state, which a test or the start command writes:
 *   Network.start();                               // binds once per JVM; the state starts empty
 *   Network.Chain chain = Network.robinhood;       // or Network.ethereum
 *   chain.account(address).balance = ...;          // also .nonce and .code
 *   chain.token(address, "Name", "SYM", 18).balances.put(holder, amount);
 *   chain.transfer(token, from, to, amount);       // or chain.approve(token, owner, spender, amount)
 *   Network.Tx tx = chain.send(from, to, value, input).log(address, data, topics...); tx.status = 0;
 *   chain.mine();                                  // a block holding every pending transaction
 *   Network.pool("robinhood", address, "A / B", base, quote, 1000.0).candle(base, time, o, h, l, c, v);
 *   Network.marketStatus = 503;                    // GeckoTerminal then answers with this status
 * It runs no contract code: eth_call answers the ERC-20 reads of the tokens in the state (other
 * selectors revert), a call to an address without code returns "0x", and any other call is a
 * JSON-RPC error. eth_sendRawTransaction decodes a legacy EIP-155 transaction, recovers its sender
 * and queues it. No history is kept: every block up to the head reads the current state.
 * No contract whose code the app pins by hash (verifier, Permit2, routers, quoters) is matched.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.KeccakDigest;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Network {
    public static final String TRANSFER = topic("Transfer(address,address,uint256)"),
            APPROVAL = topic("Approval(address,address,uint256)");
    /** Runtime code given to tokens: it only marks them as contracts, the stand-in never runs it. */
    public static final String TOKEN_CODE = "0x5f5ffd";

    public static Chain robinhood, ethereum;
    public static final List<Pool> pools = new ArrayList<>();
    public static volatile int marketStatus = 200;

    /**
     * Clears the state and serves it on 127.0.0.1:443. The server is made once per JVM and kept in
     * the system properties, so a second class loader (another Robolectric sandbox) takes it over
     * with its own state instead of failing to bind. Its key store comes from -Dstandin.keystore.
     */
    public static synchronized void start() throws Exception {
        robinhood = new Chain(4663);
        ethereum = new Chain(1);
        synchronized (pools) { pools.clear(); }
        marketStatus = 200;
        HttpsServer server = (HttpsServer) System.getProperties().get("standin.server");
        if (server == null) {
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
                keys.load(in, password);
            }
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(managers.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            System.getProperties().put("standin.server", server);
        } else server.removeContext("/");
        server.createContext("/", Network::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            URI uri = exchange.getRequestURI();
            if (host.equals("rpc.mainnet.chain.robinhood.com") || host.equals("ethereum-rpc.publicnode.com")) {
                Chain chain = host.startsWith("rpc.") ? robinhood : ethereum;
                String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                synchronized (chain) { body = chain.rpc(request); }
            } else if (host.equals("robinscanner.example")) {
                Map<String, String> query = query(uri.getRawQuery());
                Chain chain = "1".equals(query.get("chainid")) ? ethereum : robinhood;
                synchronized (chain) { body = chain.explorer(query); }
            } else if (host.equals("api.geckoterminal.com")) {
                status = marketStatus;
                body = status != 200 ? "{\"errors\":[{\"status\":\"" + status + "\"}]}" : market(uri.getPath(), query(uri.getRawQuery()));
                if (body == null) { status = 404; body = "{\"errors\":[{\"status\":\"404\",\"title\":\"Not Found\"}]}"; }
            } else { status = 404; body = "{}"; }
        } catch (Exception e) {
            status = 400;
            body = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) map.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    /** A JSON-RPC error; code 3 is a revert, whose data is the revert data. */
    public static final class RpcError extends Exception {
        final int code;
        final String data;
        RpcError(int code, String message, String data) { super(message); this.code = code; this.data = data; }
    }

    static RpcError fail(String message) { return new RpcError(-32000, message, null); }

    public static final class Account {
        public BigInteger balance = BigInteger.ZERO;
        public long nonce;
        public String code = "0x";
    }

    public static final class Token {
        public final String address, name, symbol;
        public final int decimals;
        public final Map<String, BigInteger> balances = new HashMap<>();
        /** Keyed by owner + spender, both lowercase. */
        public final Map<String, BigInteger> allowances = new HashMap<>();
        Token(String address, String name, String symbol, int decimals) {
            this.address = address; this.name = name; this.symbol = symbol; this.decimals = decimals;
        }
        public BigInteger balance(String holder) { return balances.getOrDefault(addr(holder), BigInteger.ZERO); }
        public BigInteger allowance(String owner, String spender) {
            return allowances.getOrDefault(addr(owner) + addr(spender), BigInteger.ZERO);
        }
    }

    public static final class Log {
        public final String address, data;
        public final List<String> topics;
        long index;
        Log(String address, String data, List<String> topics) { this.address = address; this.data = data; this.topics = topics; }
    }

    public static final class Tx {
        public String hash, from, to, input, contractAddress;
        public BigInteger value, gasPrice, gas, gasUsed;
        public long nonce;
        /** Receipt status once mined: 1 success, 0 reverted (logs and effects then dropped). */
        public int status = 1;
        public final List<Log> logs = new ArrayList<>();
        public Block block;
        Runnable effect;
        public Tx log(String address, String data, String... topics) {
            logs.add(new Log(addr(address), data, Arrays.asList(topics)));
            return this;
        }
    }

    public static final class Block {
        public final long number, timestamp;
        public final String hash, parentHash;
        public final List<Tx> txs = new ArrayList<>();
        Block(long number, long timestamp, String parentHash, String salt) {
            this.number = number; this.timestamp = timestamp; this.parentHash = parentHash;
            hash = "0x" + Hex.toHexString(keccak((number + ":" + timestamp + ":" + parentHash + ":" + salt).getBytes(StandardCharsets.UTF_8)));
        }
    }

    public static final class Chain {
        public final long id;
        /**
         * The gas price stays at this value unless a test changes the field, while a live node's
         * price moves with demand.
         */
        public BigInteger gasPrice = BigInteger.valueOf(10_000_000L);
        public final List<Block> blocks = new ArrayList<>();
        public final Map<String, Account> accounts = new HashMap<>();
        public final Map<String, Token> tokens = new HashMap<>();
        public final Map<String, Tx> txs = new LinkedHashMap<>();
        public final List<Tx> pending = new ArrayList<>();

        Chain(long id) {
            this.id = id;
            blocks.add(new Block(0, 1_700_000_000L, "0x" + "0".repeat(64), "genesis" + id));
        }

        public Block head() { return blocks.get(blocks.size() - 1); }

        public synchronized Account account(String address) {
            return accounts.computeIfAbsent(addr(address), a -> new Account());
        }

        public synchronized Token token(String address, String name, String symbol, int decimals) {
            Token token = new Token(addr(address), name, symbol, decimals);
            tokens.put(token.address, token);
            account(address).code = TOKEN_CODE;
            return token;
        }

        /** Queues a transaction as if its sender had signed it; mine() includes it. */
        public synchronized Tx send(String from, String to, BigInteger value, String input) {
            Tx tx = new Tx();
            tx.from = addr(from);
            tx.to = to == null ? null : addr(to);
            tx.value = value;
            tx.input = input;
            tx.nonce = nonce(tx.from, true);
            tx.gasPrice = gasPrice;
            tx.gas = intrinsic(tx.to, input);
            tx.hash = "0x" + Hex.toHexString(keccak((id + ":" + tx.from + ":" + tx.nonce + ":" + input).getBytes(StandardCharsets.UTF_8)));
            return queue(tx);
        }

        private Tx queue(Tx tx) {
            txs.put(tx.hash, tx);
            pending.add(tx);
            return tx;
        }

        /** An ERC-20 transfer sent by from, with its Transfer event; balances move when mined. */
        public synchronized Tx transfer(String token, String from, String to, BigInteger amount) {
            Token t = tokens.get(addr(token));
            Tx tx = send(from, token, BigInteger.ZERO, "0xa9059cbb" + word(to) + word(amount));
            tx.log(token, "0x" + word(amount), TRANSFER, "0x" + word(from), "0x" + word(to));
            tx.effect = () -> {
                t.balances.put(addr(from), t.balance(from).subtract(amount));
                t.balances.put(addr(to), t.balance(to).add(amount));
            };
            return tx;
        }

        /** An ERC-20 approve sent by owner, with its Approval event; the allowance is set when mined. */
        public synchronized Tx approve(String token, String owner, String spender, BigInteger amount) {
            Token t = tokens.get(addr(token));
            Tx tx = send(owner, token, BigInteger.ZERO, "0x095ea7b3" + word(spender) + word(amount));
            tx.log(token, "0x" + word(amount), APPROVAL, "0x" + word(owner), "0x" + word(spender));
            tx.effect = () -> t.allowances.put(addr(owner) + addr(spender), amount);
            return tx;
        }

        /** Appends a block holding every pending transaction, applying each one that succeeds. */
        public synchronized Block mine() {
            // Blocks are 2 seconds apart on both chains, while Ethereum mainnet makes one every 12
            // seconds.
            Block block = new Block(head().number + 1, head().timestamp + 2, head().hash, String.join(",", hashes(pending)));
            long logs = 0;
            for (Tx tx : pending) {
                tx.block = block;
                block.txs.add(tx);
                for (Log log : tx.logs) log.index = logs++;
                // Gas used is only the intrinsic cost of the transaction data, since no code runs.
                // A real node adds the gas spent in execution.
                tx.gasUsed = intrinsic(tx.to, tx.input).min(tx.gas);
                Account sender = account(tx.from);
                sender.balance = sender.balance.subtract(tx.gasUsed.multiply(tx.gasPrice));
                sender.nonce++;
                if (tx.status == 0) { tx.logs.clear(); continue; }
                sender.balance = sender.balance.subtract(tx.value);
                // The contract address is computed, but no code is deployed there, so eth_getCode
                // still gives 0x for it.
                if (tx.to == null) tx.contractAddress = createAddress(tx.from, tx.nonce);
                Account target = account(tx.to == null ? tx.contractAddress : tx.to);
                target.balance = target.balance.add(tx.value);
                if (tx.effect != null) tx.effect.run();
            }
            pending.clear();
            blocks.add(block);
            return block;
        }

        long nonce(String address, boolean pendingToo) {
            long n = accounts.containsKey(addr(address)) ? accounts.get(addr(address)).nonce : 0;
            if (pendingToo) for (Tx tx : pending) if (tx.from.equals(addr(address))) n++;
            return n;
        }

        String rpc(String request) throws JSONException {
            Object parsed = new org.json.JSONTokener(request).nextValue();
            if (!(parsed instanceof JSONArray)) return answer((JSONObject) parsed).toString();
            JSONArray batch = (JSONArray) parsed, answers = new JSONArray();
            for (int i = 0; i < batch.length(); i++) answers.put(answer(batch.getJSONObject(i)));
            return answers.toString();
        }

        private JSONObject answer(JSONObject request) throws JSONException {
            JSONObject reply = new JSONObject().put("jsonrpc", "2.0").put("id", request.opt("id"));
            try {
                Object result = call(request.getString("method"), request.optJSONArray("params"));
                return reply.put("result", result == null ? JSONObject.NULL : result);
            } catch (RpcError e) {
                JSONObject error = new JSONObject().put("code", e.code).put("message", e.getMessage());
                if (e.data != null) error.put("data", e.data);
                return reply.put("error", error);
            } catch (RuntimeException | JSONException e) {
                return reply.put("error", new JSONObject().put("code", -32602).put("message", "invalid params: " + e));
            }
        }

        private Object call(String method, JSONArray p) throws RpcError, JSONException {
            switch (method) {
                case "eth_chainId": return q(id);
                case "eth_blockNumber": return q(head().number);
                case "eth_gasPrice": return q(gasPrice);
                case "eth_getBlockByNumber": {
                    Block b = at(p.get(0));
                    // The block holds only number, hash, parentHash, timestamp and transaction
                    // hashes. The flag asking for full transactions is ignored, and fields a node
                    // returns, such as gasLimit or baseFeePerGas, are absent.
                    return b == null ? null : new JSONObject().put("number", q(b.number)).put("hash", b.hash)
                            .put("parentHash", b.parentHash).put("timestamp", q(b.timestamp))
                            .put("transactions", new JSONArray(hashes(b.txs)));
                }
                case "eth_getBalance": known(p.get(1)); return q(account(p.getString(0)).balance);
                case "eth_getCode": known(p.get(1)); return account(p.getString(0)).code;
                case "eth_getTransactionCount": known(p.get(1));
                    return q(nonce(p.getString(0), "pending".equals(p.get(1))));
                case "eth_getTransactionByHash": {
                    Tx tx = txs.get(p.getString(0).toLowerCase());
                    return tx == null ? null : tx(tx);
                }
                case "eth_getTransactionReceipt": {
                    Tx tx = txs.get(p.getString(0).toLowerCase());
                    return tx == null || tx.block == null ? null : receipt(tx);
                }
                case "eth_getLogs": return logs(p.getJSONObject(0));
                case "eth_call": known(p.get(1)); return ethCall(p.getJSONObject(0));
                case "eth_sendRawTransaction": return sendRaw(p.getString(0));
                // Methods a real node answers, such as eth_estimateGas, eth_feeHistory or
                // eth_getBlockByHash, get method-not-found here.
                default: throw new RpcError(-32601, "the method " + method + " does not exist/is not available", null);
            }
        }

        private Block at(Object tag) throws RpcError, JSONException {
            if (tag instanceof JSONObject) {
                String hash = ((JSONObject) tag).getString("blockHash");
                for (Block b : blocks) if (b.hash.equalsIgnoreCase(hash)) return b;
                throw fail("header for hash not found");
            }
            String t = (String) tag;
            // Safe and finalized give the head here, while on Ethereum they lag behind it. The tag
            // earliest fails to parse as a number and comes back as invalid params.
            if (t.equals("latest") || t.equals("pending") || t.equals("safe") || t.equals("finalized")) return head();
            long n = Long.parseLong(t.substring(2), 16);
            return n < blocks.size() ? blocks.get((int) n) : null;
        }

        private void known(Object tag) throws RpcError, JSONException {
            if (at(tag) == null) throw fail("header not found");
        }

        private Object ethCall(JSONObject c) throws RpcError {
            // Only to and data of the call object are read, so from, value and gas never change
            // the answer.
            String to = c.optString("to", null), data = c.optString("data", "0x").toLowerCase();
            if (to == null) throw fail("stand-in: contract creation is not modelled");
            Token t = tokens.get(addr(to));
            if (t == null) {
                if ("0x".equals(account(to).code)) return "0x";
                throw fail("stand-in: calls to this contract are not modelled");
            }
            String selector = data.length() >= 10 ? data.substring(0, 10) : data;
            switch (selector) {
                case "0x06fdde03": if (data.length() == 10) return string(t.name); break;
                case "0x95d89b41": if (data.length() == 10) return string(t.symbol); break;
                case "0x313ce567": if (data.length() == 10) return "0x" + word(BigInteger.valueOf(t.decimals)); break;
                // Calldata must have exactly the ABI length, so trailing bytes revert here, where
                // Solidity's ABI decoder accepts them.
                case "0x70a08231": if (data.length() == 74) return "0x" + word(t.balance(argument(data, 0))); break;
                case "0xdd62ed3e": if (data.length() == 138)
                    return "0x" + word(t.allowance(argument(data, 0), argument(data, 1))); break;
                default:
            }
            throw new RpcError(3, "execution reverted", "0x");
        }

        private String sendRaw(String raw) throws RpcError {
            byte[] bytes = Hex.decode(raw.substring(2));
            // Only a legacy transaction is accepted. A typed one (EIP-2930 or EIP-1559) starts
            // with its type byte instead of a list header, so it fails here, though real nodes
            // accept it.
            byte[][] f = rlpList(bytes);
            if (f.length != 9) throw fail("rlp: expected a legacy transaction");
            // v is 35 + 2 * chain id + y parity.
            BigInteger v = big(f[6]).subtract(BigInteger.valueOf(35));
            if (v.signum() < 0 || v.shiftRight(1).longValue() != id) throw fail("invalid chain id for signer");
            byte[][] signed = {f[0], f[1], f[2], f[3], f[4], f[5], bytes(BigInteger.valueOf(id)), new byte[0], new byte[0]};
            int parity = v.testBit(0) ? 1 : 0;
            Tx tx = new Tx();
            tx.from = recover(keccak(rlp(signed)), parity, big(f[7]), big(f[8]));
            tx.nonce = big(f[0]).longValue();
            tx.gasPrice = big(f[1]);
            tx.gas = big(f[2]);
            tx.to = f[3].length == 0 ? null : "0x" + Hex.toHexString(f[3]);
            tx.value = big(f[4]);
            tx.input = "0x" + Hex.toHexString(f[5]);
            tx.hash = "0x" + Hex.toHexString(keccak(bytes));
            long expected = nonce(tx.from, true);
            // A nonce above the expected one is refused, while a real node's pool keeps such a
            // transaction until the gap is filled.
            if (tx.nonce != expected) throw fail(tx.nonce < expected ? "nonce too low" : "nonce too high");
            if (tx.gas.compareTo(intrinsic(tx.to, tx.input)) < 0) throw fail("intrinsic gas too low");
            if (account(tx.from).balance.compareTo(tx.gas.multiply(tx.gasPrice).add(tx.value)) < 0)
                throw fail("insufficient funds for gas * price + value");
            // The transaction waits in pending until a test calls mine(), since nothing is mined
            // on a timer as on a live chain.
            return queue(tx).hash;
        }

        private JSONObject tx(Tx tx) throws JSONException {
            return new JSONObject().put("hash", tx.hash).put("from", tx.from).put("to", tx.to == null ? JSONObject.NULL : tx.to)
                    .put("nonce", q(tx.nonce)).put("gas", q(tx.gas)).put("gasPrice", q(tx.gasPrice)).put("value", q(tx.value))
                    .put("input", tx.input)
                    .put("blockNumber", tx.block == null ? JSONObject.NULL : q(tx.block.number))
                    .put("blockHash", tx.block == null ? JSONObject.NULL : tx.block.hash)
                    .put("transactionIndex", tx.block == null ? JSONObject.NULL : q(tx.block.txs.indexOf(tx)));
        }

        private JSONObject receipt(Tx tx) throws JSONException {
            JSONArray logs = new JSONArray();
            for (Log log : tx.logs) logs.put(log(tx, log));
            return new JSONObject().put("transactionHash", tx.hash).put("transactionIndex", q(tx.block.txs.indexOf(tx)))
                    .put("blockNumber", q(tx.block.number)).put("blockHash", tx.block.hash).put("from", tx.from)
                    .put("to", tx.to == null ? JSONObject.NULL : tx.to)
                    .put("contractAddress", tx.contractAddress == null ? JSONObject.NULL : tx.contractAddress)
                    .put("status", q(tx.status)).put("gasUsed", q(tx.gasUsed))
                    .put("effectiveGasPrice", q(tx.gasPrice)).put("logs", logs);
        }

        private JSONObject log(Tx tx, Log log) throws JSONException {
            return new JSONObject().put("address", log.address).put("topics", new JSONArray(log.topics)).put("data", log.data)
                    .put("blockNumber", q(tx.block.number)).put("blockHash", tx.block.hash).put("transactionHash", tx.hash)
                    .put("transactionIndex", q(tx.block.txs.indexOf(tx))).put("logIndex", q(log.index))
                    .put("removed", false);
        }

        private JSONArray logs(JSONObject filter) throws RpcError, JSONException {
            // fromBlock, toBlock and topics must all be present here, while a node defaults the
            // range to latest and treats topics as optional. The filter's own blockHash field is
            // not read.
            Block from = at(filter.get("fromBlock")), to = at(filter.get("toBlock"));
            if (from == null || to == null || from.number > to.number) throw fail("invalid block range params");
            // address must be a single string. A JSON array of addresses, which nodes accept,
            // matches no log here.
            String address = filter.optString("address", null);
            JSONArray topics = filter.getJSONArray("topics");
            JSONArray found = new JSONArray();
            for (long n = from.number; n <= to.number; n++) for (Tx tx : blocks.get((int) n).txs) for (Log log : tx.logs) {
                if (address != null && !address.equalsIgnoreCase(log.address)) continue;
                boolean match = true;
                // Each topic position is compared as a plain string with the log's topic. A null
                // wildcard or an array of alternatives, both allowed by nodes, is not treated as
                // such here.
                for (int i = 0; i < topics.length() && match; i++)
                    match = i < log.topics.size() && topics.getString(i).equalsIgnoreCase(log.topics.get(i));
                if (match) found.put(log(tx, log));
            }
            return found;
        }

        private static List<String> hashes(List<Tx> txs) {
            List<String> list = new ArrayList<>();
            for (Tx tx : txs) list.add(tx.hash);
            return list;
        }

        /** The explorer's records, derived from the mined transactions and their logs. */
        String explorer(Map<String, String> q) throws JSONException {
            String action = q.get("action");
            JSONArray rows = new JSONArray();
            if (action.equals("getcontractcreation")) {
                // Only one address is matched per request, while Etherscan's getcontractcreation
                // takes a comma-separated list.
                for (Tx tx : txs.values()) if (q.get("contractaddresses").equalsIgnoreCase(tx.contractAddress))
                    rows.put(new JSONObject().put("contractAddress", tx.contractAddress).put("contractCreator", tx.from).put("txHash", tx.hash));
                return listing(rows);
            }
            String owner = addr(q.get("address"));
            // startblock, endblock, page and offset are required here. If one is absent, parsing
            // throws and the request answers 400, where Etherscan has defaults.
            long start = Long.parseLong(q.get("startblock")), end = Long.parseLong(q.get("endblock"));
            List<JSONObject> all = new ArrayList<>();
            // The state holds no NFTs, so their listings stay empty.
            for (Block b : blocks) if (b.number >= start && b.number <= end) for (Tx tx : b.txs) {
                // txlist rows carry only block number, time, hash, from, to, value, isError,
                // input, methodId and contractAddress. The explorer's gas, gasPrice, nonce and
                // confirmations fields are absent.
                if (action.equals("txlist") && (owner.equals(tx.from) || owner.equals(tx.to) || owner.equals(tx.contractAddress)))
                    all.add(record(tx, tx.from, tx.to == null ? "" : tx.to).put("value", tx.value.toString())
                            .put("isError", tx.status == 1 ? "0" : "1").put("input", tx.input)
                            .put("methodId", tx.input.length() >= 10 ? tx.input.substring(0, 10) : "0x")
                            .put("contractAddress", tx.contractAddress == null ? "" : tx.contractAddress));
                if (action.equals("tokentx")) for (Log log : tx.logs) {
                    Token t = tokens.get(log.address);
                    if (t == null || log.topics.size() != 3 || !log.topics.get(0).equals(TRANSFER)) continue;
                    String from = topicAddress(log.topics.get(1)), to = topicAddress(log.topics.get(2));
                    if (owner.equals(from) || owner.equals(to))
                        all.add(record(tx, from, to).put("contractAddress", log.address).put("logIndex", "" + log.index)
                                .put("value", new BigInteger(log.data.substring(2), 16).toString())
                                .put("tokenSymbol", t.symbol).put("tokenDecimal", "" + t.decimals));
                }
            }
            if ("desc".equals(q.get("sort"))) java.util.Collections.reverse(all);
            int page = Integer.parseInt(q.get("page")), offset = Integer.parseInt(q.get("offset"));
            for (int i = (page - 1) * offset; i < Math.min(all.size(), page * offset); i++) rows.put(all.get(i));
            return listing(rows);
        }

        private static JSONObject record(Tx tx, String from, String to) throws JSONException {
            return new JSONObject().put("blockNumber", "" + tx.block.number).put("timeStamp", "" + tx.block.timestamp)
                    .put("hash", tx.hash).put("from", from).put("to", to);
        }
    }

    private static String listing(JSONArray rows) throws JSONException {
        boolean empty = rows.length() == 0;
        return new JSONObject().put("status", empty ? "0" : "1")
                .put("message", empty ? "No transactions found" : "OK").put("result", rows).toString();
    }

    /** A GeckoTerminal pool; candles are kept per token in USD, at whatever step a test writes. */
    public static final class Pool {
        public final String network, address, name, base, quote;
        public final double reserveUsd;
        public final Map<String, TreeMap<Long, double[]>> candles = new HashMap<>();
        Pool(String network, String address, String name, String base, String quote, double reserveUsd) {
            this.network = network; this.address = address.toLowerCase(); this.name = name;
            this.base = addr(base); this.quote = addr(quote); this.reserveUsd = reserveUsd;
        }
        public Pool candle(String token, long time, double open, double high, double low, double close, double volume) {
            synchronized (pools) {
                candles.computeIfAbsent(addr(token), k -> new TreeMap<>()).put(time, new double[] {open, high, low, close, volume});
            }
            return this;
        }
    }

    public static Pool pool(String network, String address, String name, String base, String quote, double reserveUsd) {
        Pool pool = new Pool(network, address, name, base, quote, reserveUsd);
        synchronized (pools) { pools.add(pool); }
        return pool;
    }

    private static String market(String path, Map<String, String> q) throws JSONException {
        String[] part = path.split("/");
        // /api/v2/networks/{network}/tokens/{token}/pools and /api/v2/networks/{network}/pools/{pool}/ohlcv/{timeframe}
        if (part.length < 7 || !path.startsWith("/api/v2/networks/")) return null;
        String network = part[4];
        synchronized (pools) {
            // All matching pools come back in one list, without GeckoTerminal's paging.
            if (part.length == 8 && part[5].equals("tokens") && part[7].equals("pools")) {
                List<Pool> found = new ArrayList<>();
                for (Pool p : pools) if (p.network.equals(network) && (p.base.equals(addr(part[6])) || p.quote.equals(addr(part[6])))) found.add(p);
                found.sort((a, b) -> Double.compare(b.reserveUsd, a.reserveUsd));
                JSONArray data = new JSONArray();
                for (Pool p : found) data.put(new JSONObject().put("id", network + "_" + p.address).put("type", "pool")
                        .put("attributes", new JSONObject().put("address", p.address).put("name", p.name).put("reserve_in_usd", "" + p.reserveUsd))
                        .put("relationships", new JSONObject().put("base_token", related(network, p.base)).put("quote_token", related(network, p.quote))));
                return new JSONObject().put("data", data).toString();
            }
            if (part.length != 9 || !part[5].equals("pools") || !part[7].equals("ohlcv")) return null;
            Pool pool = null;
            for (Pool p : pools) if (p.network.equals(network) && p.address.equals(part[6].toLowerCase())) pool = p;
            // Any timeframe other than day is read as hour, so minute candles come back hourly
            // here.
            long unit = part[8].equals("day") ? 86400 : 3600;
            if (pool == null) return null;
            // aggregate, and limit below, must be given here, while GeckoTerminal has defaults for
            // both. The currency and before_timestamp parameters are ignored.
            long step = unit * Long.parseLong(q.get("aggregate"));
            boolean quoteSide = "quote".equals(q.get("token"));
            String token = quoteSide ? pool.quote : pool.base, other = quoteSide ? pool.base : pool.quote;
            TreeMap<Long, double[]> buckets = new TreeMap<>();
            for (Map.Entry<Long, double[]> e : pool.candles.getOrDefault(token, new TreeMap<>()).entrySet()) {
                double[] c = e.getValue(), b = buckets.get(e.getKey() - e.getKey() % step);
                if (b == null) buckets.put(e.getKey() - e.getKey() % step, c.clone());
                else { b[1] = Math.max(b[1], c[1]); b[2] = Math.min(b[2], c[2]); b[3] = c[3]; b[4] += c[4]; }
            }
            JSONArray list = new JSONArray();
            int limit = Integer.parseInt(q.get("limit"));
            for (Map.Entry<Long, double[]> e : buckets.descendingMap().entrySet()) {
                if (list.length() == limit) break;
                double[] c = e.getValue();
                list.put(new JSONArray().put(e.getKey()).put(c[0]).put(c[1]).put(c[2]).put(c[3]).put(c[4]));
            }
            return new JSONObject().put("data", new JSONObject().put("attributes", new JSONObject().put("ohlcv_list", list)))
                    .put("meta", new JSONObject().put("base", new JSONObject().put("address", token))
                            .put("quote", new JSONObject().put("address", other))).toString();
        }
    }

    private static JSONObject related(String network, String token) throws JSONException {
        return new JSONObject().put("data", new JSONObject().put("id", network + "_" + token).put("type", "token"));
    }

    // Encoding helpers.

    public static String addr(String address) {
        if (address == null || !address.matches("0x[0-9a-fA-F]{40}")) throw new IllegalArgumentException("bad address " + address);
        return address.toLowerCase();
    }

    public static String word(BigInteger value) { return String.format("%64s", value.toString(16)).replace(' ', '0'); }

    public static String word(String address) { return "0".repeat(24) + addr(address).substring(2); }

    static String topicAddress(String topic) { return "0x" + topic.substring(26).toLowerCase(); }

    static String argument(String data, int index) { return "0x" + data.substring(34 + index * 64, 74 + index * 64); }

    static String q(long value) { return "0x" + Long.toHexString(value); }

    static String q(BigInteger value) { return "0x" + value.toString(16); }

    static String string(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        String hex = Hex.toHexString(bytes);
        return "0x" + word(BigInteger.valueOf(32)) + word(BigInteger.valueOf(bytes.length))
                + hex + "0".repeat((64 - hex.length() % 64) % 64);
    }

    static BigInteger intrinsic(String to, String input) {
        // Contract creation pays no per-word initcode charge here, which Ethereum has added since
        // the Shanghai upgrade.
        long gas = to == null ? 53000 : 21000;
        for (byte b : Hex.decode(input.substring(2))) gas += b == 0 ? 4 : 16;
        return BigInteger.valueOf(gas);
    }

    public static String topic(String signature) {
        return "0x" + Hex.toHexString(keccak(signature.getBytes(StandardCharsets.UTF_8)));
    }

    public static byte[] keccak(byte[] data) {
        KeccakDigest digest = new KeccakDigest(256);
        digest.update(data, 0, data.length);
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }

    static BigInteger big(byte[] b) { return new BigInteger(1, b); }

    static byte[] bytes(BigInteger n) {
        byte[] b = n.toByteArray();
        return n.signum() == 0 ? new byte[0] : b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b;
    }

    public static String createAddress(String sender, long nonce) {
        byte[] hash = keccak(rlp(new byte[][] {Hex.decode(addr(sender).substring(2)), bytes(BigInteger.valueOf(nonce))}));
        return "0x" + Hex.toHexString(Arrays.copyOfRange(hash, 12, 32));
    }

    /** RLP of a list of byte strings. */
    static byte[] rlp(byte[][] items) {
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        for (byte[] item : items) {
            if (item.length != 1 || (item[0] & 0xff) >= 0x80) body.writeBytes(prefix(0x80, item.length));
            body.writeBytes(item);
        }
        byte[] b = body.toByteArray();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.writeBytes(prefix(0xc0, b.length));
        out.writeBytes(b);
        return out.toByteArray();
    }

    private static byte[] prefix(int base, int length) {
        if (length <= 55) return new byte[] {(byte) (base + length)};
        byte[] len = bytes(BigInteger.valueOf(length)), out = new byte[len.length + 1];
        out[0] = (byte) (base + 55 + len.length);
        System.arraycopy(len, 0, out, 1, len.length);
        return out;
    }

    /** Splits an RLP list of byte strings (as legacy transactions are) into its items. */
    static byte[][] rlpList(byte[] in) throws RpcError {
        int[] head = header(in, 0);
        if (head[2] != 1 || head[0] + head[1] != in.length) throw fail("rlp: not a list");
        List<byte[]> items = new ArrayList<>();
        for (int i = head[0]; i < in.length; ) {
            int[] h = header(in, i);
            if (h[2] != 0) throw fail("rlp: nested list");
            items.add(Arrays.copyOfRange(in, h[0], h[0] + h[1]));
            i = h[0] + h[1];
        }
        return items.toArray(new byte[0][]);
    }

    /** {start of payload, payload length, 1 for a list}. */
    private static int[] header(byte[] in, int at) throws RpcError {
        if (at >= in.length) throw fail("rlp: truncated");
        int b = in[at] & 0xff, list = b >= 0xc0 ? 1 : 0, base = list == 1 ? 0xc0 : 0x80;
        if (b < 0x80) return new int[] {at, 1, 0};
        if (b - base <= 55) return new int[] {at + 1, b - base, list};
        int n = b - base - 55;
        int length = new BigInteger(1, Arrays.copyOfRange(in, at + 1, at + 1 + n)).intValueExact();
        if (at + 1 + n + length > in.length) throw fail("rlp: truncated");
        return new int[] {at + 1 + n, length, list};
    }

    /** The address whose secp256k1 key made signature (r, s) with this y parity over the hash. */
    static String recover(byte[] hash, int parity, BigInteger r, BigInteger s) throws RpcError {
        X9ECParameters curve = CustomNamedCurves.getByName("secp256k1");
        BigInteger n = curve.getN();
        if (r.signum() <= 0 || r.compareTo(n) >= 0 || s.signum() <= 0 || s.compareTo(n) >= 0)
            throw fail("invalid transaction v, r, s values");
        byte[] encoded = new byte[33];
        encoded[0] = (byte) (2 + parity);
        byte[] x = bytes(r);
        System.arraycopy(x, 0, encoded, 33 - x.length, x.length);
        ECPoint point = curve.getCurve().decodePoint(encoded);
        BigInteger inverse = r.modInverse(n), e = new BigInteger(1, hash);
        ECPoint key = ECAlgorithms.sumOfTwoMultiplies(curve.getG(), e.negate().mod(n).multiply(inverse).mod(n),
                point, s.multiply(inverse).mod(n)).normalize();
        byte[] pub = key.getEncoded(false);
        return "0x" + Hex.toHexString(Arrays.copyOfRange(keccak(Arrays.copyOfRange(pub, 1, 65)), 12, 32));
    }
}
