/*
 * Gives one wallet step for each kind number, and the same instance can act in three roles: a
 * button through run(), a job's background work through compute(), or the handler of a job's
 * result through run(Object). Buttons either act at once or start a WalletActivity job. In that
 * job the work is another instance of this class and the result goes to an OnlineWalletAction2.
 * compute() reads the chain or the stored history. run(Object) draws the receive page, saves a
 * checked token, or draws the account setup page from an attestation. The kind picks the branch in
 * all three methods, and an unmatched kind runs that method's default branch.
 */
package fyi.gh0st.wallet;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

// One wallet action per kind; it serves as a button, a background job or a job result.
public final class OnlineWalletAction implements WalletActivity.Done, WalletActivity.Work, WalletActivity.Click {
  /**
   * Shared branch selector. For example, kind 26 matches no case in compute(), so it rebuilds a
   * payment plan there.
   */
  public final int kind;
  public final OnlineWallet wallet;
  /**
   * Its meaning depends on kind: the receive address for kind 1, the token for kinds 4 and 18, and
   * the hash handed to track() for kinds 2, 19 and the compute() default.
   */
  public final String value;

  /**
   * Result handler: loaded is whatever the paired compute() returned. Kind 1 ignores it, kind 4
   * expects a Snapshot, and the rest expect an Attestation.
   */
  @Override public void run(final Object loaded) throws JSONException {
    switch (kind) {
    case 1: {
      final WalletActivity activity = wallet.walletActivity;
      activity.layout("receive", "Receive");
      final ViewGroup page = activity.page;
      final ImageView view;
      try {
        // QR side in pixels is 200 dp scaled by density, clamped to 192..640. For example, density
        // 2.75 gives 550, density 0.75 gives 150 raised to 192, and density 4 gives 800 cut to
        // 640.
        final int size = Math.max(192,
            Math.min(640, Math.round(activity.getResources().getDisplayMetrics().density * 200.0F)));
        final BitMatrix matrix = Payload.matrix(size, value);
        final int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
          for (int x = 0; x < size; x++) {
            // BitMatrix is indexed (x, y) while the pixel array is row-major, hence y * size + x.
            // Set modules become opaque black and the others opaque white.
            pixels[y * size + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
          }
        }
        final Bitmap bitmap = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
        view = new ImageView(activity);
        view.setImageBitmap(bitmap);
        view.setAdjustViewBounds(true);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Caps the shown height at 218 dp while FIT_CENTER keeps the square aspect ratio.
        view.setMaxHeight(Math.round(activity.getResources().getDisplayMetrics().density * 218.0F));
        view.setContentDescription("Receive QR for Robinhood Chain, " + value);
      } catch (final WriterException e) {
        // The WriterException is replaced by a user-facing message, and its cause is not attached.
        throw new IllegalArgumentException("Could not generate this receive QR.");
      }
      page.addView(view);
      wallet.address("Robinhood smart account", value);
      final WalletUi ui = wallet.ui;
      ui.hint("Send ETH or supported ERC-20 tokens on Robinhood Chain to this address.");
      final Vault vault = wallet.vault;
      // The fee-address section appears only when the vault holds a non-empty fee address.
      if (!vault.feeAddress().isEmpty()) {
        ui.heading("Network fees");
        wallet.address("Fee address \u00b7 ETH only", vault.feeAddress());
        ui.hint("Keep only your gas budget here. Payment assets belong in the smart account.");
      }
      activity.nav("Wallet");
      break;
    }
    case 4: {
      final RobinhoodChain.Snapshot snapshot = (RobinhoodChain.Snapshot) loaded;
      // A negative decimals value marks a token that could not be read, and the token preference
      // is written only after this check.
      Payment.check(snapshot.tokenDecimals >= 0,
          "This token did not return a supported balance or decimals.");
      wallet.prefs.edit().putString("token", value).apply();
      wallet.home();
      break;
    }
    default: {
      final RobinhoodChain.Attestation attestation = (RobinhoodChain.Attestation) loaded;
      final WalletActivity activity = wallet.walletActivity;
      activity.layout("setup", "Trading account");
      wallet.address("Current account", value);
      final Vault vault = wallet.vault;
      final WalletHistory history = wallet.history;
      final WalletUi ui = wallet.ui;
      // Versions below 2 get the trading-account prompt. Version 2 and above get swap and approval
      // buttons instead.
      if (attestation.version < 2) {
        ui.hint("Your current address is a payment-only contract. Create a separate trading account controlled by the same post-quantum key. You decide which assets to transfer and when.");
        // First confirmed trading account created by this key, if any.
        JSONObject tradingAccount = null;
        // Walks this key's history in list order and stops at the first confirmed deployment of
        // version 2 or higher. If one exists, kind 23 links it rather than offering a second
        // creation.
        for (final JSONObject record : history.list(vault.publicKey())) {
          if (record.optInt("accountVersion") >= 2 && record.optBoolean("deployment")
              && "confirmed".equals(record.optString("state"))) {
            tradingAccount = record;
            break;
          }
        }
        if (tradingAccount != null) {
          final String account = tradingAccount.getString("account");
          activity.btn("Select trading account " + OnlineWallet.shortAddr(account), true,
              new OnlineWalletAction(wallet, account, 23));
        } else {
          activity.btn("Review new trading account", true, new OnlineWalletAction2(wallet, 17));
        }
        activity.btn("Link existing trading account", false, new OnlineWalletAction2(wallet, 19));
      } else {
        ui.note("Trading account active",
            "This account supports transfers, bounded swaps and exact token approvals.");
        final TradeScreen trades = wallet.trades;
        activity.btn("Swap tokens", true, new TradeScreen$$ExternalSyntheticLambda22(trades, 2));
        activity.btn("Token approvals", false, new TradeScreen$$ExternalSyntheticLambda22(trades, 3));
      }
      final int version = attestation.version;
      // Only versions 2 and 4 see the V5 offer. A version-1, version-3 or version-5 account skips
      // this block.
      if (version == 2 || version == 4) {
        ui.note("Uniswap website swaps",
            "A V5 account accepts supported Uniswap V3 and V4 routes, has a new address and uses your existing post-quantum key. Your funds stay at the current address until you choose to transfer them.");
        // First confirmed V5 account created by this key, if any.
        JSONObject v5Account = null;
        // Same scan as above but requires exactly version 5. A found account is linked through
        // kind 24; otherwise creation is reviewed through OnlineWalletAction2 kind 17.
        for (final JSONObject record : history.list(vault.publicKey())) {
          if (record.optInt("accountVersion") == 5 && record.optBoolean("deployment")
              && "confirmed".equals(record.optString("state"))) {
            v5Account = record;
            break;
          }
        }
        if (v5Account == null) {
          activity.btn("Review V5 account creation", true, new OnlineWalletAction2(wallet, 17));
        } else {
          final String account = v5Account.getString("account");
          activity.btn("Use V5 account " + OnlineWallet.shortAddr(account), true,
              new OnlineWalletAction(wallet, account, 24));
        }
      }
      activity.nav("Keys");
    }
    }
  }

  /**
   * Button handler. Kinds 0, 12 and 16 start jobs whose work is kind 18, 19 or 2 of this class and
   * whose results go to OnlineWalletAction2 kinds 16 or 18.
   */
  @Override public void run() {
    switch (kind) {
    case 0:
      wallet.walletActivity.job("Reading Robinhood\u2026", new OnlineWalletAction(wallet, value, 18),
          new OnlineWalletAction2(wallet, 16));
      break;
    case 5: wallet.link(value); break;
    case 6: wallet.link(value); break;
    case 7: wallet.lookup(false, value); break;
    case 10: PortfolioScreen.open(wallet.walletActivity, value); break;
    case 11:
      ChartScreen.load(wallet.walletActivity, ChartMarket.asset(wallet.selected()), value, 1);
      break;
    case 12:
      wallet.walletActivity.job("Checking Robinhood receipt\u2026", new OnlineWalletAction(wallet, value, 19),
          new OnlineWalletAction2(wallet, 18));
      break;
    case 13: wallet.openExplorer(value); break;
    case 14: wallet.link(value); break;
    case 15: {
      final WalletActivity activity = wallet.walletActivity;
      activity.showSecure(new AlertDialog.Builder(activity)
          .setTitle("Discard account creation?")
          .setMessage("This phone has never broadcast the signed creation. You can review a fresh fee afterward.")
          .setNegativeButton("Keep", null)
          .setPositiveButton("Discard", new DappBrowser$$ExternalSyntheticLambda5(wallet, value, 2)));
      break;
    }
    case 16:
      // The job is only queued from the auth callback, so kind 2's re-tracking of the original
      // hash needs authentication first.
      wallet.walletActivity.auth("Retry this transaction", () -> wallet.walletActivity.job("Checking the original hash\u2026",
          new OnlineWalletAction(wallet, value, 2), new OnlineWalletAction2(wallet, 18)), null);
      break;
    case 20: wallet.lookup(false, value); break;
    case 21: wallet.openExplorer(value); break;
    case 22: {
      // Stop tracking this public hash.
      final String key = wallet.publicHistoryKey();
      final SharedPreferences prefs = wallet.prefs;
      // Copies the stored set, because the one returned by getStringSet must not be modified.
      // Removing a hash that is absent leaves the set unchanged.
      final Set<String> remaining = new HashSet<>(prefs.getStringSet(key, Collections.emptySet()));
      remaining.remove(value);
      prefs.edit().putStringSet(key, remaining).apply();
      wallet.activity();
      break;
    }
    case 23: wallet.link(value); break;
    case 24: wallet.link(value); break;
    default:
      // Any other kind passes value through RobinhoodChain.nonzero, derives an address with
      // ChainCodec.createAddress and a zero BigInteger, and links that address.
      wallet.link(ChainCodec.createAddress(RobinhoodChain.nonzero(value), BigInteger.ZERO));
    }
  }

  /**
   * Background work: each branch returns the type its paired result handler casts, such as a
   * Snapshot for kind 18 and a Plan for the default.
   */
  @Override public Object compute() throws IOException, JSONException {
    switch (kind) {
    case 2: {
      final JSONObject current = wallet.track(value);
      // Republishes the stored record only when raw data exists, the record was verified as unseen
      // and the state is not pending. getString throws if state is missing.
      if (current.has("raw") && current.optBoolean("unseenVerified", false)
          && !"pending".equals(current.getString("state"))) {
        return wallet.publish(wallet.history.read(value), null, null);
      }
      return current;
    }
    case 3: {
      // An empty shown() address is passed as null so the snapshot is not aimed at an empty
      // target.
      final String targetAddress = wallet.shown().isEmpty() ? null : wallet.shown();
      return wallet.chain.snapshot(targetAddress, null, value);
    }
    case 8: {
      final String publicKey = wallet.vault.publicKey();
      return wallet.chain.attest(value, publicKey);
    }
    case 17: return wallet.chain.lookup(value);
    case 18: return wallet.chain.snapshot(null, value, null);
    case 19: return wallet.track(value);
    default: {
      // Rebuild the fee plan for a prepared payment that was never submitted.
      final JSONObject record = wallet.track(value);
      // Only a prepared, unseen-verified payment that was never submitted may be replanned.
      Payment.check(record.optBoolean("unseenVerified") && "prepared".equals(record.optString("state"))
          && !record.optBoolean("everSubmitted"),
          "This payment already changed. Refresh its receipt.");
      final Payment payment = Payload.payment(record.getString("payment"));
      final String payer = record.getString("payer");
      final String key = record.getString("key");
      final RobinhoodChain.Quote quote = wallet.chain.planPayment(payer, payment, key);
      // The fresh quote must reuse the stored nonce, compared as decimal text. For example, a
      // stored "7" against a quoted nonce of 8 fails, so the plan is not rebuilt on a consumed
      // nonce.
      Payment.check(quote.nonce.toString().equals(record.getString("nonce")),
          "Fee-account nonce changed. Check Activity.");
      return new OnlineWallet.Plan(quote, payment);
    }
    }
  }

  public OnlineWalletAction(final OnlineWallet wallet, final String value, final int kind) {
    this.kind = kind;
    this.wallet = wallet;
    this.value = value;
  }
}
