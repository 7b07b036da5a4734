/*
 * Signs and records a planned wallet action in the background, then sends the outcome to the
 * in-app record view or back to a waiting dapp. compute checks that the ticket, account, key and
 * fee payer still match the plan and that the action has not expired. It then signs the action
 * digest with the loaded key and wraps that in an outer transaction from the fee address. Finally
 * it writes a prepared history record and publishes it. As a Done, id 0 moves on to confirm, and
 * other ids handle the published record.
 */
package fyi.gh0st.wallet;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public final /* synthetic */ class TradeScreen$$ExternalSyntheticLambda28 implements WalletActivity.Done, WalletActivity.Work {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ TradeScreen f$0;
    public final /* synthetic */ DappTicket f$1;
    public final /* synthetic */ TradeScreen.Plan f$2;

    public /* synthetic */ TradeScreen$$ExternalSyntheticLambda28(TradeScreen tradeScreen, DappTicket dappTicket, TradeScreen.Plan plan, int i) {
        this.$r8$classId = i;
        this.f$0 = tradeScreen;
        this.f$1 = dappTicket;
        this.f$2 = plan;
    }

    @Override // fyi.gh0st.wallet.WalletActivity.Work
    public Object compute() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        OnlineWallet onlineWallet = (OnlineWallet) this.f$0.wallet;
        onlineWallet.requireClear();
        TradeScreen.Plan plan = this.f$2;
        WalletAction action = plan.action;
        Vault vault = onlineWallet.vault;
        String publicKey = vault.publicKey();
        String feeAddress = vault.feeAddress();
        DappTicket dappTicket = this.f$1;
        WalletActivity walletActivity = onlineWallet.walletActivity;
        RobinhoodChain.Quote gas = plan.gas;
        // The plan's gas quote must come from this vault's public key and fee address, and the
        // action's account must still be the dapp account. A null ticket skips only the ticket
        // validity test.
        Payment.check((dappTicket == null || dappTicket.valid()) && walletActivity.dappAvailable()
                && action.account.equals(onlineWallet.dappAccount()) && gas.publicKey.equals(publicKey) && gas.from.equals(feeAddress),
                "Account or session changed. Review again.");
        // expiry is parsed as a decimal count of seconds and compared with the current Unix
        // seconds. The time must be strictly earlier, so expiry 1000 passes at 999 and fails at
        // 1000.
        Payment.check(new BigInteger(action.expiry).compareTo(BigInteger.valueOf(System.currentTimeMillis() / 1000L)) > 0,
                "This request expired.");
        // The key is loaded only after both checks, and the finally block below zeroes it even if
        // signing throws.
        byte[] key = vault.load();
        String signature;
        try {
            signature = Payment.hex(Payment.sign(key, action.digest()));
        } finally {
            // Wipe the loaded key material once the action is signed
            Arrays.fill(key, (byte) 0);
        }
        // The outer transaction uses the nonce, gas price, gas limit and target from the reviewed
        // quote rather than values read again from the chain.
        BigInteger nonce = gas.nonce;
        byte[] payload = ChainCodec.bytes(action.encode(signature));
        String raw = onlineWallet.vault.signOuter(feeAddress, nonce, gas.gasPrice, gas.gasLimit, gas.to, payload);
        JSONObject actionJson = new JSONObject().put("schema", "gh0st-wallet/action-v2").put("network", Payment.ROBINHOOD);
        String websiteData = action.websiteData;
        // websiteData is checked before approval when setting kind, so an action with website data
        // is recorded as website even if it is also an approval.
        JSONObject record = new JSONObject().put("action",
                actionJson.put("kind", websiteData != null ? "website" : action.approval ? "approval" : "swap")
                        .put("account", action.account).put("tokenIn", action.tokenIn).put("tokenOut", action.tokenOut)
                        .put("spender", action.spender).put("fee", action.fee).put("websiteData", websiteData)
                        .put("amount", action.amount).put("minOut", action.minOut)
                        .put("expectedAllowance", action.expectedAllowance).put("nonce", action.nonce)
                        .put("expiry", action.expiry))
                .put("asset", plan.inputSymbol).put("decimals", plan.inDecimals)
                .put("outputAsset", plan.outputSymbol).put("outputDecimals", plan.outDecimals).put("key", publicKey)
                .put("hash", ChainCodec.hash(raw)).put("raw", raw).put("created", System.currentTimeMillis());
        String account = action.account;
        // The record starts in state prepared. Nonce and gas figures are stored as decimal
        // strings, and reviewBlock and reviewTime record which quote was signed.
        record.put("account", account).put("payer", feeAddress).put("deployment", false)
                .put("state", "prepared").put("signature", signature).put("nonce", gas.nonce.toString())
                .put("gasLimit", gas.gasLimit.toString()).put("gasPrice", gas.gasPrice.toString())
                .put("reviewBlock", gas.block.toString()).put("reviewTime", gas.timestamp.toString())
                .put("maxFee", gas.maxFee.toString());
        // origin is written only for dapp requests, so in-app records have no origin field.
        if (dappTicket != null) {
            record.put("origin", dappTicket.origin);
        }
        // The same account and ticket conditions are checked again after signing, just before
        // history.add.
        Payment.check(walletActivity.dappAvailable() && account.equals(onlineWallet.dappAccount()) && (dappTicket == null || dappTicket.valid()),
                "Wallet or dapp disconnected.");
        // The record is added to history before publish runs, so the prepared entry stays even if
        // publish throws.
        onlineWallet.history.add(null, record);
        return onlineWallet.publish(record, null, dappTicket);
    }

    @Override // fyi.gh0st.wallet.WalletActivity.Done
    public void run(Object obj) throws IOException, JSONException {
        switch (this.$r8$classId) {
            case 0:
                // The quote result is not used, and confirm receives the captured ticket and plan
                // instead.
                RobinhoodChain.Quote quote = (RobinhoodChain.Quote) obj;
                this.f$0.confirm(this.f$1, this.f$2);
                return;
            default:
                JSONObject record = (JSONObject) obj;
                TradeScreen tradeScreen = this.f$0;
                tradeScreen.getClass();
                DappTicket dappTicket = this.f$1;
                // Without a ticket the action came from the app. A swap clears the screen's draft,
                // an approval leaves it, and in both cases the record is opened.
                if (dappTicket == null) {
                    if (!this.f$2.action.approval) {
                        tradeScreen.draft = null;
                    }
                    ((OnlineWallet) tradeScreen.wallet).openRecord(record);
                    return;
                }
                String state = record.getString("state");
                String hash = record.getString("hash");
                boolean pending = "pending".equals(state);
                WalletActivity walletActivity = (WalletActivity) tradeScreen.activity;
                // For a pending or confirmed state the dapp gets the hash with code 0. Any other
                // state returns error -32000 with the state and hash in the message.
                if (pending || "confirmed".equals(state)) {
                    walletActivity.finishRequest(dappTicket, hash, 0, "");
                    return;
                } else {
                    walletActivity.finishRequest(dappTicket, null, -32000, "Check Activity before retrying. Submission state: " + state + ", hash " + hash);
                    return;
                }
        }
    }
}
