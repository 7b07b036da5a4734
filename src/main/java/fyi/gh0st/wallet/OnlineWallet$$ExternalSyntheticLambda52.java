/*
 * Each instance carries one dapp payment: the wallet, ticket, quote, payment, token and decimals.
 * When the ticket is still valid, run() passes an OnlineWallet$$ExternalSyntheticLambda85 to auth
 * as its success callback. That callback builds a fresh instance through the second constructor
 * and queues it as background work, and that instance's compute() calls wallet.submit. The two
 * constructors differ only in argument order and fill the same six fields, so either one produces
 * the same object.
 */
package fyi.gh0st.wallet;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

/**
 * Carries one dapp payment request through authentication and submission. run() shows the prompt,
 * and compute() does the submit work.
 */
public final class OnlineWallet$$ExternalSyntheticLambda52 implements WalletActivity.Work, WalletActivity.Click {
    public final OnlineWallet wallet;
    public final DappTicket ticket;
    public final RobinhoodChain.Quote quote;
    public final Payment payment;
    public final String token;
    public final int decimals;

    public OnlineWallet$$ExternalSyntheticLambda52(OnlineWallet wallet, DappTicket ticket, RobinhoodChain.Quote quote,
            Payment payment, String token, int decimals) {
        this.wallet = wallet;
        this.ticket = ticket;
        this.quote = quote;
        this.payment = payment;
        this.token = token;
        this.decimals = decimals;
    }

    public OnlineWallet$$ExternalSyntheticLambda52(OnlineWallet wallet, RobinhoodChain.Quote quote, Payment payment,
            String token, int decimals, DappTicket ticket) {
        this.wallet = wallet;
        this.quote = quote;
        this.payment = payment;
        this.token = token;
        this.decimals = decimals;
        this.ticket = ticket;
    }

    @Override
    public void run() {
        boolean valid = ticket.valid();
        WalletActivity activity = wallet.a;
        // An expired ticket finishes the request at once with code 4100 and the expiry text, so no
        // prompt is shown and nothing reaches submit.
        if (!valid) {
            activity.finishRequest(ticket, null, 4100, "The connection expired.");
        } else {
            // Only a valid ticket reaches the prompt. The success callback carries the same
            // payment values forward, and the other callback gets just the wallet and ticket with
            // variant 3.
            activity.auth("Sign payment", "Use your post-quantum key to sign this amount and recipient.",
                    new OnlineWallet$$ExternalSyntheticLambda85(wallet, quote, payment, token, decimals, ticket),
                    new WalletUi$$ExternalSyntheticLambda11(wallet, ticket, 3));
        }
    }

    @Override
    public Object compute() throws
        IOException,
        InvalidAlgorithmParameterException,
        InvalidKeyException,
        KeyStoreException,
        NoSuchAlgorithmException,
        NoSuchProviderException,
        UnrecoverableKeyException,
        CertificateException,
        BadPaddingException,
        IllegalBlockSizeException,
        NoSuchPaddingException,
        JSONException {
        // own() is read here, when the work runs, and is passed last to submit along with the
        // ticket. The fifth submit argument is null in this class.
        String own = wallet.own();
        return wallet.submit(quote, payment, token, decimals, null, ticket, own);
    }
}
