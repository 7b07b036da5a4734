/*
 * Builds the swap form, quotes one token pair on chain at a single pinned block, and turns the
 * chosen route into a request the user signs. swapForm collects the tokens, amount and tolerance.
 * requestQuote checks them and runs loadQuote off the UI thread through activity.job, then stores
 * the MarketQuote in draft and calls preview. preview shows the best pool, then either asks the
 * user to connect or fund the wallet or passes a DappAction to prepare, which leads through a
 * review page and confirm to submit or cancel. The draft field is shared state: swapForm and
 * refreshSwap reuse it only while its key matches the vault's current public key.
 */
package fyi.gh0st.wallet;

import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.Layout;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

/** Robinhood swap screen: quotes the pinned Uniswap routes at one block and builds the selected swap. */
public final class TradeScreen {
    /**
     * Seconds added to the quoted block's timestamp to form the deadline for native-ETH swaps; a
     * block timestamp of 1000 gives a deadline of 1600.
     */
    private static final long QUOTE_LIFETIME = 600;
    /**
     * The zero address stands for native ETH. It is compared against normalized addresses, and it
     * also serves as the hook address of hookless V4 pools.
     */
    private static final String NATIVE_ETH = "0x0000000000000000000000000000000000000000";

    /**
     * The screen methods cast these fields to WalletActivity, OnlineWallet, RobinhoodChain,
     * WalletUi and ExecutorService, so they rely on the values the constructor stores.
     */
    public final Object activity;
    public final Object wallet;
    public final Object chain;
    public final Object ui;
    public Object reads;
    /**
     * Holds the last MarketQuote. requestQuote's result handler and the connect button in preview
     * set it; hasDraft, swapForm and refreshSwap read it.
     */
    public Object draft;
    /**
     * The approval discovery that showDiscovery shows, and the live limits liveAllowances read for its
     * pairs, keyed by token and spender.
     */
    public Object discoveryScreen;
    public HashMap<String, Grant> grants = new HashMap<>();
    public LinearLayout pairRows;

    public TradeScreen(WalletActivity activity, OnlineWallet wallet, RobinhoodChain chain, ExecutorService reads) {
        // ui comes from the activity rather than from a parameter. reads is the executor handed to
        // the token pickers and the balance view.
        this.activity = activity; this.wallet = wallet; this.chain = chain; this.ui = activity.ui; this.reads = reads;
    }

    public void swapForm() {
        // Reopens the form with the draft's tokens, amount and tolerance. Without a draft it
        // starts from native ETH to DexRouter.USDG, with an empty amount and a 0.5% tolerance.
        if (hasDraft()) {
            MarketQuote draft = (MarketQuote) this.draft;
            swapForm(draft.in, draft.out, draft.quantity(), draft.tolerance());
        } else swapForm("native:ETH", DexRouter.USDG, "", "0.5");
    }

    public boolean hasDraft() {
        MarketQuote quote = (MarketQuote) draft;
        // A quote made under a different vault key counts as no draft, so switching keys never
        // shows another key's quote.
        return quote != null && quote.key.equals(((WalletActivity) activity).vault.publicKey());
    }

    public void refreshSwap() {
        // Quotes the same parameters again without showing the form; with no usable draft it falls
        // back to the form.
        if (hasDraft()) {
            MarketQuote quote = (MarketQuote) draft;
            requestQuote(quote.in, quote.out, quote.quantity(), quote.tolerance());
        } else swapForm();
    }

    /**
     * Lays out the pay card, a switch button and the receive card, then a collapsible settings
     * section. The closures capture the pickers and fields, so every quote request reads their
     * current values rather than the values passed in.
     */
    public void swapForm(String inputToken, String outputToken, String quantity, String tolerance) {
        WalletActivity activity = (WalletActivity) this.activity;
        activity.layout("trade-compose", "Swap");
        WalletUi ui = (WalletUi) this.ui;
        RobinhoodChain chain = (RobinhoodChain) this.chain;
        ExecutorService reads = (ExecutorService) this.reads;
        LinearLayout inputCard = ui.swapCard();
        SwapPicker input = new SwapPicker(activity, chain, reads, "You pay", inputToken, inputCard);
        EditText amount = new EditText(ui.activity);
        amount.setId(View.generateViewId());
        amount.setSingleLine(true);
        // Autofill is turned off and the keyboard is limited to decimal numbers. The text is still
        // passed on as typed and is parsed later by OnlineWallet.amount.
        amount.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amount.setImeOptions(EditorInfo.IME_ACTION_DONE);
        amount.setText(quantity);
        amount.setHint("0.00");
        amount.setContentDescription("Amount you pay");
        amount.setTypeface(ui.bold);
        amount.setTextSize(31);
        amount.setLetterSpacing(-0.025f);
        amount.setTextColor(0xFF202420);
        amount.setHintTextColor(0xFF68746C);
        amount.setMinimumHeight(ui.dp(52));
        amount.setSelectAllOnFocus(false);
        // The focused state is added before the catch-all empty state set, because
        // StateListDrawable uses the first state that matches. In the reverse order the focused
        // look would never show.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] { android.R.attr.state_focused }, ui.rounded(0xE8FFFEF8, 12, 0xFF806222));
        background.addState(new int[0], ui.rounded(0x88FFFEF8, 12, 0x80FFFFFF));
        amount.setBackground(background);
        ui.pad(amount, 10, 5);
        LinearLayout.LayoutParams amountParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        amountParams.topMargin = ui.dp(7);
        inputCard.addView(amount, amountParams);
        // SwapBalance ties the input picker to the amount field; its connect hook is set below,
        // once the output picker and tolerance field exist.
        SwapBalance pay = new SwapBalance(activity, (OnlineWallet) wallet, chain, reads, input, amount, inputCard);
        LinearLayout switchLayer = ui.group(false); switchLayer.setGravity(Gravity.CENTER);
        // The button starts with an empty action because the output picker does not exist yet; its
        // real listener is attached after the picker is built.
        Button switcher = ui.action("\u21c5", false, () -> { });
        switcher.setContentDescription("Switch tokens");
        switcher.setTextSize(20);
        switcher.setBackground(new RippleDrawable(ColorStateList.valueOf(0x16171712), ui.lens(24, false), null));
        ui.pad(switcher, 0, 0);
        switchLayer.addView(switcher, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
        ui.page.addView(switchLayer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout outputCard = ui.swapCard();
        SwapPicker output = new SwapPicker(activity, chain, reads, "You receive", outputToken, outputCard);
        switcher.setOnClickListener(view -> {
            // The input value is saved before input.select overwrites it, so the two tokens trade
            // places instead of both ending up as the output token.
            String token = input.value(); input.select(output.value());
            output.select(token); });
        LinearLayout settings = new LinearLayout(activity); settings.setOrientation(LinearLayout.VERTICAL);
        LinearLayout advanced = ui.details(settings, "Swap settings");
        EditText priceLimit = activity.field(advanced, "Price tolerance (%)", tolerance);
        priceLimit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Both this hook and the preview button request a quote from the live values in the
        // pickers and fields; guarded shows a refused value instead of letting it escape the tap.
        pay.connect = activity.guarded(() -> requestQuote(input.swapAddress(), output.swapAddress(), val(amount), val(priceLimit)));
        // Inline estimate shown in the output card.
        TextView estimate = ui.type("", 22, 0xFF202420, true);
        estimate.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        outputCard.addView(estimate);
        // InlinePrice watches the amount text and both pickers to update the estimate line in the
        // output card.
        InlinePrice price = new InlinePrice(estimate, input, output, amount);
        price.preview = ui.button("Preview swap", true,
                activity.guarded(new TradeScreen$$ExternalSyntheticLambda2(this, price, input, output, amount, priceLimit)));
        amount.addTextChangedListener(price);
        // A new input token changes both the balance shown and the estimate; an output change
        // affects only the estimate.
        input.onChange = () -> { pay.refresh(0); price.changed(); };
        output.onChange = price::changed;
        // Runs once at build time so that prefilled values from a draft already show a balance and
        // an estimate.
        pay.refresh(0); price.changed();
        advanced.addView(ui.type("The swap stops if the price moves beyond this limit.", 13, 0xFF424B46, false));
        // The settings block is added only after the price views, so it appears below them on the
        // page.
        activity.page.addView(settings); activity.nav("Explore");
    }

    public void requestQuote(String inputToken, String outputToken, String quantity, String priceTolerance) {
        // These checks run on the UI thread before any network work. The regex accepts 0 to 99
        // with up to two decimals: "0.5", "12" and "99.99" pass, while "100", "05" and ".5" fail.
        Payment.check(!inputToken.equals(outputToken), "Choose two different tokens.");
        Payment.check(!quantity.isEmpty(), "Enter how much you want to swap.");
        Payment.check(priceTolerance.matches("(0|[1-9][0-9]?)(\\.[0-9]{1,2})?"), "Enter a slippage tolerance below 100%.");
        // Turns the percentage into basis points: "0.5" becomes 50 and "99.99" becomes 9999. The
        // regex above guarantees the result fits in an int.
        final int bps = new BigDecimal(priceTolerance).movePointRight(2).intValueExact();
        // The account may be empty when no wallet is connected. loadQuote then uses version 0 and
        // no balance, and preview shows the connect button.
        final String account = ((OnlineWallet) wallet).dappAccount();
        WalletActivity activity = (WalletActivity) this.activity;
        final String key = activity.vault.publicKey();
        // The quote is stored in draft before preview runs, so Refresh and Edit reuse it. Preview
        // starts from the first pool in the list that loadQuote ranked, or shows a no-price view
        // when no pool returned a quote.
        activity.job("Finding your price\u2026",
                () -> loadQuote(inputToken, outputToken, quantity, bps, account, key, true),
                quote -> {
                    draft = quote;
                    preview(quote, quote.routes.pools.isEmpty() ? null : quote.routes.pools.get(0));
                });
    }

    /**
     * Every quote is read at one block number, and the block is checked again after quoting. One
     * RPC session carries all the calls.
     */
    public MarketQuote loadQuote(String input, String output, String quantity, int bps, String account, String key, boolean refreshBalance) throws IOException, JSONException {
        boolean inputNative = NATIVE_ETH.equals(input), outputNative = NATIVE_ETH.equals(output);
        // The token balance is read only when refreshBalance is set and an account exists; output
        // metadata is always read without an account.
        RobinhoodChain.Snapshot inputMeta = inputNative ? null : metadata(refreshBalance && !account.isEmpty() ? account : null, input);
        RobinhoodChain.Snapshot outputMeta = outputNative ? null : metadata(null, output);
        // Native ETH has 18 decimals. ERC-20 decimals come from the metadata check, which allows 0
        // to 77.
        int inputDecimals = inputNative ? 18 : inputMeta.tokenDecimals;
        BigInteger amount = OnlineWallet.amount(inputDecimals, quantity);
        int[] fees = RouteQuotes.FEES;
        RobinhoodRpc messenger = new RobinhoodRpc();
        String from = Payment.address(input), to = Payment.address(output);
        // True when exactly one side is native ETH; ETH to USDG is true, and a swap between two
        // ERC-20 tokens is false.
        boolean nativePair = NATIVE_ETH.equals(from) ^ NATIVE_ETH.equals(to);
        // Native-pair amounts must be positive and fit in 128 bits, which matches the 128-bit
        // limit placed on V4 outputs below.
        if (nativePair) Payment.check(amount.signum() > 0 && amount.bitLength() <= 128,
                "Enter a positive ETH swap amount below 2^128 base units.");
        else DexRouter.requireRoute(from, to, amount, 100);
        // The chain id is checked first, so a node on another network fails before any quote is
        // trusted.
        Payment.check(RouteQuotes.qty(RouteQuotes.rpc(messenger, "eth_chainId")).equals(BigInteger.valueOf(Payment.ROBINHOOD)),
                "Wrong quote network.");
        JSONObject block = (JSONObject) RouteQuotes.rpc(messenger, "eth_getBlockByNumber", "latest", false);
        String blockNumber = block.getString("number");
        // Reads the block once. Its number pins every later call and check, and its timestamp
        // feeds the native-swap deadline.
        String blockHash = "0x" + ChainCodec.word(block.getString("hash"));
        BigInteger gasPrice = RouteQuotes.qty(RouteQuotes.rpc(messenger, "eth_gasPrice"));
        Payment.check(gasPrice.signum() > 0, "No Robinhood gas price available.");
        RouteQuotes routes = new RouteQuotes(RouteQuotes.qty(blockNumber), blockHash, gasPrice);
        routes.quoteTime = RouteQuotes.qty(block.get("timestamp"));
        ArrayList<String> quoteTargets = new ArrayList<>();
        ArrayList<String> quoteData = new ArrayList<>();

        if (!nativePair) {
            // Quote discovery on the pinned V3 contracts.
            Payment.check(RouteQuotes.pinned(messenger, DexRouter.ROUTER, DexRouter.ROUTER_HASH, blockNumber) &&
                    RouteQuotes.pinned(messenger, DexRouter.QUOTER, DexRouter.QUOTER_HASH, blockNumber),
                    "Robinhood swap contracts differ from the verified versions.");
            routes.v2Checked = RouteQuotes.pinned(messenger, RouteQuotes.V2_ROUTER, RouteQuotes.V2_ROUTER_HASH, blockNumber);
            // The first four calls are the V3 quoter at each of RouteQuotes.FEES[0..3], so
            // calls[i] for i below 4 maps back to fees[i].
            for (int i = 0; i < 4; i++) { quoteTargets.add(DexRouter.QUOTER); quoteData.add(DexRouter.quoteData(from, to, amount, fees[i])); }
            // The route through WETH is quoted only when neither token is WETH itself.
            boolean viaWeth = !from.equals(DexRouter.WETH) && !to.equals(DexRouter.WETH);
            // V2 quotes are shown as references only; they are never offered as a route.
            if (routes.v2Checked) {
                // Reference calls take indices 4 and 5, direct before via WETH; referenceCount
                // records how many were added.
                quoteTargets.add(RouteQuotes.V2_ROUTER); quoteData.add(RouteQuotes.v2Data(amount, from, to)); routes.referenceCount++;
                if (viaWeth) { quoteTargets.add(RouteQuotes.V2_ROUTER); quoteData.add(RouteQuotes.v2Data(amount, from, DexRouter.WETH, to)); routes.referenceCount++; }
            }
            // Marks where the WETH sample calls begin. With both references this is 6; with none
            // it is 4.
            int firstPrice = quoteData.size();
            // ETH value of the output: quote one fixed WETH sample through two fee tiers unless WETH
            // is the output. Without a sample quote the value stays unknown instead of zero.
            if (!to.equals(DexRouter.WETH)) for (int fee : new int[] { 100, 500 }) {
                quoteTargets.add(DexRouter.QUOTER); quoteData.add(DexRouter.quoteData(DexRouter.WETH, to, RouteQuotes.SAMPLE, fee));
            }
            // Returns one entry per call in order, and the loops skip null entries.
            String[] calls = messenger.quoteCalls(quoteTargets.toArray(new String[0]), quoteData.toArray(new String[0]), blockNumber);
            for (int i = 0; i < 4; i++) if (calls[i] != null) {
                // decodeV3 yields the output amount first and a second value, both stored on the
                // pool.
                BigInteger[] quote = DexRouter.decodeV3(calls[i]); routes.pools.add(new RouteQuotes.Pool(fees[i], quote[0], quote[1]));
            }
            // Reference i sits at calls[4 + i]. i == 0 is the direct pair, with two amounts, and i
            // == 1 goes via WETH, with three.
            for (int i = 0; i < routes.referenceCount; i++) {
                String call = calls[4 + i];
                if (call == null) continue;
                // ABI uint256[] of one amount per hop: offset, length and the amounts.
                int hops = i + 2;
                Payment.check(call.length() == (hops + 2) * 64 + 2 &&
                        call.matches("0x[0-9a-fA-F]+") &&
                        new BigInteger(call.substring(2, 66), 16).equals(BigInteger.valueOf(32)) &&
                        new BigInteger(call.substring(66, 130), 16).equals(BigInteger.valueOf(hops)) &&
                        new BigInteger(call.substring(130, 194), 16).equals(amount), "Malformed Uniswap V2 quote.");
                // The last word is the final output amount. Zero outputs are dropped rather than
                // shown.
                BigInteger out = new BigInteger(call.substring(call.length() - 64), 16);
                if (out.signum() > 0) routes.references.add(new RouteQuotes.Reference(i == 1, out));
            }
            // When the output is WETH its value is one ETH per unit and no sample was quoted.
            // Otherwise the first sample answer scales 1 ETH of output value as out × ETH ÷
            // SAMPLE.
            BigInteger quoteValue = to.equals(DexRouter.WETH) ? RouteQuotes.ETH : null;
            for (int i = firstPrice; i < calls.length; i++) if (calls[i] != null) {
                // The loop breaks after the first answer, so the 100 fee tier is preferred over
                // 500. If neither answers, the value stays null.
                quoteValue = DexRouter.decodeV3(calls[i])[0].multiply(RouteQuotes.ETH).divide(RouteQuotes.SAMPLE); break;
            }
            routes.rank(quoteValue);
            routes.checkBlock(messenger, blockNumber);
        } else {
            boolean inputEth = NATIVE_ETH.equals(from);
            // token is the ERC-20 side of the pair, whichever direction the swap runs.
            String token = inputEth ? to : from;
            Payment.check(RouteQuotes.pinned(messenger, WebsiteRoute.CURRENT, NativeSwap.ROUTER_HASH, blockNumber) &&
                    RouteQuotes.pinned(messenger, NativeSwap.QUOTER, NativeSwap.QUOTER_HASH, blockNumber) &&
                    RouteQuotes.pinned(messenger, DexRouter.QUOTER, DexRouter.QUOTER_HASH, blockNumber),
                    "Robinhood swap contracts differ from the verified versions.");
            // candidates is filled in step with quoteTargets, so calls[i] always belongs to
            // candidates.get(i). Any new call must add its candidate at the same moment.
            ArrayList<RouteQuotes.Pool> candidates = new ArrayList<>();
            // The tick spacings pair with the fee tiers by index.
            int[] spacings = { 1, 10, 60, 200 };
            for (int i = 0; i < 4; i++) {
                // The V3 leg through WETH is skipped when the token is WETH itself, since it would
                // quote WETH against WETH.
                if (!DexRouter.WETH.equals(token)) {
                    quoteTargets.add(DexRouter.QUOTER);
                    // With ETH in, the quote runs WETH to token; otherwise it runs token to WETH.
                    quoteData.add(DexRouter.quoteData(inputEth ? DexRouter.WETH : from, inputEth ? to : DexRouter.WETH, amount, fees[i]));
                    // A null hook marks a V3 candidate; every V4 candidate carries a hook address.
                    candidates.add(new RouteQuotes.Pool(fees[i], null, null));
                }
                // Hookless V4 pool: the hook address is zero.
                quoteTargets.add(NativeSwap.QUOTER);
                quoteData.add(NativeSwap.quoteV4(token, inputEth, fees[i], spacings[i], NATIVE_ETH, amount));
                candidates.add(new RouteQuotes.Pool(fees[i], spacings[i], NATIVE_ETH, null, null));
            }
            // This one token gets an extra V4 candidate with fee 0, spacing 200 and a nonzero
            // hook.
            if ("0x2eb2849cde7957b86d0dfd4b59e450a9f9d15559".equals(token)) {
                quoteTargets.add(NativeSwap.QUOTER);
                quoteData.add(NativeSwap.quoteV4(token, inputEth, 0, 200, "0xe5e702641ea86f4ae6cc3cdaed2b886f976be044", amount));
                candidates.add(new RouteQuotes.Pool(0, 200, "0xe5e702641ea86f4ae6cc3cdaed2b886f976be044", null, null));
            }
            String[] calls = messenger.quoteCalls(quoteTargets.toArray(new String[0]), quoteData.toArray(new String[0]), blockNumber);
            for (int i = 0; i < calls.length; i++) if (calls[i] != null) {
                RouteQuotes.Pool candidate = candidates.get(i);
                if (candidate.hook != null) {
                    // A V4 reply must be exactly two words: the output amount, then a gas
                    // estimate. A pool is kept only if the output is positive and fits in 128 bits
                    // and the estimate is positive.
                    Payment.check(calls[i].matches("0x[0-9a-fA-F]{128}"), "Invalid V4 quote from Robinhood.");
                    BigInteger out = new BigInteger(calls[i].substring(2, 66), 16), estimate = new BigInteger(calls[i].substring(66), 16);
                    if (out.signum() > 0 && out.bitLength() <= 128 && estimate.signum() > 0)
                        routes.pools.add(new RouteQuotes.Pool(candidate.fee, candidate.spacing, candidate.hook, out, estimate));
                } else {
                    BigInteger[] quote = DexRouter.decodeV3(calls[i]);
                    // V3 legs are kept only when the output fits in 128 bits, the same limit used
                    // for V4.
                    if (quote[0].bitLength() <= 128) routes.pools.add(new RouteQuotes.Pool(candidate.fee, quote[0], quote[1]));
                }
            }
            // Mirrors the V3 branch: when ETH is the output it is valued at one ETH per unit, and
            // when ETH is the input the output value is passed as null.
            routes.rank(inputEth ? null : RouteQuotes.ETH);
            routes.checkBlock(messenger, blockNumber);
        }

        RobinhoodChain chain = (RobinhoodChain) this.chain;
        // The wallet version is decoded from the account's code at the quote block; with no
        // account it is 0, which limits the routes preview allows.
        int version = account.isEmpty() ? 0 : ChainCodec.decodeWallet(chain.code(RobinhoodChain.nonzero(account), "0x" + routes.block.toString(16))).version;
        BigInteger displayed = null;
        // The balance shown is null unless it was refreshed for a real account. Native balances
        // come from an account snapshot, token balances from the input metadata.
        if (refreshBalance && !account.isEmpty()) displayed = inputNative ? chain.snapshot(account, null, null).accountBalance : inputMeta.tokenBalance;
        // chain.attest runs only when a known balance is below the swap amount.
        if (displayed != null && displayed.compareTo(amount) < 0) chain.attest(account, key);
        int outputDecimals = outputNative ? 18 : outputMeta.tokenDecimals;
        return new MarketQuote(key, account, version, input, output, inputNative ? "ETH" : symbol(input, inputMeta), outputNative ? "ETH" : symbol(output, outputMeta), inputDecimals, outputDecimals, amount, bps, routes, displayed);
    }

    public RobinhoodChain.Snapshot metadata(String account, String token) throws IOException, JSONException {
        RobinhoodChain.Snapshot meta = ((RobinhoodChain) chain).snapshot(account, null, token);
        // The upper bound of 77 keeps 10^decimals below 2^256. A negative value fails the check as
        // unavailable.
        Payment.check(meta.tokenDecimals >= 0 && meta.tokenDecimals <= 77,
                "Token decimals unavailable or unsupported. Check the contract address.");
        return meta;
    }

    public static String val(EditText field) { return field.getText().toString().trim(); }

    /**
     * Rejects the zero address after normalization, so native ETH cannot be passed as a token or
     * spender.
     */
    public static String positiveAddress(String address) {
        String normalized = Payment.address(address);
        Payment.check(!normalized.equals(NATIVE_ETH), "Enter a nonzero ERC-20 or spender address.");
        return normalized;
    }

    /**
     * value is a decimal string of base units. With 6 decimals, "1500000" gives "1.5 unit". Zero
     * is formatted separately so it prints as "0" and never with a fractional scale.
     */
    public static String display(int decimals, String value, String unit) {
        BigDecimal amount = new BigDecimal(new BigInteger(value), decimals);
        return (amount.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0) : amount.stripTrailingZeros()).toPlainString()
                + " " + unit;
    }

    public static String symbol(String token, RobinhoodChain.Snapshot meta) {
        // A listed address uses its listed ticker. An unlisted contract whose symbol copies a
        // listed ticker is labelled "Unverified", and everything else goes to PortfolioData.sym.
        SwapTokens.Asset asset = SwapTokens.find(token);
        if (asset != null) return asset.symbol;
        // A listed ticker on an unlisted contract is marked as unverified.
        for (SwapTokens.Asset listed : SwapTokens.ALL)
            if (listed.symbol.equalsIgnoreCase(meta.tokenSymbol)) return "Unverified " + meta.tokenSymbol;
        return PortfolioData.sym(token, meta.tokenSymbol);
    }

    /**
     * Shows the selected pool's estimate and then picks one path: connect, add funds, or sign.
     * Only the signing path returns early, so the price details and the Edit button appear on the
     * other paths.
     */
    public void preview(MarketQuote quote, RouteQuotes.Pool selected) {
        WalletActivity activity = (WalletActivity) this.activity;
        activity.layout("trade-quote", "Swap preview");
        WalletUi ui = (WalletUi) this.ui;
        if (selected != null) {
            String result = quote.output(selected.out);
            LinearLayout hero = ui.group(true); GlassLens lens = ui.smokedGlass(21); ui.pad(hero, 19, 19);
            hero.setBackground(lens);
            ui.page.addView(hero, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            hero.addView(ui.type("You receive · estimated", 13, 0xFFF4DFB7, true)); ui.gap(hero, 4);
            // Estimates of up to 23 characters use size 27 and longer ones size 21; the text stays
            // selectable so it can be copied.
            TextView value = ui.type(result, result.length() <= 23 ? 27 : 21, 0xFFFFFFFF, true);
            value.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE); value.setLetterSpacing(-0.025f);
            value.setTextIsSelectable(true); hero.addView(value);
        }
        ui.line(activity.page, "You pay", quote.quantity() + " " + quote.unitIn);
        if (selected == null) ui.note("No price available", "Try a different amount or choose another token.");
        else {
            // Rounds down to the minimum accepted output: an output of 1,000,000 at 50 bps gives
            // 1,000,000 × 9950 ÷ 10000 = 995,000.
            BigInteger minimum = selected.out.multiply(BigInteger.valueOf(10_000 - quote.bps)).divide(BigInteger.valueOf(10_000));
            ui.line(activity.page, "Minimum received", quote.output(minimum));
            ui.line(activity.page, "Maximum network fee",
                    display(18, RobinhoodChain.ACTION_GAS_BUDGET.multiply(RobinhoodChain.plusPercent(10, quote.routes.gasPrice)).toString(), "ETH"));
            // 500 bps is 5%, the point from which the tolerance hint appears.
            if (quote.bps >= 500) ui.hint("High price tolerance. Check the minimum you could receive.");
            if (minimum.signum() == 0) ui.hint("Choose a larger amount to set a minimum above zero.");
            else if (quote.account.isEmpty() || quote.accountVersion < selected.requiredVersion(quote.nativePair())) {
                ui.hint(Payload.label("Connect your Robinhood wallet to continue."));
                activity.btn("Connect wallet for swap", true, () -> {
                    // The quote is stored as the draft before connecting, so the flow can resume
                    // from it.
                    draft = quote;
                    new TradeScreenActions(this, quote, 8).run();
                });
            } else if (quote.balance.compareTo(quote.amount) < 0) {
                ui.note("Add " + quote.unitIn + " to swap", "This wallet holds " +
                        display(quote.decIn, quote.balance.toString(), quote.unitIn) +
                        ". It needs another " + display(quote.decIn, quote.amount.subtract(quote.balance).toString(),
                        quote.unitIn) + ".");
                ((OnlineWallet) wallet).address("Receive " + quote.unitIn + Payload.label(" on Robinhood"), quote.account);
                activity.btn("Refresh balance and price", true, this::refreshSwap);
            } else {
                DappAction action;
                if (quote.nativePair()) {
                    // The deadline is measured from the quoted block's timestamp plus
                    // QUOTE_LIFETIME, not from the device clock.
                    BigInteger deadline = quote.routes.quoteTime.add(BigInteger.valueOf(QUOTE_LIFETIME));
                    action = new DappAction(quote.account, quote.in, quote.out, quote.amount, minimum, selected, deadline);
                } else {
                    // The V3 path passes the pool's fee tier, while the native path passes the
                    // whole selected pool along with the deadline.
                    action = DappAction.swap(quote.account, quote.in, quote.out, selected.fee, quote.amount, minimum);
                }
                activity.btn("Refresh review", false, this::refreshSwap);
                activity.btn("Edit swap", false, this::swapForm);
                // A null ticket means the request comes from this screen and not from an
                // extension, so cancel returns home instead of answering a request.
                prepare(null, action, quote, selected);
                return;
            }
            LinearLayout inspection = ui.details(ui.page, "Price details");
            ui.line(inspection, "Route", poolName(selected));
            ui.line(inspection, "Slippage", quote.tolerance() + "%");
            ui.line(inspection, "Input asset", assetAddress(quote.in));
            ui.line(inspection, "Output asset", assetAddress(quote.out));
            routeOptions(inspection, quote, selected);
        }
        activity.btn("Edit swap", false, this::swapForm); activity.nav("Explore");
    }

    public void routeOptions(LinearLayout sheet, MarketQuote quote, RouteQuotes.Pool selected) {
        WalletActivity activity = (WalletActivity) this.activity;
        WalletUi ui = (WalletUi) this.ui;
        // Lists every other pool with its output, but adds a "Use" button only where the account's
        // wallet version is high enough. Selection is by object identity.
        for (RouteQuotes.Pool alternate : quote.routes.pools) {
            if (alternate == selected) continue;
            String name = poolName(alternate);
            ui.line(sheet, name, quote.output(alternate.out));
            if (quote.accountVersion >= alternate.requiredVersion(quote.nativePair())) sheet.addView(ui.action("Use " +
                    name, false, activity.guarded(() -> preview(quote, alternate))));
        }
        // V2 references are listed for comparison only and never get a button.
        for (RouteQuotes.Reference reference : quote.routes.references) {
            ui.line(sheet, reference.viaWeth ? "V2 via WETH · reference" : "V2 direct · reference",
                    quote.output(reference.out));
        }
    }

    public void loadAllowance(String account, String token, String spender) {
        // Reads the token metadata and this spender's allowance, then shows the spending-limit page.
        ((WalletActivity) activity).job("Reading token and spending limit\u2026",
                new TradeScreen$$ExternalSyntheticLambda6(this, account, token, spender, 5),
                new TradeScreen$$ExternalSyntheticLambda22(this, 0));
    }

    public static String permitTime(BigInteger deadline) {
        // Deadlines longer than 38 bits, about 8,700 years in seconds, are shown as having no
        // practical expiry; smaller ones are formatted as local date and time.
        return deadline.bitLength() > 38 ? "No practical expiry" : DateFormat.getDateTimeInstance().format(new Date(deadline.longValue() * 1000L));
    }

    public static String allowanceText(BigInteger value, int decimals, String symbol) {
        // The value 2^256 − 1 is shown as Unlimited; any other amount is formatted with the
        // token's decimals.
        return value.equals(BigInteger.ONE.shiftLeft(256).subtract(BigInteger.ONE)) ? "Unlimited" :
                display(decimals, value.toString(), symbol);
    }

    public static String assetAddress(String token) { return NATIVE_ETH.equals(token) ? "Native ETH" : token; }

    // Uniswap fee tiers are in millionths; four places left gives a percentage.
    public static String feePct(int units) {
        // 500 gives 0.05%, 3000 gives 0.3% and 0 gives 0%.
        BigDecimal percent = new BigDecimal(units).movePointLeft(4);
        return (percent.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0) : percent.stripTrailingZeros()).toPlainString() + "%";
    }

    public static String poolName(RouteQuotes.Pool route) {
        // The one known V4 hook gets its own label; other V4 pools and all V3 pools are named by
        // version and fee.
        if (route.hook != null && "0xe5e702641ea86f4ae6cc3cdaed2b886f976be044".equals(route.hook)) return "Uniswap V4 · GH0ST pool";
        return "Uniswap " + (route.hook == null ? "V3" : "V4") + " · " + feePct(route.fee);
    }

    public void confirm(DappTicket ticket, Plan plan) {
        // A request that is no longer valid is declined instead of signed.
        if (ticket != null && !ticket.valid()) { cancel(ticket); return; }
        // An approval with an amount of "0" counts as a revoke and gets its own title and text.
        boolean revoke = plan.action.approval && "0".equals(plan.action.amount);
        String detail = !plan.action.approval ? "Use your post-quantum key to sign the exact input and minimum you receive." :
                revoke ? "Use your post-quantum key to remove this spender’s allowance." :
                        "Use your post-quantum key to set this spender’s new limit.";
        ((WalletActivity) activity).auth(revoke ? "Revoke token approval" : plan.action.approval ? "Set spending limit" : "Sign swap",
                detail, new SwapPicker$$ExternalSyntheticLambda1(this, ticket, plan, 5), () -> cancel(ticket));
    }

    public void prepare(DappTicket ticket, DappAction action, MarketQuote quote, RouteQuotes.Pool pool) {
        // The plan is built off the UI thread. A plan leads to its review page, whose approve
        // button rechecks the fees before confirm, and an error reaches failed with the same ticket.
        ((WalletActivity) activity).job(Payload.label("Checking account, allowance and Robinhood fees…"),
                new ChartPicker(this, ticket, action, 1),
                new TradeScreen$$ExternalSyntheticLambda6(this, ticket, quote, pool, 0),
                error -> failed(ticket, error));
    }

    /** Surfaces the failure in the page that owns it, and answers an extension request with it. */
    public void failed(DappTicket ticket, Exception cause) {
        WalletActivity activity = (WalletActivity) this.activity;
        // An extension request receives code −32000 with the error message before the activity
        // shows the failure.
        if (ticket != null) activity.finishRequest(ticket, null, -32000, cause.getMessage());
        activity.fail(cause);
    }

    public void cancel(DappTicket ticket) {
        // A pending request is declined with code 4001; without a ticket the wallet simply returns
        // home.
        if (ticket != null) ((WalletActivity) activity).finishRequest(ticket, null, 4001, "Request declined.");
        else ((OnlineWallet) wallet).home();
    }

    /** Opens the token approvals page. */
    public void allowanceDiscovery() { new TradeScreen$$ExternalSyntheticLambda22(this, 3).run(); }

    /** Checks a website's Permit2 permit and reads the owner's balance and approval to Permit2. */
    public Object checkPermit(WebsitePermit permit, String key) throws Exception {
        return new ChartPicker(this, permit, key, 9).compute();
    }

    public void reviewPermit(DappTicket ticket, WebsitePermit permit, String key, Object checked) {
        new TradeScreen$$ExternalSyntheticLambda9(this, ticket, permit, key).run(checked);
    }

    public void permitFailed(DappTicket ticket, Exception cause) { failed(ticket, cause); }

    /**
     * Reads the current limit and token balance of the next page of discovered pairs, from offset
     * on, for the discovery shown by showDiscovery; clear drops the limits read before. Runs off the UI
     * thread.
     */
    public void liveAllowances(int offset, boolean clear) throws IOException, JSONException {
        AllowanceDiscoveryScreen screen = (AllowanceDiscoveryScreen) discoveryScreen;
        ArrayList<AllowanceDiscovery.Pair> pairs = pairs(screen);
        HashMap<String, Grant> read = clear ? new HashMap<>() : new HashMap<>(grants);
        for (int i = offset; i < Math.min(pairs.size(), offset + 8); i++) {
            AllowanceDiscovery.Pair pair = pairs.get(i);
            RobinhoodChain.Snapshot meta = metadata(screen.owner, pair.token);
            read.put(pair.token + pair.spender, new Grant(pair, symbol(pair.token, meta), meta.tokenDecimals,
                    ((RobinhoodChain) chain).allowance(pair.token, screen.owner, pair.spender), meta.tokenBalance));
        }
        // The next tap reads the following page, and starts over after the last one.
        screen.offset = offset + 8 < pairs.size() ? offset + 8 : 0;
        grants = read;
    }

    /** Shows the result of an approval discovery scan: its notices, the pairs found and what to do next. */
    public void showDiscovery(Object discoveryScreen) {
        AllowanceDiscoveryScreen screen = (AllowanceDiscoveryScreen) discoveryScreen;
        WalletActivity activity = (WalletActivity) this.activity;
        WalletUi ui = (WalletUi) this.ui;
        AllowanceDiscovery.State state = screen.state;
        activity.layout("allowance-discovery", "Approvals found");
        ui.line(activity.page, "Wallet address", screen.owner);
        ui.line(activity.page, "Scanned blocks", state.floor + " to " + state.tip);
        if (state.reset) ui.hint("Robinhood changed blocks since the saved scan, so discovery started again.");
        if (!state.notice.isEmpty()) ui.note(state.complete() ? "Notice" : "Scan not finished", state.notice);
        if (!state.complete()) activity.btn("Continue scan", true, () -> screen.scan(null));
        pairRows = ui.group(true);
        activity.page.addView(pairRows);
        listPairs(0);
        if (!state.pairs.isEmpty()) {
            activity.btn("Check current limits", true, screen::page);
            activity.btn(screen.bySpender ? "Sort by token" : "Sort by spender", false, () -> {
                screen.bySpender = !screen.bySpender; listPairs(0); });
        }
        EditText block = activity.field("Scan up to block", "");
        activity.btn("Scan to this block", false, new TradeScreenActions(screen, block, 3));
        activity.nav("Explore");
    }

    /** Redraws the discovered pairs from position first on, with the limits liveAllowances read. */
    public void listPairs(int first) {
        AllowanceDiscoveryScreen screen = (AllowanceDiscoveryScreen) discoveryScreen;
        WalletActivity activity = (WalletActivity) this.activity;
        WalletUi ui = (WalletUi) this.ui;
        pairRows.removeAllViews();
        ArrayList<AllowanceDiscovery.Pair> pairs = pairs(screen);
        if (pairs.isEmpty()) ui.line(pairRows, "Approvals", "No approval events found for this address.");
        for (int i = first; i < pairs.size(); i++) {
            AllowanceDiscovery.Pair pair = pairs.get(i);
            Grant grant = grants.get(pair.token + pair.spender);
            ui.line(pairRows, (grant == null ? pair.token : grant.symbol) + " \u00b7 spender " + pair.spender,
                    grant == null ? "Last approved at block " + pair.height
                            : "Limit " + allowanceText(grant.limit, grant.decimals, grant.symbol) + " \u00b7 balance " + grant.amount(grant.balance));
            pairRows.addView(ui.action("Check spending limit", false, activity.guarded(new TradeScreenActions(screen, pair, 2))));
        }
    }

    /** The discovered pairs, sorted by spender then token, or by token then spender. */
    public static ArrayList<AllowanceDiscovery.Pair> pairs(AllowanceDiscoveryScreen screen) {
        ArrayList<AllowanceDiscovery.Pair> pairs = new ArrayList<>(screen.state.pairs.values());
        Comparator<AllowanceDiscovery.Pair> bySpender = Comparator.comparing(pair -> pair.spender),
                byToken = Comparator.comparing(pair -> pair.token);
        pairs.sort(screen.bySpender ? bySpender.thenComparing(byToken) : byToken.thenComparing(bySpender));
        return pairs;
    }

    /** Quote of one token pair at one block, with what the form and the preview need to show it. */
    public static final class MarketQuote {
        public final String key, account, in, out, unitIn, unitOut;
        public final int accountVersion, decIn, decOut, bps;
        public final BigInteger amount, balance;
        public final RouteQuotes routes;

        public MarketQuote(String key, String account, int accountVersion, String in, String out, String unitIn, String unitOut,
                int decIn, int decOut, BigInteger amount, int bps, RouteQuotes routes, BigInteger balance) {
            this.key = key; this.account = account; this.accountVersion = accountVersion; this.in = in; this.out = out;
            this.unitIn = unitIn; this.unitOut = unitOut; this.decIn = decIn; this.decOut = decOut; this.amount = amount;
            this.bps = bps; this.routes = routes; this.balance = balance;
        }

        /** The amount in whole input units, as the form shows it: 1500000 at 6 decimals is "1.5". */
        public String quantity() { return display(decIn, amount.toString(), "").trim(); }

        /** The tolerance in percent: 50 bps is "0.5". */
        public String tolerance() { return display(2, String.valueOf(bps), "").trim(); }

        public String output(BigInteger value) { return display(decOut, value.toString(), unitOut); }

        /** An output amount cut to six significant digits, rounded down, for the estimate cards. */
        public String approximate(BigInteger value) {
            BigDecimal rounded = new BigDecimal(value, decOut).round(new MathContext(6, RoundingMode.DOWN));
            return display(rounded.scale(), rounded.unscaledValue().toString(), unitOut);
        }

        /** True when exactly one side is native ETH. */
        public boolean nativePair() { return NATIVE_ETH.equals(in) ^ NATIVE_ETH.equals(out); }
    }

    /** A planned swap or approval: the action to sign, its fee quote and what the review shows. */
    public static final class Plan {
        public final WalletAction action;
        public final RobinhoodChain.Quote gas;
        public final String inputSymbol, outputSymbol, spenderDescription;
        public final int inDecimals, outDecimals, fee;
        public final BigInteger tokenBalance, quote;

        public Plan(WalletAction action, RobinhoodChain.Quote gas, String inputSymbol, String outputSymbol, int inDecimals,
                int outDecimals, int fee, BigInteger tokenBalance, BigInteger quote, String spenderDescription) {
            this.action = action; this.gas = gas; this.inputSymbol = inputSymbol; this.outputSymbol = outputSymbol;
            this.inDecimals = inDecimals; this.outDecimals = outDecimals; this.fee = fee; this.tokenBalance = tokenBalance;
            this.quote = quote; this.spenderDescription = spenderDescription;
        }
    }

    /** The owner's token snapshot and its approval to Permit2, read before a permit review. */
    public static final class PermitBalance {
        public final RobinhoodChain.Snapshot token;
        public final BigInteger approved;

        public PermitBalance(RobinhoodChain.Snapshot token, BigInteger approved) { this.token = token; this.approved = approved; }
    }

    /**
     * The estimate line of the receive card. Each change of the amount or of a token waits a
     * moment, then quotes on the reads executor without an account; ChartCallback shows the
     * answer only while its revision is the latest and the screen is still the one that asked.
     */
    public final class InlinePrice implements TextWatcher {
        public final TradeScreen screen = TradeScreen.this;
        public final TextView text;
        public final SwapPicker in, out;
        public final EditText amount;
        public final int visit = ((WalletActivity) activity).viewToken;
        public int revision;
        public Runnable scheduled;
        public Future<?> work;
        public Button preview;

        public InlinePrice(TextView estimate, SwapPicker in, SwapPicker out, EditText amount) {
            text = estimate; this.in = in; this.out = out; this.amount = amount;
        }

        public void changed() {
            int current = ++revision;
            if (scheduled != null) text.removeCallbacks(scheduled);
            if (work != null) work.cancel(false);
            text.setText("");
            String quantity = val(amount), key = ((WalletActivity) activity).vault.publicKey(), from, to;
            try { from = in.swapAddress(); to = out.swapAddress(); } catch (IllegalArgumentException incomplete) { return; }
            if (quantity.isEmpty() || from.equals(to)) return;
            text.postDelayed(scheduled = () -> work = ((ExecutorService) reads).submit(() -> {
                String shown;
                try {
                    MarketQuote quote = loadQuote(from, to, quantity.startsWith(".") ? "0" + quantity : quantity, 50, "", key, false);
                    shown = quote.routes.pools.isEmpty() ? "No price for this amount"
                            : "\u2248 " + quote.approximate(quote.routes.pools.get(0).out);
                } catch (Exception unavailable) {
                    shown = "Estimate unavailable";
                }
                text.post(new ChartCallback(this, current, shown, 4));
            }), 400);
        }

        @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }

        @Override public void onTextChanged(CharSequence text, int start, int before, int count) { }

        @Override public void afterTextChanged(Editable text) { changed(); }
    }

    /**
     * Allowance snapshot for one account, token and spender. current is the on-chain allowance and
     * balance is the token balance.
     */
    public static final class AllowanceView {
        public final String account;
        public final BigInteger balance;
        public final BigInteger current;
        public final int decimals;
        public final String spender;
        public final String symbol;
        public final String token;

        public AllowanceView(String account, String token, String spender, String symbol, int decimals, BigInteger current, BigInteger balance) {
            this.account = account;
            this.token = token;
            this.spender = spender;
            this.symbol = symbol;
            this.decimals = decimals;
            this.current = current;
            this.balance = balance;
        }
    }
}
