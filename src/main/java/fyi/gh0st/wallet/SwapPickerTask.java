/*
 * Runs one of six unrelated steps, picked by the kind given to the constructor, and casts the
 * three Object slots to whatever that kind expects. Kind 0 filters swap tokens into a picker.
 * Kinds 1 and 3 do chain work and then hand the result to a UI-thread callback. Kind 2 answers a
 * pending dapp request, kind 4 resets a trade amount, kind 5 starts a signing job, and any other
 * kind calls a WalletActivity helper. Each kind must get matching slot types, because a mismatch
 * only shows up as a ClassCastException when the task runs.
 */
package fyi.gh0st.wallet;

import android.widget.ArrayAdapter;
import android.widget.EditText;

import java.math.BigInteger;
import java.util.List;
import java.util.Locale;

final class SwapPickerTask implements Runnable { // several small background and UI steps, chosen by kind
    private final int kind;
    /**
     * What each slot holds depends on kind; for kind 0 they are the query field, the row adapter
     * and the list of matching assets.
     */
    private final Object first, second, third;

    SwapPickerTask(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0: { // filter the token list by the typed query
            // Trimming and lowercasing with Locale.ROOT lets " USD " match labels without regard
            // to case or device locale; an empty query matches every asset, because contains("")
            // is always true.
            String text = ((EditText) first).getText().toString().trim()
                    .toLowerCase(Locale.ROOT); // normalized query
            ArrayAdapter<String> names = (ArrayAdapter<String>) second;
            // The adapter and hits are cleared together and filled in the same order, so row i of
            // the adapter always belongs to asset i of the list.
            names.clear(); // rows
            List<SwapTokens.Asset> hits = (List<SwapTokens.Asset>) third;
            hits.clear(); // assets
            for (SwapTokens.Asset asset : SwapTokens.ALL) {
                // Labels match anywhere but addresses only by prefix, so "tesla" finds TSLA by
                // name, while "0x" matches every contract address but not the native:ETH entry.
                if (asset.label().toLowerCase(Locale.ROOT).contains(text)
                        || asset.address.toLowerCase(Locale.ROOT).startsWith(text)) {
                    names.add(asset.label() + (asset.origin.startsWith("Bridged") ? " (bridged)" : "")); // row
                    hits.add(asset);
                }
            }
            // The fallback row has no asset in hits, which stays empty; it appears only for a full
            // address, that is 0x followed by exactly 40 characters from 0-9 and a-f.
            if (hits.isEmpty() && text.matches("0x[0-9a-f]{40}")) names.add("Use this token address"); // fallback offered
            return;
        }
        case 1: { // attest the dapp account, then report back on the UI thread
            String address = (String) second;
            DappBrowser browser = (DappBrowser) first;
            WalletActivity activity = browser.activity; // hosting activity
            boolean audited;
            // Any exception from attestation counts as not audited instead of propagating, so the
            // browser callback is always posted.
            try {
                activity.attestDappAccount(address);
                audited = true;
            } catch (Exception e) {
                audited = false;
            }
            // Copied into a final local so the callback can capture it.
            boolean done = audited;
            activity.runOnUiThread(new DappBrowser$$ExternalSyntheticLambda15(browser, (DappBrowser.Pending) third,
                    done, address));
            return;
        }
        case 2: { // answer a pending dapp request
            DappBrowser.Pending owner = (DappBrowser.Pending) second;
            // The interaction flag is cleared before success is reported, and only when document()
            // holds.
            if (owner.document()) ((DappBrowser.ReviewReply) first).browser.interaction = false;
            owner.success((String) third); // report up
            return;
        }
        case 3: { // check the contract this account deploys first and report it if it exists
            OnlineWallet wallet = (OnlineWallet) first; // hosting wallet
            RobinhoodChain chain = wallet.chain;
            String actor = (String) second; // account address
            String origin;
            try {
                chain.getClass();
                // A nonce of zero gives the address of the first contract this account deploys; an
                // exception here or below, including the NullPointerException from getClass on a
                // null chain, ends the task with no report.
                origin = ChainCodec.createAddress(RobinhoodChain.nonzero(actor), BigInteger.ZERO); // contract address at nonce 0
                RobinhoodChain.Head pin = chain.head(); // current head
                String shader = pin.tag;
                // A code result of exactly "0x" means nothing is deployed there; the empty string
                // then marks the contract as not found.
                if (chain.code(origin, shader).equals("0x")) {
                    origin = ""; // no contract code there
                } else {
                    chain.attest(origin, (String) third, pin);
                    chain.canonical(shader, pin.hash);
                }
            } catch (Exception e) {
                return; // nothing to report
            }
            String found = origin;
            if (!found.isEmpty()) { // report only when a contract was found
                DappBrowser$$ExternalSyntheticLambda11 task = new DappBrowser$$ExternalSyntheticLambda11(
                        wallet, (String) third, actor, found, 1);
                // Only the result is handed to the UI thread; the chain queries above run on
                // whichever thread runs this task.
                wallet.activity.runOnUiThread(task);
            }
            return;
        }
        case 4: // clear the amount and refresh balance and price
            ((EditText) first).setText(""); // no leftover numbers
            ((SwapBalance) second).refresh(0);
            ((TradeScreen.InlinePrice) third).changed();
            return;
        case 5: { // sign and check the trade as a background job
            TradeScreen screen = (TradeScreen) first;
            screen.getClass();
            DappTicket ticket = (DappTicket) second;
            TradeScreen.Plan plan = (TradeScreen.Plan) third;
            // Two variants of the same callback class (selectors 1 and 2) and a cancel callback
            // (selector 4) are all bound to the same screen and ticket.
            TradeScreen$$ExternalSyntheticLambda28 build =
                    new TradeScreen$$ExternalSyntheticLambda28(screen, ticket, plan, 1);
            TradeScreen$$ExternalSyntheticLambda28 relay =
                    new TradeScreen$$ExternalSyntheticLambda28(screen, ticket, plan, 2);
            TradeScreen$$ExternalSyntheticLambda10 cancel = new TradeScreen$$ExternalSyntheticLambda10(
                    screen, ticket, 4);
            WalletActivity host = (WalletActivity) screen.activity;
            // The job receives the progress text together with all three callbacks, and it alone
            // decides when each one runs.
            host.job("Signing and checking execution…", build, relay, cancel);
            return;
        }
        default:
            // Every kind outside 0 to 5 lands here and passes the activity, the secret characters
            // and the continuation to a WalletActivity helper.
            WalletActivity activity = ((WalletActivity) first);
            char[] secret = (char[]) second;
            WalletActivity$$ExternalSyntheticLambda45 next = (WalletActivity$$ExternalSyntheticLambda45) third;
            WalletActivity.$r8$lambda$UFyWS4D47UkfTB5a2shhmrtVLWw(activity, secret, next);
            return;
        }
    }
}
