/*
 * Shows the portfolio of one address as a series of cached pages, one category at a time. load()
 * builds each page on a background job: the DeFi category enumerates liquidity positions and a
 * vault holding straight over RPC, while the other categories take a page of explorer records,
 * turn asset records into candidates and read balances or owners at the pinned block, or list
 * activity records directly. Keys examined on earlier pages of the same category go into prior, so
 * later pages skip them. The snapshot block's hash is checked after the reads, and render() draws
 * the finished page with paging, category and refresh controls.
 */
package fyi.gh0st.wallet;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Portfolio screen for one public address. Each page is read against one
 * snapshot block: transfers from the explorer index suggest candidate assets,
 * and balances or ownership are then checked over RPC at that block. */
public final class PortfolioScreen {
    public final WalletActivity activity;
    public final String owner;
    /**
     * Created lazily on the first background read and cleared by refresh, so each refresh pins a
     * new snapshot through a fresh PortfolioData.
     */
    public PortfolioData feed;
    public PortfolioData.Section section = PortfolioData.Section.TOKENS;
    /**
     * Asset and activity keys already examined on earlier pages of the current category. load()
     * skips candidates found here, and switching category clears it.
     */
    public final java.util.HashSet<String> prior = new java.util.HashSet<>();
    /**
     * Finished pages keyed by page number, in insertion order, so the first key is always the
     * oldest page when the cache is trimmed.
     */
    public final java.util.LinkedHashMap<Integer, PortfolioData.Page> pages = new java.util.LinkedHashMap<>();
    /**
     * Page number that the next load() call will show or fetch; buttons set it before calling
     * load().
     */
    public int next = 1;

    public PortfolioScreen(WalletActivity activity, String owner) {
        this.activity = activity;
        // The address is passed through Payment.address once, and all later reads and labels use
        // this value.
        this.owner = Payment.address(owner);
    }

    /** Loads the portfolio of the given address, or asks for one when it is
     * blank. */
    public static void open(WalletActivity activity, String owner) {
        // A null or blank address shows the entry form; its button calls open again with whatever
        // was typed, so a blank submission just redraws the form.
        if (owner == null || owner.trim().isEmpty()) {
            activity.layout("portfolio", "Robinhood portfolio");
            activity.ui.hint("Your public address is sent to Robinscanner to find "
                    + "transfers and to Robinhood RPC to read balances.");
            EditText field = activity.field("Public Robinhood address", "");
            activity.btn("View portfolio", true,
                    () -> PortfolioScreen.open(activity, field.getText().toString()));
            activity.nav("Wallet");
        } else {
            // Each non-blank address gets a new screen with an empty cache, starting at page 1 of
            // the Tokens category.
            new PortfolioScreen(activity, owner.trim()).load();
        }
    }

    /** Paints one completed page with its paging and refresh controls. */
    public final void render(int page, PortfolioData.Page rows) {
        // Called both for a newly fetched page and for a cached one, so it rebuilds the whole
        // layout from the fields and the given page and keeps no view state.
        activity.layout("portfolio", "Robinhood portfolio");
        activity.ui.line(activity.page, "Account", owner);
        activity.ui.line(activity.page, "Snapshot", "Block "
                + feed.chain.block + "  ·  Page " + page);
        controls();
        // Hint text depends on the category: DeFi, then ordinals 4 and above (activity lists),
        // then the remaining asset categories.
        if (section == PortfolioData.Section.DEFI) {
            activity.ui.hint(Payload.choose(
                    "Directly held Uniswap V3 positions and Morpho USDG vault "
                            + "shares. Shares may also appear under Tokens.",
                    "Directly held Uniswap V3 positions."));
        } else if (section.ordinal() >= 4) {
            activity.ui.hint(section == PortfolioData.Section.TXS
                    ? "Explorer-indexed incoming and outgoing transactions. "
                            + "Internal ETH movements are outside this feed. "
                            + "Choose a token history for transfer events."
                    : "Explorer-indexed token movements. Contract addresses "
                            + "identify the asset. Display names and amounts "
                            + "are reported by the index.");
        } else {
            activity.ui.hint("Transfers reveal candidate assets. The wallet "
                    + "checks ownership or balances on Robinhood at the snapshot "
                    + "block. Older pages can reveal additional holdings.");
        }
        // The warning is set only when the index failed on Tokens page 1 and the built-in tokens
        // were checked alone.
        if (!rows.warning.isEmpty()) {
            activity.ui.note("Partial discovery", rows.warning);
        }
        if (rows.rows.isEmpty()) {
            // An empty page with failed entries gets a different message, so reads that failed
            // aren't shown as "nothing held".
            activity.ui.hint(rows.unavailable > 0
                    ? "No entries to display from the successful reads on this page."
                    : "No matching entries on this page.");
        }
        for (PortfolioData.Row row : rows.rows) {
            activity.ui.heading(row.title);
            activity.ui.line(activity.page, section.ordinal() >= 4
                    ? "Activity" : "Holding", row.value);
            TextView detail = activity.ui.type(row.detail, 13, 0xFF424B46, false);
            detail.setTextIsSelectable(true);
            activity.page.addView(detail);
        }
        if (rows.unavailable > 0) {
            activity.ui.hint(rows.unavailable
                    + " entries couldn’t be verified or decoded on this page.");
        }
        // Previous is offered only while the page before is still cached; once it has been dropped
        // from the eight-page cache the button no longer appears.
        if (pages.containsKey(page - 1)) {
            activity.btn("Previous page", false, () -> {
                next = page - 1;
                load();
            });
        }
        // The explorer only pages through its first 10,000 records.
        if (rows.more && page * 20 < 10_000) {
            // Twenty records per page: page 499 covers up to record 9,980, so a next page is
            // offered, while page 500 ends at 10,000 and only the limit hint is shown.
            activity.btn("Load next page", true, () -> {
                next = page + 1;
                load();
            });
        } else if (rows.more) {
            activity.ui.hint(
                    "The explorer’s 10,000-record window has been reached.");
        }
        // Clearing feed makes the next background read create a new PortfolioData and so pin a new
        // snapshot block, and clearing prior lets assets seen before be read again.
        activity.btn("Refresh portfolio", false, () -> {
            // Start over from a fresh snapshot.
            pages.clear();
            prior.clear();
            next = 1;
            feed = null;
            load();
        });
        // Cache and exclusions are cleared before the blank form is shown; the new address gets
        // its own PortfolioScreen from open.
        activity.btn("Look up another address", false, () -> {
            pages.clear();
            prior.clear();
            feed = null;
            open(activity, "");
        });
        activity.ui.hint("Your public address is sent to Robinscanner to find "
                + "transfers and to Robinhood RPC to read balances.");
        activity.nav("Wallet");
    }

    /** Shows the requested page from the cache, or reads it in the background. */
    public final void load() {
        // The page number is copied now so the background job and the completion callback both use
        // this value even if next changes meanwhile.
        int target = next;
        PortfolioData.Page cached = pages.get(target);
        // Cached pages are redrawn as they are, with no new RPC or index reads, so they still show
        // the original snapshot.
        if (cached != null) {
            render(target, cached);
            return;
        }
        activity.layout("portfolio", "Robinhood portfolio");
        activity.ui.line(activity.page, "Account", owner);
        activity.ui.hint("Your public address is sent to Robinscanner to find "
                + "transfers and to Robinhood RPC to read balances.");
        activity.job("Looking up "
                        + section.title.toLowerCase(java.util.Locale.ROOT) + "…",
                () -> {
                    // Runs inside the job, so creating the feed and pinning its snapshot happens
                    // off the screen thread on the first load after construction or refresh.
                    if (feed == null) {
                        feed = new PortfolioData(owner);
                    }
                    // Category read once at the start; every branch below uses mode, so a category
                    // change during the job doesn't mix two categories.
                    PortfolioData.Section mode = section;
                    // Copy the exclusions so this request works on a stable set.
                    HashSet<String> seen = new HashSet<>(prior);
                    // Same limit as the Next button: page 500 (10,000 records) passes and page 501
                    // throws. The long multiply keeps large page numbers from overflowing.
                    if (target < 1 || target * 20L > 10000L) {
                        throw new IllegalArgumentException("The explorer’s pagination limit was reached.");
                    }
                    PortfolioData.Page result = new PortfolioData.Page();
                    ArrayList<PortfolioData.Row> rows = result.rows;
                    PortfolioRpc chain = feed.chain;
                    // DeFi skips the explorer entirely. The first call in balances reads how many
                    // positions the owner holds, and a second call against the vault is added only
                    // when Payload.ethereum is false.
                    if (mode == PortfolioData.Section.DEFI) {
                        String ownerWord = ChainCodec.addrWord(chain.owner);
                        ArrayList<PortfolioRpc.Query> balances = new ArrayList<>();
                        String positions = PortfolioData.V3;
                        balances.add(PortfolioData.query(positions, "0x70a08231", ownerWord));
                        if (!Payload.ethereum) {
                            balances.add(PortfolioData.query("0xbeeff033f34c046626b8d0a041844c5d1a5409dd", "0x70a08231", ownerWord));
                        }
                        ArrayList<String> counts = chain.calls(balances);
                        // The vault holding is listed on the first page only.
                        if (!Payload.ethereum && target == 1) {
                            try {
                                // Index 1 exists only when the vault query was added, and this
                                // block runs under that same condition. Any failure in the vault
                                // reads counts one unavailable entry and leaves the positions
                                // below unaffected.
                                BigInteger shares = PortfolioData.word(counts.get(1));
                                if (shares.signum() > 0) {
                                    PortfolioRpc.Query[] vaultReads = {
                                            PortfolioData.query("0xbeeff033f34c046626b8d0a041844c5d1a5409dd", "0x38d52e0f", ""),
                                            PortfolioData.query("0xbeeff033f34c046626b8d0a041844c5d1a5409dd", "0x313ce567", ""),
                                            PortfolioData.query(DexRouter.USDG, "0x313ce567", ""),
                                            PortfolioData.query("0xbeeff033f34c046626b8d0a041844c5d1a5409dd", "0x07a2d13a",
                                                    ChainCodec.uintWord(shares))
                                    };
                                    ArrayList<String> vault = chain.calls(Arrays.asList(vaultReads));
                                    // The vault's first read must decode to the USDG address, or
                                    // no row is made, since the value is labelled and scaled as
                                    // USDG.
                                    if (!PortfolioData.abiAddress(vault.get(0)).equals(DexRouter.USDG)) {
                                        throw new IllegalArgumentException("Unexpected vault asset.");
                                    }
                                    int shareDecimals = PortfolioData.boundedInt(PortfolioData.word(vault.get(1)));
                                    int assetDecimals = PortfolioData.boundedInt(PortfolioData.word(vault.get(2)));
                                    // Decimals above 77 are rejected before any amount is
                                    // formatted; the token section below uses the same limit.
                                    if (shareDecimals > 77 || assetDecimals > 77) {
                                        throw new IllegalArgumentException("Invalid vault decimals.");
                                    }
                                    // The fourth read passes the share count as its argument, so
                                    // its result is the asset amount scaled by the USDG decimals,
                                    // while the detail shows the shares with the vault's own
                                    // decimals.
                                    String value = PortfolioData.amount(assetDecimals,
                                            PortfolioData.word(vault.get(3))) + " USDG equivalent";
                                    String detail = PortfolioData.amount(shareDecimals, shares)
                                            + " shares\n0xbeeff033f34c046626b8d0a041844c5d1a5409dd";
                                    rows.add(new PortfolioData.Row("0xbeeff033f34c046626b8d0a041844c5d1a5409dd",
                                            "Morpho USDG vault", value, detail));
                                }
                            } catch (Exception e) {
                                result.unavailable++;
                            }
                        }
                        // If the count can't be decoded, no positions are listed and more stays
                        // false, so paging stops for this category.
                        BigInteger held;
                        try {
                            held = PortfolioData.word(counts.get(0));
                        } catch (Exception e) {
                            held = null;
                            result.unavailable++;
                        }
                        if (held != null) {
                            // Eight positions per page, enumerated by owner index.
                            BigInteger start = BigInteger.valueOf((target - 1) * 8L);
                            // For target 2 and held 10, start is 8, and indexes 8 and 9 are queued
                            // before the loop breaks at 10.
                            ArrayList<PortfolioRpc.Query> indexes = new ArrayList<>();
                            for (int n = 0; n < 8; n++) {
                                BigInteger index = start.add(BigInteger.valueOf(n));
                                if (index.compareTo(held) >= 0) {
                                    break;
                                }
                                indexes.add(PortfolioData.query(positions, "0x2f745c59", ownerWord + ChainCodec.uintWord(index)));
                            }
                            // more is true only if positions remain past this page: with held 10
                            // above, 8 plus 2 is not below 10, so more is false; with held 20, 8
                            // plus 8 is 16, so more is true.
                            result.more = start.add(BigInteger.valueOf(indexes.size())).compareTo(held) < 0;
                            ArrayList<String> ids = chain.calls(indexes);
                            ArrayList<String> idWords = new ArrayList<>();
                            ArrayList<PortfolioRpc.Query> details = new ArrayList<>();
                            // Each id that decodes adds one entry to idWords and exactly two
                            // queries to details, so answer n*2 is its position data and n*2+1 its
                            // owner. Ids that fail add neither, which keeps the pairs aligned.
                            for (String id : ids) {
                                try {
                                    String idWord = ChainCodec.uintWord(PortfolioData.word(id));
                                    idWords.add(idWord);
                                    details.add(PortfolioData.query(positions, "0x99fbab88", idWord));
                                    details.add(PortfolioData.query(positions, "0x6352211e", idWord));
                                } catch (Exception e) {
                                    result.unavailable++;
                                }
                            }
                            ArrayList<String> answers = chain.calls(details);
                            for (int n = 0; n < idWords.size(); n++) {
                                int at = n * 2;
                                try {
                                    String position = answers.get(at);
                                    // A position counts only if it still belongs to this owner at
                                    // the snapshot and its data is exactly 768 hex digits, that is
                                    // twelve 32-byte words, so slots 2 to 7 below are always
                                    // present.
                                    if (!chain.owner.equals(PortfolioData.abiAddress(answers.get(at + 1))) || position == null
                                            || !position.matches("0x[0-9a-fA-F]{768}")) {
                                        throw new IllegalArgumentException("Position data unavailable.");
                                    }
                                    String token0 = PortfolioData.abiAddress(PortfolioData.slot(2, position));
                                    String token1 = PortfolioData.abiAddress(PortfolioData.slot(3, position));
                                    String tokenId = new BigInteger(idWords.get(n), 16).toString();
                                    BigInteger fee = PortfolioData.word(PortfolioData.slot(4, position));
                                    BigInteger liquidity = PortfolioData.word(PortfolioData.slot(7, position));
                                    // The fee is stored in hundredths of a basis point.
                                    BigDecimal percent = new BigDecimal(fee, 4);
                                    // Example: a stored fee of 3000 becomes 0.3000, then 0.3 once
                                    // trailing zeros are stripped, shown as "0.3% pool fee". A
                                    // zero fee is shown as plain 0.
                                    String feeText = (percent.signum() == 0 ? BigDecimal.ZERO : percent.stripTrailingZeros())
                                            .toPlainString() + "% pool fee";
                                    rows.add(new PortfolioData.Row(positions + ":" + tokenId, "Uniswap V3 · #" + tokenId,
                                            feeText, "Token 0 " + token0 + "\nToken 1 " + token1 + "\nLiquidity units " + liquidity));
                                } catch (Exception e) {
                                    result.unavailable++;
                                }
                            }
                        }
                    } else {
                        JSONArray listing;
                        try {
                            // Twenty records from the explorer index for this page, limited to the
                            // snapshot block.
                            listing = PortfolioIndex.page(mode.listing, chain.owner, chain.block, target, 20);
                        } catch (Exception e) {
                            // Only Tokens page 1 can go on without the index, because it also
                            // checks the native balance and the built-in tokens; any other page
                            // fails the whole job.
                            if (mode != PortfolioData.Section.TOKENS || target != 1) {
                                throw e;
                            }
                            listing = new JSONArray();
                            result.warning = "The address index is unavailable. Only the built-in tokens could be checked.";
                        }
                        // A full page of 20 is taken to mean more may follow, so exactly 20
                        // remaining records lead to one final empty page.
                        result.more = listing.length() == 20;
                        Set<String> examined = result.examined;
                        // Ordinals below 4 are asset categories whose candidates are checked on
                        // chain; 4 and above are activity lists built from the records alone.
                        if (mode.ordinal() < 4) {
                            LinkedHashMap<String, PortfolioData.Asset> assets = new LinkedHashMap<>();
                            // The native balance and built-in tokens are read on page 1 of Tokens
                            // only, and the built-ins are added without checking seen.
                            if (mode == PortfolioData.Section.TOKENS && target == 1) {
                                JSONArray params = new JSONArray().put(chain.owner).put(chain.tag);
                                String balance = (String) chain.rpc.request("eth_getBalance", params);
                                if (!balance.matches("0x[0-9a-fA-F]{1,64}")) {
                                    throw new IOException("Invalid native balance.");
                                }
                                // The balance is checked to be 1 to 64 hex digits before parsing;
                                // a malformed answer fails the page rather than showing a wrong
                                // amount.
                                BigInteger wei = new BigInteger(balance.substring(2), 16);
                                rows.add(new PortfolioData.Row("native", "Ether",
                                        PortfolioData.amount(18, wei) + " ETH",
                                        Payload.label("Robinhood native balance")));
                                String[] builtIn;
                                if (Payload.ethereum) {
                                    builtIn = new String[]{DexRouter.WETH, DexRouter.USDG};
                                } else {
                                    builtIn = new String[]{"0x2eb2849cde7957b86d0dfd4b59e450a9f9d15559", DexRouter.WETH, DexRouter.USDG};
                                }
                                for (String token : builtIn) {
                                    PortfolioData.Asset asset = new PortfolioData.Asset(token, "", "");
                                    assets.put(asset.key(), asset);
                                }
                            }
                            for (int n = 0; n < listing.length(); n++) {
                                try {
                                    PortfolioData.Asset asset = feed.candidate(listing.getJSONObject(n), mode);
                                    // Candidates already examined on an earlier page are skipped.
                                    // Keys repeated within this page, or matching a built-in
                                    // token, collapse into one entry of the LinkedHashMap.
                                    if (!seen.contains(asset.key())) {
                                        assets.put(asset.key(), asset);
                                    }
                                } catch (Exception e) {
                                    result.unavailable++;
                                }
                            }
                            // Tokens take three reads each (balance, decimals, symbol); others one.
                            ArrayList<PortfolioRpc.Query> reads = new ArrayList<>();
                            String ownerWord = ChainCodec.addrWord(chain.owner);
                            // Reads are queued in the map's order, which the loop below repeats,
                            // so results are matched by position: three per token, one per other
                            // asset.
                            for (PortfolioData.Asset asset : assets.values()) {
                                if (mode == PortfolioData.Section.TOKENS) {
                                    reads.add(PortfolioData.query(asset.token, "0x70a08231", ownerWord));
                                    reads.add(PortfolioData.query(asset.token, "0x313ce567", ""));
                                    reads.add(PortfolioData.query(asset.token, "0x95d89b41", ""));
                                } else if (mode == PortfolioData.Section.NFTS) {
                                    reads.add(PortfolioData.query(asset.token, "0x6352211e",
                                            ChainCodec.uintWord(new BigInteger(asset.id))));
                                } else {
                                    reads.add(PortfolioData.query(asset.token, "0x00fdd58e",
                                            ownerWord + ChainCodec.uintWord(new BigInteger(asset.id))));
                                }
                            }
                            ArrayList<String> values = chain.calls(reads);
                            int at = 0;
                            for (PortfolioData.Asset asset : assets.values()) {
                                // following is worked out before the try and assigned after it, so
                                // a failing asset still advances the index by its full read count.
                                // Without this, every later asset would read another asset's
                                // results.
                                int following = (mode == PortfolioData.Section.TOKENS ? 3 : 1) + at;
                                try {
                                    if (mode != PortfolioData.Section.TOKENS) {
                                        boolean single = mode == PortfolioData.Section.NFTS;
                                        BigInteger amount;
                                        if (single) {
                                            amount = chain.owner.equals(PortfolioData.abiAddress(values.get(at)))
                                                    ? BigInteger.ONE : BigInteger.ZERO;
                                        } else {
                                            amount = PortfolioData.word(values.get(at));
                                        }
                                        // Zero balances make no row, but their keys still reach
                                        // examined, so later pages don't read them again.
                                        if (amount.signum() > 0) {
                                            String name = asset.metadata;
                                            // Index metadata is shown only if it starts with a
                                            // letter or digit and has at most 31 allowed
                                            // characters; anything else falls back to "NFT".
                                            if (name == null || !name.matches("[A-Za-z0-9][A-Za-z0-9 ._+/$-]{0,30}")) {
                                                name = "";
                                            }
                                            if (name.isEmpty()) {
                                                name = "NFT";
                                            }
                                            String value = "#" + asset.id + (single ? "" : " · " + amount + " held");
                                            rows.add(new PortfolioData.Row(asset.key(), name, value, asset.token));
                                        }
                                    } else {
                                        BigInteger amount = PortfolioData.word(values.get(at));
                                        if (amount.signum() > 0) {
                                            String symbol = "";
                                            try {
                                                symbol = ChainCodec.symbol(values.get(at + 2));
                                            } catch (Exception e) {
                                                // Unreadable symbol; the fallback name is used.
                                            }
                                            String name = PortfolioData.sym(asset.token, symbol);
                                            String value = amount + " base units";
                                            try {
                                                // Decimals that can't be read, or that are above 77,
                                                // leave the amount in raw base units rather than
                                                // failing the row.
                                                int decimals = PortfolioData.boundedInt(PortfolioData.word(values.get(at + 1)));
                                                if (decimals <= 77) {
                                                    value = PortfolioData.amount(decimals, amount) + " " + name;
                                                }
                                            } catch (Exception e) {
                                                // Unreadable decimals; the raw amount is shown.
                                            }
                                            rows.add(new PortfolioData.Row(asset.key(), name, value, asset.token));
                                        }
                                    }
                                    // Only assets whose reads decoded are recorded. An asset that
                                    // threw is counted unavailable and stays out of prior, so a
                                    // later page can try it again.
                                    examined.add(asset.key());
                                } catch (Exception e) {
                                    result.unavailable++;
                                }
                                at = following;
                            }
                        } else {
                            for (int n = 0; n < listing.length(); n++) {
                                try {
                                    JSONObject entry = listing.getJSONObject(n);
                                    PortfolioData.Row row = PortfolioData.transfer(chain.owner, chain.block, mode, entry);
                                    // A row is kept if no earlier page showed its key and this
                                    // page hasn't already added it; examined.add returns false for
                                    // a repeat.
                                    if (!seen.contains(row.key) && examined.add(row.key)) {
                                        rows.add(row);
                                    }
                                } catch (Exception e) {
                                    result.unavailable++;
                                }
                            }
                        }
                    }
                    // The snapshot block must still carry the hash it was pinned to.
                    JSONArray params = new JSONArray().put(chain.tag).put(false);
                    // Reads happen after every other call, so if the block at the pinned tag now
                    // has a different hash, the whole page is discarded instead of mixing data
                    // from two chains.
                    Object block = chain.rpc.request("eth_getBlockByNumber", params);
                    if (block instanceof JSONObject
                            && chain.hash.equalsIgnoreCase(((JSONObject) block).optString("hash"))) {
                        return result;
                    }
                    throw new IOException("Robinhood changed this block. Refresh the portfolio.");
                },
                completed -> {
                    // Runs only with a page that passed the hash check; its examined keys extend
                    // the exclusions before the page is cached.
                    PortfolioData.Page finished = (PortfolioData.Page) completed;
                    prior.addAll(finished.examined);
                    pages.put(target, finished);
                    // Cached pages are never re-inserted, so the first key is the earliest
                    // fetched; a ninth page evicts it.
                    if (pages.size() > 8) {
                        // Keep at most eight pages; drop the oldest.
                        pages.remove(pages.keySet().iterator().next());
                    }
                    render(target, finished);
                },
                new WalletActivity$$ExternalSyntheticLambda3(3, this));
    }

    /** Category selector. */
    public final void controls() {
        // Rebuilt on every render, listing every Section in declaration order so a spinner
        // position equals the ordinal.
        Spinner selector = new Spinner(activity);
        PortfolioData.Section[] modes = PortfolioData.Section.values();
        String[] labels = new String[modes.length];
        for (int i = 0; i < modes.length; i++) {
            labels[i] = modes[i].title;
        }
        selector.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item, labels));
        // The spinner reports the preset selection when it is laid out; the check below ignores
        // that report because it equals the current section.
        selector.setSelection(section.ordinal());
        selector.setContentDescription("Portfolio category");
        selector.setMinimumHeight(activity.ui.dp(48));
        activity.page.addView(selector);
        selector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                // Only a real change reloads; the new category starts at page 1 with no cached
                // pages, while feed and its snapshot block are kept.
                if (modes[position] != section) {
                    section = modes[position];
                    // Exclusions apply within one category only.
                    prior.clear();
                    pages.clear();
                    next = 1;
                    load();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
