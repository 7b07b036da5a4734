/*
 * Runs one of six actions chosen by the id, each reading up to three captured objects. Id 0
 * rebuilds the token search results. Id 1 attests a dapp account and hands the outcome to the UI
 * thread, and id 2 sends a success reply to a pending dapp request. Id 3 checks for code at the
 * deployer's nonce-zero creation address and, after attestation, posts the result to the UI
 * thread. Id 4 clears an amount field and refreshes balance and price, and id 5 starts the signing
 * job for a trade plan.
 */
package fyi.gh0st.wallet;

import android.widget.ArrayAdapter;
import android.widget.EditText;

import java.math.BigInteger;
import java.util.List;
import java.util.Locale;

/** Shared runnable; the class id selects the action. */
public final class SwapPicker$$ExternalSyntheticLambda1 implements Runnable {
    public final int $r8$classId;
    public final Object f$0;
    public final Object f$1;
    public final Object f$2;

    /**
     * The three targets come first and the id comes last, the reverse of
     * SwapPicker$$ExternalSyntheticLambda0.
     */
    public SwapPicker$$ExternalSyntheticLambda1(Object first, Object second, Object third, int classId) {
        this.$r8$classId = classId;
        this.f$0 = first;
        this.f$1 = second;
        this.f$2 = third;
    }

    @Override
    public final void run() {
        switch ($r8$classId) {
            case 0: {
                // Filters the token list by the search text.
                EditText editText = (EditText) this.f$0;
                ArrayAdapter arrayAdapter = (ArrayAdapter) this.f$1;
                List arrayList = (List) this.f$2;
                // Locale.ROOT keeps lowercasing the same on every device locale, so matching does
                // not change with language settings.
                String lowerCase = editText.getText().toString().trim().toLowerCase(Locale.ROOT);
                // Both lists are cleared and refilled together, so adapter row i and arrayList
                // index i always name the same asset, which the click listener relies on.
                arrayAdapter.clear();
                arrayList.clear();
                for (SwapTokens.Asset next : SwapTokens.ALL) {
                    // Labels match on a substring anywhere, addresses only on a prefix. For
                    // example, "0xab" matches assets whose address begins with 0xab, and an empty
                    // query matches every asset.
                    if (next.label().toLowerCase(Locale.ROOT).contains(lowerCase) || next.address.toLowerCase(Locale.ROOT).startsWith(lowerCase)) {
                        // Only the shown text gets the " (bridged)" suffix; arrayList keeps the
                        // asset itself.
                        arrayAdapter.add(next.label() + (next.origin.startsWith("Bridged") ? " (bridged)" : ""));
                        arrayList.add(next);
                    }
                }
                // The extra row appears only when nothing matched and the lowercased text is
                // exactly 0x plus 40 hex digits. It is then the sole row, at a position past the
                // end of arrayList.
                if (arrayList.isEmpty() && lowerCase.matches("0x[0-9a-f]{40}")) {
                    arrayAdapter.add("Use this token address");
                }
                return;
            }
            case 1: {
                String account = (String) this.f$1;
                DappBrowser browser = (DappBrowser) this.f$0;
                WalletActivity activity = browser.activity;
                // Stays false if attestDappAccount throws, so the failure reaches the UI callback
                // as a flag and the exception never leaves this branch.
                boolean attested = false;
                try {
                    activity.attestDappAccount(account);
                    attested = true;
                } catch (Exception e) {
                    // attested stays false
                }
                activity.runOnUiThread(new DappBrowser$$ExternalSyntheticLambda15(browser, (DappBrowser.Pending) this.f$2, attested, account));
                return;
            }
            case 2: {
                DappBrowser.ReviewReply client = (DappBrowser.ReviewReply) this.f$0;
                DappBrowser.Pending pending = (DappBrowser.Pending) this.f$1;
                // For document requests the browser's interaction flag is cleared before the
                // success reply goes out.
                if (pending.document()) {
                    client.browser.interaction = false;
                }
                pending.success((String) this.f$2);
                return;
            }
            case 3: {
                String deployer = (String) this.f$1;
                OnlineWallet wallet = (OnlineWallet) this.f$0;
                RobinhoodChain chain;
                RobinhoodChain.Head head;
                String block;
                boolean noCode;
                String created;
                try {
                    chain = wallet.chain;
                    // The address a contract created by the deployer at nonce zero would have.
                    created = ChainCodec.createAddress(RobinhoodChain.nonzero(deployer), BigInteger.ZERO);
                    head = chain.head();
                    block = head.tag;
                    // An address with no code reads back as "0x". The code is read at the head's
                    // tag so the later checks refer to the same block.
                    noCode = chain.code(created, block).equals("0x");
                } catch (Exception e) {
                    // Any failure while reading the chain ends the branch without posting
                    // anything.
                    return;
                }
                String expected = (String) this.f$2;
                try {
                    // No code means nothing was deployed there, so created is emptied and the post
                    // below is skipped.
                    if (noCode) {
                        created = "";
                    } else {
                        // Attests the created contract against the expected value at this head,
                        // then checks that the block is still canonical for the head hash. If
                        // either throws, nothing is posted.
                        chain.attest(created, expected, head);
                        chain.canonical(block, head.hash);
                    }
                } catch (Exception e) {
                    return;
                }
                if (!created.isEmpty()) {
                    wallet.walletActivity.runOnUiThread(new DappBrowser$$ExternalSyntheticLambda11(wallet, expected, deployer, created, 1));
                }
                return;
            }
            // Empties the field, refreshes the balance with 0 and recomputes the inline price, in
            // that order.
            case 4:
                ((EditText) this.f$0).setText("");
                ((SwapBalance) this.f$1).refresh(0);
                ((TradeScreen.InlinePrice) this.f$2).changed();
                return;
            case 5: {
                TradeScreen screen = (TradeScreen) this.f$0;
                DappTicket ticket = (DappTicket) this.f$1;
                TradeScreen.Plan plan = (TradeScreen.Plan) this.f$2;
                // One job gets three callbacks: id 1 signs, id 2 handles completion and the id 4
                // callback handles failure.
                TradeScreen$$ExternalSyntheticLambda28 signing = new TradeScreen$$ExternalSyntheticLambda28(screen, ticket, plan, 1);
                TradeScreen$$ExternalSyntheticLambda28 finished = new TradeScreen$$ExternalSyntheticLambda28(screen, ticket, plan, 2);
                TradeScreen$$ExternalSyntheticLambda10 failed = new TradeScreen$$ExternalSyntheticLambda10(screen, ticket, 4);
                ((WalletActivity) screen.activity).job("Signing and checking execution\u2026", signing, finished, failed);
                return;
            }
        }
    }
}
