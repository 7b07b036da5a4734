/*
 * Holds the bodies of background work and clicks for trading, dapp requests, proofs, file writes
 * and restores. compute() runs as background work and returns a result object; run() runs as a
 * click. The trade-plan path reads the connected account and attests it with the vault key. It
 * then either checks website router terms against the selected quote, or builds a plain swap or
 * approval intent and verifies pinned contract code and the pool quote. Both paths ask the chain
 * for a fee review before returning a plan.
 */
package fyi.gh0st.wallet;

import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;

import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One job type for many screens, where first, second and third change meaning by kind. compute()
 * kinds: 1 trade plan, 2 dapp transfer plan, 3 payment proof, 9 permit balance, 10 file write, any
 * other recovery-word restore. run() handles clicks 4 to 7, with the default loading an allowance.
 */
public final class ChartPicker implements WalletActivity.Work, WalletActivity.Click {
  public final int kind;
  public final Object first, second, third;

  @Override
  public Object compute() throws Exception {
    switch (kind) {
      case 1: {
        TradeScreen screen = (TradeScreen) first;
        OnlineWallet wallet = (OnlineWallet) screen.wallet;
        wallet.requireClear();
        DappTicket ticket = (DappTicket) second;
        // A null ticket means no validity check here; further down, only null-ticket actions must
        // match the quoted terms exactly.
        Payment.check(ticket == null || ticket.valid(), "Dapp connection expired.");
        String account = wallet.dappAccount();
        WalletActivity host = (WalletActivity) screen.activity;
        String passkey = host.vault.publicKey();
        DappAction action = (DappAction) third;
        // An empty dapp account fails here as well, because the account must be non-empty and
        // equal to the action's sender.
        Payment.check(!account.isEmpty() && account.equals(action.from), "Return to the connected smart account.");
        RobinhoodChain chain = (RobinhoodChain) screen.chain;
        RobinhoodChain.Attestation authority = chain.attest(account, passkey);
        if (action.websiteData != null) {
          // Without a ticket, website routes first need attestation version 4 or above; the
          // head-pinned version check below applies whether or not there is a ticket.
          if (ticket == null) Payment.check(authority.version >= 4, "This account supports ERC-20 swaps. Open Settings → Robinhood account → Trading account options to review a native ETH trading account.");
          RobinhoodChain.Head websiteHead = chain.head();
          // The version check and the router terms are both read at this one head. canonical is
          // then called with that head's tag and hash, tying the terms to a single block.
          Payment.check(chain.attest(account, passkey, websiteHead).version >= 4, "Create or select a website trading account in Settings → Robinhood account.");
          WebsiteRoute route = chain.websiteTermsAt(account, action.spender, action.websiteValue, action.websiteData, websiteHead);
          chain.canonical(websiteHead.tag, websiteHead.hash);
          BigInteger amountOutMin = route.minimum;
          BigInteger requestedInput = route.amount;
          String outputToken = route.output;
          String inputToken = route.input;
          // Only actions without a ticket must match input, output, amount and minimum exactly.
          // Ticketed dapp actions take the router's decoded terms as they are.
          if (ticket == null) Payment.check(inputToken.equals(action.tokenIn) && outputToken.equals(action.tokenOut) && requestedInput.equals(action.amount) && amountOutMin.equals(action.minOut), "The router’s terms differ from the selected quote.");
          boolean nativeIn = "0x0000000000000000000000000000000000000000".equals(inputToken), nativeOut = "0x0000000000000000000000000000000000000000".equals(outputToken);
          RobinhoodChain.Snapshot input = chain.snapshot(account, null, inputToken);
          RobinhoodChain.Snapshot output = chain.snapshot(null, null, outputToken);
          // A non-native side needs decimals from 0 to 77; a native side, marked by the zero
          // address, skips the check and uses 18 below.
          Payment.check((nativeIn || input.tokenDecimals >= 0 && input.tokenDecimals <= 77) && (nativeOut || output.tokenDecimals >= 0 && output.tokenDecimals <= 77), "Token decimals unavailable.");
          // The deadline is attestation time plus 600 seconds, capped by the route's deadline.
          // With time 1000 and a route deadline of 1400, the deadline is 1400; with a route
          // deadline of 2000, it is 1600.
          BigInteger sent = authority.timestamp.add(BigInteger.valueOf(600L));
          WalletAction comparison = new WalletAction(false, account, route.input, route.output, action.spender, 0, requestedInput.toString(), amountOutMin.toString(), "0", authority.nonce.toString(), sent.min(route.deadline).toString(), WebsiteRoute.checked(action.websiteData));
          RobinhoodChain.Quote review = chain.planAction(host.vault.feeAddress(), comparison, passkey);
          String nativeSymbol = "ETH";
          String fromSymbol = nativeIn ? nativeSymbol : TradeScreen.symbol(inputToken, input);
          String toSymbol = nativeOut ? nativeSymbol : TradeScreen.symbol(outputToken, output);
          String expectedGas = action.routerGasHint == null ? "" : ". Website gas estimate: " + action.routerGasHint + " units. Your separate ETH fee review includes account verification.";
          // The balance shown is the native account balance for native input and the token balance
          // otherwise; website routes attach no quoted output.
          return new TradeScreen.Plan(comparison, review, fromSymbol, toSymbol, nativeIn ? 18 : input.tokenDecimals, nativeOut ? 18 : output.tokenDecimals, 0, nativeIn ? input.accountBalance : input.tokenBalance, null, "Verified Robinhood Universal Router" + expectedGas);
        }
        // Plain swaps and approvals need only attestation version 2 or above, compared with 4 for
        // website routes.
        Payment.check(authority.version >= 2, "This account supports payments. Open Settings → Robinhood account to choose or create a trading account.");
        RobinhoodChain.Snapshot source = screen.metadata(account, action.tokenIn);
        // The spender's current allowance is carried into the intent as a string alongside the
        // amount and minimum.
        BigInteger remaining = chain.allowance(action.tokenIn, account, action.spender);
        String nonceValue = authority.nonce.toString();
        String deadline = authority.timestamp.add(BigInteger.valueOf(600L)).toString();
        final WalletAction intent;
        if (action.swap) {
          intent = new WalletAction(false, account, action.tokenIn, action.tokenOut, action.spender, action.fee, action.amount.toString(), action.minOut.toString(), remaining.toString(), nonceValue, deadline, null);
        } else {
          intent = new WalletAction(true, account, action.tokenIn, "0x0000000000000000000000000000000000000000", action.spender, 0, action.amount.toString(), "0", remaining.toString(), nonceValue, deadline, null);
        }
        RobinhoodChain.Snapshot output;
        if (action.swap) output = screen.metadata(null, action.tokenOut);
        else output = null;
        BigInteger quotedOutput = null;
        if (action.swap) {
          String tokenIn = Payment.address(action.tokenIn);
          String tokenOut = Payment.address(action.tokenOut);
          DexRouter.requireRoute(tokenIn, tokenOut, action.amount, action.fee);
          String data = DexRouter.quoteData(tokenIn, tokenOut, action.amount, action.fee);
          RobinhoodChain.Head head = chain.head();
          String tag = head.tag;
          // Router and quoter code must hash to the pinned values at the same block tag used for
          // the quote call, so the quote comes from the known code.
          Payment.check(ChainCodec.hash(chain.code(DexRouter.ROUTER, tag)).equals(DexRouter.ROUTER_HASH) && ChainCodec.hash(chain.code(DexRouter.QUOTER, tag)).equals(DexRouter.QUOTER_HASH), "Robinhood DEX contract code changed.");
          String quoted = chain.call(DexRouter.QUOTER, data, tag);
          chain.canonical(tag, head.hash);
          // The first decoded value is the quoted output, and it must reach minOut: a quote of 990
          // against a minimum of 1000 fails.
          quotedOutput = DexRouter.decodeV3(quoted)[0];
          Payment.check(quotedOutput.compareTo(action.minOut) >= 0, "Pool quote is below the requested minimum output. Request a new quote.");
        }
        RobinhoodChain.Quote review = chain.planAction(host.vault.feeAddress(), intent, passkey);
        String fromSymbol = TradeScreen.symbol(action.tokenIn, source);
        String toSymbol = output != null ? TradeScreen.symbol(action.tokenOut, output) : "";
        int toDecimals = output == null ? 0 : output.tokenDecimals;
        String verification;
        try {
          // The spender's code is read at the review block, written in hex, so block 255 becomes
          // tag 0xff.
          String code = chain.code(RobinhoodChain.nonzero(intent.spender), "0x" + review.block.toString(16));
          // This yields one of three texts: no code, the pinned router, or an unverified contract.
          // A failed lookup only changes the text and never stops the plan.
          verification = code.equals("0x") ? "No contract code at review. This address can use the allowance directly." : DexRouter.ROUTER.equalsIgnoreCase(intent.spender) && DexRouter.ROUTER_HASH.equals(ChainCodec.hash(code)) ? "Matches the pinned Robinhood Uniswap router code." : "Contract address. This wallet has no verified identity for its code.";
        } catch (Exception identityUnavailable) {
          verification = "Contract identity unavailable. Check this spender independently.";
        }
        return new TradeScreen.Plan(intent, review, fromSymbol, toSymbol, source.tokenDecimals, toDecimals, action.fee, source.tokenBalance, quotedOutput, verification);
      }
      case 2: {
        OnlineWallet requests = (OnlineWallet) first;
        Payment.check(((DappTicket) second).valid(), "The dapp request expired.");
        requests.requireClear();
        DappTransfer transfer = (DappTransfer) third;
        String from = transfer.from;
        Vault walletVault = requests.vault;
        String signingKey = walletVault.publicKey();
        String fee = walletVault.feeAddress();
        Payment.check(from.equals(requests.dappAccount()), "Connected account changed.");
        RobinhoodChain requestChain = requests.chain;
        RobinhoodChain.Attestation attestation = requestChain.attest(from, signingKey);
        String tokenAddress = transfer.token;
        RobinhoodChain.Snapshot tokenMetadata;
        if ("0x0000000000000000000000000000000000000000".equals(tokenAddress)) tokenMetadata = null;
        else tokenMetadata = requestChain.snapshot(from, fee, tokenAddress);
        // A native transfer, marked by the zero token address, skips the token read and the
        // decimals check; a token transfer needs non-negative decimals.
        Payment.check("0x0000000000000000000000000000000000000000".equals(tokenAddress) || tokenMetadata.tokenDecimals >= 0, "Could not read token decimals.");
        // The payment deadline is attestation time plus 900 seconds, longer than the 600 used for
        // trades.
        Payment payment = new Payment(Payment.ROBINHOOD, from, transfer.token, transfer.recipient, transfer.amount, attestation.nonce.toString(), attestation.timestamp.add(BigInteger.valueOf(900L)).toString());
        RobinhoodChain.Quote requestedQuote = requestChain.planPayment(fee, payment, signingKey);
        String displaySymbol = "0x0000000000000000000000000000000000000000".equals(tokenAddress) ? "ETH" : PortfolioData.sym(tokenAddress, tokenMetadata.tokenSymbol);
        int displayDecimals = "0x0000000000000000000000000000000000000000".equals(tokenAddress) ? 18 : tokenMetadata.tokenDecimals;
        // Native transfers display ETH with 18 decimals; token transfers use the chain's symbol
        // and decimals.
        return new OnlineWallet.RequestedPlan(requestedQuote, payment, displaySymbol, displayDecimals);
      }
      case 3:
        return PaymentProof.check((String) first, (String) second, (String) third);
      case 9: {
        TradeScreen permits = (TradeScreen) first;
        RobinhoodChain permitChain = (RobinhoodChain) permits.chain;
        WebsitePermit productionPermit = (WebsitePermit) second;
        // The permit is checked before any balance is read, so a permit that fails the check
        // returns no balance.
        permitChain.checkPermit(productionPermit, (String) third, null);
        RobinhoodChain.Snapshot tokenBalance = permits.metadata(productionPermit.owner, productionPermit.token);
        // The allowance is read for the permit's owner and token toward the fixed spender address.
        return new TradeScreen.PermitBalance(tokenBalance, permitChain.allowance(productionPermit.token, productionPermit.owner, "0x000000000022d473030f116ddee9f6b43ac78ba3"));
      }
      case 10: {
        WalletActivity onlineWallet = (WalletActivity) first;
        // Writes the text in third to the URI in second through the activity, and returns whatever
        // writeFile returns.
        return onlineWallet.writeFile((Uri) second, (String) third);
      }
      default: {
        WalletActivity wallet = (WalletActivity) first;
        char[] phrase = (char[]) second;
        Runnable wipe = (Runnable) third;
        // The phrase array and the wipe callback go straight to restoreWords; this job neither
        // clears nor keeps them.
        return wallet.restoreWords(phrase, wipe);
      }
    }
  }

  @Override
  public void run() throws JSONException {
    switch (kind) {
      case 4:
        // The spinner's position is read when the click happens, not when the job is built.
        Payload.start((WalletActivity) first, (JSONObject) second, ((Spinner) third).getSelectedItemPosition());
        return;
      case 5:
        SwapPicker swapPicker = (SwapPicker) first, receivePicker = (SwapPicker) second;
        // The first picker's value is saved before its select call overwrites it; then the amount
        // field is emptied.
        String activeTag = swapPicker.value();
        swapPicker.select(receivePicker.value());
        receivePicker.select(activeTag);
        ((EditText) third).setText("");
        return;
      case 6:
        TradeScreen allowanceScreen = (TradeScreen) first;
        TradeScreen.AllowanceView allowance = (TradeScreen.AllowanceView) second;
        String allowanceAccount = allowance.account;
        String requested = TradeScreen.val((EditText) third);
        // The typed text is parsed with the allowance token's decimals into a raw integer and sent
        // as an approval through the normal prepare path.
        BigInteger rawAllowance = OnlineWallet.amount(allowance.decimals, requested);
        allowanceScreen.prepare(null, DappAction.approve(allowanceAccount, allowance.token, allowance.spender, rawAllowance), null, null);
        return;
      case 7:
        ((TradeScreen) first).preview((TradeScreen.MarketQuote) second, (RouteQuotes.Pool) third);
        return;
      default:
        TradeScreen balances = (TradeScreen) first;
        WalletAction action = (WalletAction) third;
        // Loads the allowance that the action's spender holds over its input token, for the
        // account passed in second.
        balances.loadAllowance((String) second, action.tokenIn, action.spender);
    }
  }

  public ChartPicker(Object first, Object second, Object third, int kind) {
    this.kind = kind;
    this.first = first;
    this.second = second;
    this.third = third;
  }
}
