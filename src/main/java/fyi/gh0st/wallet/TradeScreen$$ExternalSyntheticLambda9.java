/*
 * Carries one website Permit2 permit through review, authorization and signing, with each step
 * passing the same four fields along. run(Object) renders the review from a PermitBalance, and its
 * authorize button is a fresh instance of this class. Clicking that button calls run(), which
 * requests authorization and passes the permit to the approval callback, or passes the ticket to
 * the decline callback. compute() rechecks the ticket and account, validates the permit, signs its
 * digest with the vault key and returns the encoded permit string. The permit is checked twice,
 * unsigned before signing and signed afterwards.
 */
package fyi.gh0st.wallet;

import android.widget.LinearLayout;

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

/**
 * Holds one website permit. run() asks for authorization, compute() signs and returns the encoded
 * permit, and run(Object) renders the review.
 */
public final class TradeScreen$$ExternalSyntheticLambda9 implements WalletActivity.Work, WalletActivity.Done, WalletActivity.Click {
    public final TradeScreen tradeScreen;
    public final DappTicket dappTicket;
    public final WebsitePermit websitePermit;
    public final String account;

    public TradeScreen$$ExternalSyntheticLambda9(TradeScreen tradeScreen, DappTicket dappTicket, WebsitePermit websitePermit, String account) {
        this.tradeScreen = tradeScreen;
        this.dappTicket = dappTicket;
        this.websitePermit = websitePermit;
        this.account = account;
    }

    @Override
    public final Object compute() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        TradeScreen tradeScreen = this.tradeScreen;
        tradeScreen.getClass();
        DappTicket dappTicket = this.dappTicket;
        // Both conditions must hold: the ticket is still valid, and the wallet's current dapp
        // account is the permit's owner.
        Payment.check(dappTicket.valid() && ((OnlineWallet) tradeScreen.wallet).dappAccount().equals(this.websitePermit.owner), "Account or website changed.");
        RobinhoodChain robinhoodChain = (RobinhoodChain) tradeScreen.chain;
        String account = this.account;
        // First validation of the unsigned permit, with null in the signature position.
        robinhoodChain.checkPermit(this.websitePermit, account, null);
        WebsitePermit websitePermit = this.websitePermit;
        // The key bytes are zeroed in the finally block, so they are wiped even when signing or
        // the length check throws.
        byte[] key = ((WalletActivity) tradeScreen.activity).vault.load();
        String signedPermit;
        try {
            // The signed value is keccak over the hashed domain text, the chain word 4663, the
            // owner as an address word and the permit digest, in that order; reordering these
            // changes the signature.
            byte[] signature = Payment.sign(key, Payment.keccak(Payment.hashText("GH0ST Wallet V4 Permit2"), Payment.word("4663"), Payment.wordAddr(websitePermit.owner), websitePermit.digest()));
            // The signature must be exactly 7856 bytes long.
            Payment.check(signature.length == 7856, "Invalid device signature.");
            // The encoding is "0x", then the permit tuple, then a fixed word of 224, then the hex
            // signature as a blob.
            signedPermit = "0x" + websitePermit.tuple() + WebsiteRoute.word(224) + WebsiteRoute.blob(Payment.hex(signature));
        } finally {
            // Wipe the loaded key material
            Arrays.fill(key, (byte) 0);
        }
        // Second validation, this time of the signed permit string.
        robinhoodChain.checkPermit(websitePermit, account, signedPermit);
        // The ticket is checked again after signing, because it may have stopped being valid while
        // the work ran.
        Payment.check(dappTicket.valid(), "Website changed.");
        return signedPermit;
    }

    @Override
    public final void run(Object result) {
        TradeScreen.PermitBalance permitBalance = (TradeScreen.PermitBalance) result;
        TradeScreen tradeScreen = this.tradeScreen;
        tradeScreen.getClass();
        RobinhoodChain.Snapshot snapshot = permitBalance.token;
        DappTicket dappTicket = this.dappTicket;
        Payment.check(dappTicket.valid(), "Website connection changed.");
        WebsitePermit websitePermit = this.websitePermit;
        String symbol = TradeScreen.symbol(websitePermit.token, snapshot);
        // 2^160 − 1, the largest 160-bit value; only a permit amount exactly equal to it is shown
        // as unlimited.
        BigInteger maxUint160 = BigInteger.ONE.shiftLeft(160).subtract(BigInteger.ONE);
        BigInteger amount = websitePermit.amount;
        boolean unlimited = amount.equals(maxUint160);
        WalletActivity walletActivity = (WalletActivity) tradeScreen.activity;
        walletActivity.layout("trade-review", "Review Uniswap permit");
        String shownAmount;
        if (unlimited) {
            shownAmount = "Unlimited " + symbol;
        } else {
            shownAmount = TradeScreen.display(snapshot.tokenDecimals, amount.toString(), symbol);
        }
        String permitToken = websitePermit.token;
        ((WalletUi) tradeScreen.ui).amountCard("MAXIMUM TOKEN PERMISSION", shownAmount, permitToken, "Robinhood · Permit2", false);
        LinearLayout page = walletActivity.page;
        WalletUi walletUi = (WalletUi) tradeScreen.ui;
        walletUi.line(page, "Website", dappTicket.origin);
        walletUi.line(walletActivity.page, "Account", websitePermit.owner);
        walletUi.line(walletActivity.page, "Token", websitePermit.token);
        walletUi.line(walletActivity.page, "Router that can spend", websitePermit.spender);
        walletUi.line(walletActivity.page, "Permit2 contract", "0x000000000022d473030f116ddee9f6b43ac78ba3");
        walletUi.line(walletActivity.page, "Current token balance", TradeScreen.display(snapshot.tokenDecimals, snapshot.tokenBalance.toString(), symbol));
        walletUi.line(walletActivity.page, "Token approval to Permit2", TradeScreen.allowanceText(permitBalance.approved, snapshot.tokenDecimals, symbol));
        // The amount spendable now is the smallest of the permit amount, the balance and the
        // Permit2 approval; for example 100, 60 and 50 give 50.
        walletUi.line(walletActivity.page, "Spendable with this permit now", TradeScreen.display(snapshot.tokenDecimals, amount.min(snapshot.tokenBalance).min(permitBalance.approved).toString(), symbol));
        walletUi.line(walletActivity.page, "Permission expires", TradeScreen.permitTime(websitePermit.expiration));
        walletUi.line(walletActivity.page, "Signature usable until", TradeScreen.permitTime(websitePermit.deadline));
        walletUi.note("Separate spending permission", "This signature lets the specified router use your token through Permit2, up to this limit and your token approval. The next screen reviews the swap separately.");
        // The button reuses all four fields unchanged, so the authorized permit is the one
        // reviewed on this page.
        walletActivity.btn(unlimited ? "Authorize unlimited router permit" : "Authorize router permit", true, new TradeScreen$$ExternalSyntheticLambda9(tradeScreen, dappTicket, websitePermit, this.account));
        walletActivity.btn("Cancel", false, new TradeScreen$$ExternalSyntheticLambda15(tradeScreen, dappTicket, 0));
    }

    @Override
    public final void run() {
        TradeScreen tradeScreen = this.tradeScreen;
        tradeScreen.getClass();
        // The decline callback receives only the ticket.
        TradeScreen$$ExternalSyntheticLambda36 declined = new TradeScreen$$ExternalSyntheticLambda36(tradeScreen, this.dappTicket, 0);
        ((WalletActivity) tradeScreen.activity).auth("Sign Uniswap permit", "Authorize the spending limit shown.", new DappBrowser$$ExternalSyntheticLambda11(tradeScreen, this.dappTicket, this.websitePermit, this.account), declined);
    }
}
