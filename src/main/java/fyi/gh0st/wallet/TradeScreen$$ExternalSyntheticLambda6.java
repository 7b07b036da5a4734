/*
 * Bundles several trade-screen and wallet callbacks in one class, with kind choosing which of them
 * runs. run() does one of three things: it reads three address fields and loads an allowance,
 * starts a signature check whose result is shown as a payment proof, or starts a recheck job with
 * success and failure callbacks. run(Object) takes a finished Plan and builds a review page. That
 * page is a quoted-swap layout when second holds a quote, and otherwise an approval, revocation or
 * exact-input swap layout. Its confirm button is a new instance with kind 4, which run() sends to
 * the recheck branch. compute() is the work a job performs, returning a chain snapshot, an
 * allowance view or a restored backup.
 */
package fyi.gh0st.wallet;

import android.widget.EditText;
import android.widget.LinearLayout;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.util.Date;

/**
 * The meaning of owner, first, second and third depends on kind. run() handles kind 0 and 3 and
 * treats any other kind as the terms recheck. compute() handles kind 2 and 5 and treats any other
 * kind as a backup job. run(Object) ignores kind.
 */
public final class TradeScreen$$ExternalSyntheticLambda6 implements WalletActivity.Work, WalletActivity.Done, WalletActivity.Click {
    /**
     * Selects the branch in run() and compute(); the four Object fields are cast to different
     * types per branch, so a kind paired with the wrong field types fails with ClassCastException
     * at the cast.
     */
    public final int kind;
    public final Object owner;
    public final Object first;
    public final Object second;
    public final Object third;

    public TradeScreen$$ExternalSyntheticLambda6(Object owner, Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                TradeScreen tradeScreen = (TradeScreen) this.owner;
                tradeScreen.getClass();
                // Each of the three fields is read through val and then positiveAddress, and the
                // results are passed to loadAllowance in first, second, third order.
                tradeScreen.loadAllowance(TradeScreen.positiveAddress(TradeScreen.val((EditText) this.first)), TradeScreen.positiveAddress(TradeScreen.val((EditText) this.second)), TradeScreen.positiveAddress(TradeScreen.val((EditText) this.third)));
                return;
            case 3:
                String firstValue = ((EditText) this.first).getText().toString();
                String secondValue = ((EditText) this.second).getText().toString();
                // Only the third field is trimmed; the first two go to the verification work
                // exactly as typed.
                String trimmedValue = ((EditText) this.third).getText().toString().trim();
                ChartPicker verifyWork = new ChartPicker(firstValue, secondValue, trimmedValue, 3);
                WalletActivity walletActivity = (WalletActivity) this.owner;
                // The job's result is cast to PaymentProof before it is shown, so ChartPicker kind
                // 3 must yield that type.
                walletActivity.job("Verifying SLH-DSA signature…", verifyWork, proof -> Payload.show(walletActivity, (PaymentProof) proof));
                return;
            default:
                TradeScreen reviewScreen = (TradeScreen) this.owner;
                reviewScreen.getClass();
                DappTicket dappTicket = (DappTicket) this.first;
                // A null ticket means no dapp connection and goes straight to the recheck; only a
                // present but invalid ticket cancels without starting any job.
                if (dappTicket != null && !dappTicket.valid()) {
                    reviewScreen.cancel(dappTicket);
                    return;
                }
                TradeScreen.Plan plan = (TradeScreen.Plan) this.second;
                WalletAction walletAction = (WalletAction) this.third;
                // The recheck work, its success callback and its failure callback are each bound
                // to the same screen, and both callbacks share the ticket, so the outcome can
                // cancel or continue that dapp request.
                TradeScreen$$ExternalSyntheticLambda17 recheck = new TradeScreen$$ExternalSyntheticLambda17(reviewScreen, plan, walletAction, 1);
                TradeScreen$$ExternalSyntheticLambda28 afterRecheck = new TradeScreen$$ExternalSyntheticLambda28(reviewScreen, dappTicket, plan, 0);
                TradeScreen$$ExternalSyntheticLambda10 recheckFailed = new TradeScreen$$ExternalSyntheticLambda10(reviewScreen, dappTicket, 2);
                WalletActivity screenActivity = (WalletActivity) reviewScreen.activity;
                screenActivity.job("Rechecking the reviewed terms…", recheck, afterRecheck, recheckFailed);
                return;
        }
    }

    @Override
    public final void run(Object result) {
        // This is the same for every kind. The result must be a TradeScreen.Plan.
        TradeScreen.Plan plan = (TradeScreen.Plan) result;
        TradeScreen tradeScreen = (TradeScreen) this.owner;
        tradeScreen.getClass();
        DappTicket dappTicket = (DappTicket) this.first;
        Payment.check(dappTicket == null || dappTicket.valid(), "Dapp connection expired.");
        TradeScreen.MarketQuote marketQuote = (TradeScreen.MarketQuote) this.second;
        WalletAction walletAction = plan.action;
        WalletUi walletUi = (WalletUi) tradeScreen.ui;
        WalletActivity walletActivity = (WalletActivity) tradeScreen.activity;
        // A non-null market quote selects the quoted-swap layout, which returns early; on this
        // path third must hold the RouteQuotes.Pool.
        if (marketQuote != null) {
            walletActivity.layout("swap-review", "Review swap");
            RouteQuotes.Pool pool = (RouteQuotes.Pool) this.third;
            BigInteger quote = plan.quote;
            // The plan's own quote wins; the pool's output is used only when plan.quote is null,
            // and the same choice is repeated for "Expected amount" below.
            walletUi.amountCard("YOU RECEIVE · ESTIMATED", marketQuote.approximate(quote == null ? pool.out : quote), "", "Robinhood", false);
            LinearLayout payPage = walletActivity.page;
            String amount = walletAction.amount;
            String inputSymbol = plan.inputSymbol;
            walletUi.line(payPage, "You pay", TradeScreen.display(plan.inDecimals, amount, inputSymbol));
            walletUi.line(walletActivity.page, "Minimum received", TradeScreen.display(plan.outDecimals, walletAction.minOut, plan.outputSymbol));
            walletUi.line(walletActivity.page, "Maximum network fee", TradeScreen.display(18, plan.gas.maxFee.toString(), "ETH"));
            // The tolerance hint appears at 500 bps or more, so 499 shows nothing and 500 shows
            // the warning.
            if (marketQuote.bps >= 500) {
                walletUi.hint("Your price tolerance is " + marketQuote.tolerance() + "%. Check the minimum before signing.");
            }
            RobinhoodChain.Quote gasQuote = plan.gas;
            // When the payer's balance is below the maximum fee, the shortfall is shown and the
            // confirm button is replaced by a refresh button; for example a balance of 3 and a
            // maximum fee of 5 (in 18-decimal units) asks for 2 more.
            if (gasQuote.payerBalance.compareTo(gasQuote.maxFee) < 0) {
                walletUi.hint("Add " + TradeScreen.display(18, gasQuote.maxFee.subtract(gasQuote.payerBalance).toString(), "ETH") + " to cover the maximum network fee.");
                ((OnlineWallet) tradeScreen.wallet).address("Network fee address", gasQuote.from);
                walletActivity.btn("Refresh balance and price", true, new TradeScreen$$ExternalSyntheticLambda22(tradeScreen, 4));
            } else {
                walletActivity.btn("Confirm swap", true, new TradeScreen$$ExternalSyntheticLambda17(tradeScreen, plan, walletAction, 0));
            }
            walletActivity.btn("Edit swap", false, new TradeScreen$$ExternalSyntheticLambda22(tradeScreen, 2));
            LinearLayout details = walletUi.details(walletUi.page, "Transaction details");
            walletUi.line(details, "Expected amount", marketQuote.output(quote == null ? pool.out : quote));
            walletUi.line(details, "Receive at", walletAction.account);
            walletUi.line(details, "Fee paid by", gasQuote.from);
            walletUi.line(details, "Route", TradeScreen.poolName(pool));
            walletUi.line(details, "Slippage", marketQuote.tolerance() + "%");
            walletUi.line(details, "Input asset", TradeScreen.assetAddress(walletAction.tokenIn));
            walletUi.line(details, "Output asset", TradeScreen.assetAddress(walletAction.tokenOut));
            walletUi.line(details, "Router", walletAction.spender);
            walletUi.line(details, "Expires", TradeScreen.permitTime(new BigInteger(walletAction.expiry)));
            walletUi.line(details, "Signature", "Post-quantum");
            tradeScreen.routeOptions(details, marketQuote, pool);
            return;
        }
        // The path without a market quote, which covers token approvals, revocations and
        // exact-input swaps.
        boolean approval = walletAction.approval;
        String amount = walletAction.amount;
        // An approval of zero revokes the spender's allowance
        int revoke;
        // revoke is 1 only for an approval whose amount string is exactly "0"; it then changes the
        // title, suppresses the spender description and the coverage hints, and switches the note
        // and the button text.
        if (approval && "0".equals(amount)) {
            revoke = 1;
        } else {
            revoke = 0;
        }
        // Title is "Revoke approval" for a zero approval, "Review token approval" for any other
        // approval, and "Review swap" otherwise.
        walletActivity.layout("trade-review", approval ? revoke != 0 ? "Revoke approval" : "Review token approval" : "Review swap");
        String inputSymbol = plan.inputSymbol;
        String cardAmount;
        if (approval) {
            cardAmount = TradeScreen.allowanceText(new BigInteger(amount), plan.inDecimals, inputSymbol);
        } else {
            cardAmount = TradeScreen.display(plan.inDecimals, amount, inputSymbol);
        }
        walletUi.amountCard(approval ? "SPENDER LIMIT ON CONFIRMATION" : "EXACT SWAP INPUT", cardAmount, TradeScreen.assetAddress(walletAction.tokenIn), "Robinhood · chain 4663", false);
        walletUi.line(walletActivity.page, "Authorization", "Post-quantum signature");
        if (dappTicket != null) {
            walletUi.line(walletActivity.page, dappTicket.browser ? "Dapp website" : "Dapp-reported site", dappTicket.origin);
            walletUi.hint(DomainRisk.explain(Payload.check(walletActivity, dappTicket.origin)));
        }
        LinearLayout spenderPage = walletActivity.page;
        String spender = walletAction.spender;
        walletUi.line(spenderPage, approval ? "Spender" : "Router & spender", spender);
        if (revoke == 0) {
            walletUi.hint(plan.spenderDescription);
        }
        walletUi.line(walletActivity.page, "From account", walletAction.account);
        walletUi.line(walletActivity.page, "Input asset", TradeScreen.assetAddress(walletAction.tokenIn));
        BigInteger tokenBalance = plan.tokenBalance;
        walletUi.line(walletActivity.page, "Current balance", TradeScreen.display(plan.inDecimals, tokenBalance.toString(), inputSymbol));
        BigInteger existingAllowance = new BigInteger(walletAction.expectedAllowance);
        // The existing allowance row is shown only for requests without website data.
        if (walletAction.websiteData == null) {
            walletUi.line(walletActivity.page, "Existing allowance", TradeScreen.allowanceText(existingAllowance, plan.inDecimals, inputSymbol));
        }
        if (approval) {
            walletUi.line(walletActivity.page, "New total allowance", TradeScreen.allowanceText(new BigInteger(amount), plan.inDecimals, inputSymbol));
            // This is the same address the permit review labels as the Permit2 contract.
            if ("0x000000000022d473030f116ddee9f6b43ac78ba3".equals(spender)) {
                walletUi.hint("This is the token’s approval to Permit2. A second permission names the router that may use it. You can revoke the token approval in GH0ST.");
            }
            // The amount that can actually move is the smaller of the new limit and the balance;
            // for example a limit of 100 with a balance of 40 shows 40.
            BigInteger spendable = new BigInteger(amount).min(tokenBalance);
            walletUi.line(walletActivity.page, "Spendable once confirmed", TradeScreen.display(plan.inDecimals, spendable.toString(), inputSymbol));
            // The two hints differ at equality: with a limit of 100 and a balance of 40 both
            // appear, while with a limit of 40 only the first appears. A zero balance skips the
            // first hint.
            if (revoke == 0 && tokenBalance.signum() > 0 && new BigInteger(amount).compareTo(tokenBalance) >= 0) {
                walletUi.hint("This permission covers the entire current token balance.");
            }
            if (revoke == 0 && new BigInteger(amount).compareTo(tokenBalance) > 0) {
                walletUi.hint("This limit also covers tokens deposited later.");
            }
            walletUi.note(revoke != 0 ? "Permission removed on confirmation" : "Ongoing permission", revoke != 0 ? "After confirmation this spender’s standard allowance for this token is zero." : "Once confirmed, this address can pull up to the new limit without another signature, and choose where to send the tokens. The allowance lasts until spent, changed or revoked.");
        } else {
            String outputSymbol = plan.outputSymbol;
            int outDecimals = plan.outDecimals;
            String tokenOut = walletAction.tokenOut;
            String minOut = walletAction.minOut;
            // Website data marks a router request, whose hash is shown; within it, a null ticket
            // labels the request as the in-app ETH swap.
            if (walletAction.websiteData != null) {
                walletUi.line(walletActivity.page, "Method", dappTicket == null ? "In-app ETH swap · exact input" : "Uniswap website · exact input");
                walletUi.line(walletActivity.page, "Output asset", TradeScreen.assetAddress(tokenOut));
                walletUi.line(walletActivity.page, "Minimum received", TradeScreen.display(outDecimals, minOut, outputSymbol));
                walletUi.line(walletActivity.page, "Receives at", walletAction.account);
                walletUi.line(walletActivity.page, "Router request hash", ChainCodec.hash(walletAction.websiteData));
                // An input token equal to the zero address selects the ETH wording; any other
                // token gets the Permit2 wording.
                walletUi.note("One swap only", "0x0000000000000000000000000000000000000000".equals(walletAction.tokenIn) ? "The router receives exactly the ETH shown. No token allowance is required." : "The account checks the exact debit and clears this router’s Permit2 allowance when the swap finishes. Any separate token approval to Permit2 can be managed in Token approvals.");
            } else {
                walletUi.line(walletActivity.page, "Output asset", TradeScreen.assetAddress(tokenOut));
                walletUi.line(walletActivity.page, "Receives at", walletAction.account);
                walletUi.line(walletActivity.page, "Expected output", TradeScreen.display(outDecimals, plan.quote.toString(), outputSymbol));
                walletUi.line(walletActivity.page, "Minimum received", TradeScreen.display(outDecimals, minOut, outputSymbol));
                // Percentage by which the minimum lies below the quote
                BigDecimal difference = new BigDecimal(plan.quote.subtract(new BigInteger(minOut))).multiply(BigDecimal.valueOf(100L));
                BigDecimal quoteDecimal = new BigDecimal(plan.quote);
                RoundingMode roundingMode = RoundingMode.HALF_UP;
                BigDecimal belowQuote = difference.divide(quoteDecimal, 2, roundingMode);
                // A zero result is printed as a plain "0" rather than with trailing decimals.
                walletUi.line(walletActivity.page, "Below current quote", (belowQuote.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0) : belowQuote.stripTrailingZeros()).toPlainString() + "%");
                // The hint starts at exactly 5%, so 4.99% shows nothing.
                if (belowQuote.compareTo(BigDecimal.valueOf(5L)) >= 0) {
                    walletUi.hint("This minimum permits substantially less output than the current pool quote.");
                }
                walletUi.line(walletActivity.page, "Pool fee", TradeScreen.feePct(plan.fee));
                walletUi.line(walletActivity.page, "Allowance afterward", "0 " + inputSymbol);
                walletUi.note("One swap only", "The router receives the exact input allowance for this swap. A successful swap clears its allowance. A revert restores the previous state.");
            }
        }
        RobinhoodChain.Quote gasQuote = plan.gas;
        walletUi.line(walletActivity.page, "Gas payer", gasQuote.from);
        walletUi.line(walletActivity.page, "Maximum gas fee", TradeScreen.display(18, gasQuote.maxFee.toString(), "ETH"));
        // The expiry string is in Unix seconds; multiplying by 1000 gives the milliseconds Date
        // expects, and the value is formatted in the default locale.
        walletUi.line(walletActivity.page, "Request expires", DateFormat.getDateTimeInstance().format(new Date(Long.parseLong(walletAction.expiry) * 1000)));
        // The confirm button appears only when the payer's balance covers the maximum fee;
        // otherwise only the hint and Cancel are shown.
        if (gasQuote.payerBalance.compareTo(gasQuote.maxFee) >= 0) {
            // Kind 4 on click falls to run()'s default branch, so confirming rechecks the reviewed
            // terms before anything proceeds.
            walletActivity.btn(revoke != 0 ? "Confirm revocation" : approval ? "Approve spending limit" : "Approve swap", true, new TradeScreen$$ExternalSyntheticLambda6(tradeScreen, dappTicket, plan, walletAction, 4));
        } else {
            walletUi.hint("Add Robinhood ETH to the fee address to cover the displayed maximum.");
        }
        walletActivity.btn("Cancel", false, new TradeScreen$$ExternalSyntheticLambda15(tradeScreen, dappTicket, 1));
    }

    @Override
    public final Object compute() throws Exception {
        switch (this.kind) {
            case 2:
                // Returns the chain snapshot for the three strings, passed in first, second, third
                // order.
                return ((OnlineWallet) this.owner).chain.snapshot((String) this.first, (String) this.second, (String) this.third);
            case 5:
                TradeScreen tradeScreen = (TradeScreen) this.owner;
                String account = (String) this.first;
                String token = (String) this.second;
                // The token metadata is read first so that its symbol, decimals and balance can go
                // into the view alongside the live allowance.
                RobinhoodChain.Snapshot metadata = tradeScreen.metadata(account, token);
                String symbol = TradeScreen.symbol(token, metadata);
                // The allowance is queried with the token, then the account, then third as the
                // spender.
                return new TradeScreen.AllowanceView(account, token, (String) this.third, symbol, metadata.tokenDecimals, ((RobinhoodChain) tradeScreen.chain).allowance(token, account, (String) this.third), metadata.tokenBalance);
            default:
                // Restores the backup from the envelope with the password characters in second and
                // the runnable in third.
                return ((WalletActivity) this.owner).restoreBackup((BackupEnvelope) this.first, (char[]) this.second, (Runnable) this.third);
        }
    }
}
