/*
 * Hosts one in-app WebView locked to a single HTTPS origin and exposes a wallet provider to that
 * origin only. open() checks the address, ends any earlier session through close(), hardens the
 * settings, and registers a listener that turns page messages into connect prompts, signing
 * reviews or background reads. It then attaches the view and loads the page. Each new page runs
 * resetDocument(), which bumps generation so that Pending replies built for an earlier document
 * are dropped. State here is shared by the UI thread, the two-thread worker pool and Pending
 * objects.
 */
package fyi.gh0st.wallet;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;
import androidx.webkit.JavaScriptReplyProxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Origin-scoped Android WebView for public HTTPS dapps. */
public final class DappBrowser {
    public final WalletActivity activity; public final Payments payments;
    public ExecutorService worker;
    /**
     * web and generation are volatile because worker threads and Pending read them; a Pending
     * counts as live only while both still equal the values it captured.
     */
    public volatile WebView web;
    public TextView originLabel, statusLabel;
    public Button updateWebView, disconnect;
    public AlertDialog prompt;
    public String notice, script;
    /**
     * granted is the address given to the current document, or null when none is; site is the
     * approved origin, set by open() and set to null by close().
     */
    public volatile String granted, site;
    /**
     * interaction stays true while a connect flow or a signing review is open, and it blocks both a
     * second request and the leave-site prompt; suspended makes shown() false and stops navigation
     * prompts.
     */
    public boolean suspended, interaction, unsupportedWebView, bridge, earlyInjection;
    public volatile long generation;
    /**
     * notices is the reply channel of the page that was granted the account; resetDocument() uses
     * it to send an empty accountsChanged event before dropping it.
     */
    public JavaScriptReplyProxy notices;
    /**
     * Read bookkeeping: concurrentReads rises once per forwarded read and falls when that read's
     * reply is handled; resetDocument() sets all three back to a fresh window.
     */
    public long windowStart; public int concurrentReads, callsWithinMinute;

    /** Takes a page's eth_sendTransaction for review; WalletActivity hands it to beginRequest. */
    public interface Payments { void request(String origin, JSONObject params, Reply reply); }

    /*
     * Completion contract for a page request: report an error, report a string success, or say whether
     * it can still be answered.
     */
    public interface Reply {
        void error(int code, String message);

        void success(String result);

        boolean valid();
    }

    public DappBrowser(WalletActivity activity, Payments payments) { this.activity = activity; this.payments = payments; }

    public void open(String value) {
        // Blank input loads nothing and reopens the address dialog with an empty field.
        if (value == null || value.trim().isEmpty()) { location(""); return; }
        String url = value.trim(); if (!url.contains(":")) url = "https://" + url;
        // Every callback below captures this origin, and it is the only origin the bridge, the
        // injected script and the navigation checks accept; a null origin means the policy refused
        // the address.
        String origin = DappBrowserPolicy.origin(url);
        if (origin == null) { activity.message("Enter a public HTTPS website address."); return; }
        // The risk check runs before close(), so a rejected address leaves the current session
        // open.
        int risk = Payload.check(activity, origin);
        if (DomainRisk.reject(risk)) { activity.message(DomainRisk.explain(risk)); return; }
        // close() ends the previous WebView, worker and grant before the new session begins, and
        // it advances generation; each session gets its own two-thread pool for reads.
        close(); site = origin; notice = ""; worker = Executors.newFixedThreadPool(2);
        try {
            web = new WebView(activity);
            WebSettings s = web.getSettings();
            s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(false);
            s.setAllowFileAccessFromFileURLs(false); s.setAllowUniversalAccessFromFileURLs(false);
            s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setSafeBrowsingEnabled(true);
            // Multiple windows are turned on, but onCreateWindow returns false, so a page that
            // asks for a new window gets none.
            s.setGeolocationEnabled(false); s.setJavaScriptCanOpenWindowsAutomatically(false); s.setSupportMultipleWindows(true);
            s.setMediaPlaybackRequiresUserGesture(true); s.setSaveFormData(false);
            CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
            // The provider script is read from assets once and then cached across sessions; an
            // IOException here reaches the catch below, which closes the browser.
            if (script == null) script = providerScript(); bridge = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER);
            // Early injection needs both features. Without document-start scripts, the script is
            // instead evaluated in onPageFinished for each page.
            earlyInjection = bridge && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT);
            if (bridge) {
                // Routes provider requests from the page to the wallet.
                WebViewCompat.addWebMessageListener(web, "GhostWallet", Collections.singleton(origin), (view, message, sourceOrigin, main, replyProxy) -> { if (view != web) return;
                    // Messages are accepted only from origin and only for the current WebView.
                    // Each one is JSON with id, method and params; a missing id becomes -1, and
                    // malformed JSON is dropped without a reply.
                    try { JSONObject request = new JSONObject(message.getData());
                        // The Pending snapshots the current web and generation here, so a reply
                        // that finishes after navigation or reset is discarded.
                        Pending pending = new Pending(this, replyProxy, request.optInt("id", -1));
                        String method = request.optString("method"); JSONArray parameters = request.optJSONArray("params");
                        // Account requests go to the connect dialog and signing requests to the
                        // wallet's reviews on this thread. The chain id follows the network. Every
                        // other method must pass the read policy and goes to the worker as a read,
                        // and null params become an empty array.
                        if ("eth_requestAccounts".equals(method)) { connect(pending); return; }
                        if ("eth_sendTransaction".equals(method) || "eth_signTypedData_v4".equals(method)) { sign(pending, method, parameters); return; }
                        if ("eth_chainId".equals(method)) { pending.answer(DappBrowserPolicy.CHAIN); return; }
                        JSONArray read; try { read = DappBrowserPolicy.readParams(method, parameters == null ? new JSONArray() : parameters); } catch (Exception refused) { pending.error(DappBrowserPolicy.READS.contains(method) ? -32602 : 4200, refused.getMessage()); return; }
                        concurrentReads++; worker.execute(new DappBrowser$$ExternalSyntheticLambda11(this, method, read, pending, 0));
                    } catch (Exception ignored) { } });
                // The script is limited to origin and runs before the page's own scripts in every
                // document.
                if (earlyInjection) WebViewCompat.addDocumentStartJavaScript(web, script, Collections.singleton(origin));
            } else notice = "Browsing only. Update Android System WebView to connect your wallet.";
            web.setWebChromeClient(new WebChromeClient() {
                @Override public boolean onConsoleMessage(ConsoleMessage message) {
                    // For one hard-coded site, a console SyntaxError whose source is that site's
                    // hard-coded CDN origin triggers a check of the system WebView version.
                    if ("https://app.uniswap.org".equals(site) && web != null && message.messageLevel() == ConsoleMessage.MessageLevel.ERROR &&
                            message.message().contains("SyntaxError") && "https://cdn.app.uniswap.org".equals(DappBrowserPolicy.origin(message.sourceId()))) {
                        PackageInfo webView = WebView.getCurrentWebViewPackage(); int major = 0;
                        // The major version is the text before the first dot: "89.0.4389.105"
                        // gives 89, which is below 90, so unsupportedWebView is set and status()
                        // shows the Update button; a version that fails to parse stays 0 and is
                        // never flagged.
                        if (webView != null) try { major = Integer.parseInt(webView.versionName.split("\\.")[0]); } catch (RuntimeException ignored) { }
                        if (major > 0 && major < 90) { unsupportedWebView = true; notice = "Uniswap could not load in Android WebView " + major + ". Update the system browser, then reopen Uniswap."; status(); }
                    }
                    return super.onConsoleMessage(message);
                }
                // Every permission request is refused, and geolocation is refused without
                // remembering the answer.
                @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
                @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) { callback.invoke(origin, false, false); }
                // Alert, confirm and prompt dialogs are cancelled and reported as handled, so a
                // page can never raise a native dialog.
                @Override public boolean onJsAlert(WebView view, String url, String message, JsResult result) { result.cancel(); return true; }
                @Override public boolean onJsConfirm(WebView view, String url, String message, JsResult result) { result.cancel(); return true; }
                @Override public boolean onJsPrompt(WebView view, String url, String message, String value, JsPromptResult result) { result.cancel(); return true; }
                // Returning false refuses every request to open a new window.
                @Override public boolean onCreateWindow(WebView view, boolean dialog, boolean gesture, Message message) { return false; }
            });
            web.setWebViewClient(new WebViewClient() {
                @Override public void onPageStarted(WebView view, String url, android.graphics.Bitmap icon) {
                    // A main-frame page start outside origin, including one reached through a
                    // redirect, stops the load and ends the whole session.
                    if (view != web) return; if (!origin.equals(DappBrowserPolicy.origin(url))) { view.stopLoading(); close(); activity.home();
                        activity.message("That navigation left the approved website. Open its HTTPS address separately."); return; }
                    // A new page within origin drops the grant and invalidates every outstanding
                    // Pending. The notice is cleared only when the bridge exists, so the
                    // browsing-only notice stays.
                    resetDocument(); unsupportedWebView = false; if (bridge) notice = ""; status();
                }
                // The script is injected only when both the finished URL and the view's current
                // URL are still in origin, so a late callback cannot inject into another page.
                @Override public void onPageFinished(WebView view, String url) { if (view != web || !origin.equals(DappBrowserPolicy.origin(url)) || !origin.equals(DappBrowserPolicy.origin(view.getUrl()))) return;
                    if (bridge && !earlyInjection) view.evaluateJavascript(script, null); }
                // SSL errors always cancel the load, and the user is never offered a way to
                // continue.
                @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { handler.cancel(); if (view == web) { notice = "Secure connection failed. Check the website address."; status(); } }
                // Only main-frame failures reset the grant and show a notice; failed subresources
                // are ignored.
                @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) { if (view == web && request.isForMainFrame()) { resetDocument(); notice = "Page unavailable. Check your connection or open another site."; status(); } }
                // Returning true reports the renderer crash as handled. close() then destroys the
                // dead view, including a view that is no longer current.
                @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) { if (view == web) { close(); activity.home(); activity.message("The website closed. Reopen it to reconnect."); } return true; }
                @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Subframe navigations are blocked for any scheme other than https; https
                    // subframes load from any origin.
                    if (!request.isForMainFrame()) return !"https".equalsIgnoreCase(request.getUrl().getScheme());
                    // A main-frame navigation within origin loads normally. Every cross-origin
                    // main-frame navigation is blocked, and at most a prompt is offered.
                    String target = request.getUrl().toString(); if (origin.equals(DappBrowserPolicy.origin(target))) return false;
                    // A prompt is offered only for the current, unsuspended view with no other
                    // prompt or connect open; a destination the policy refuses gets a status
                    // notice instead.
                    if (view == web && !suspended) { String destination = DappBrowserPolicy.origin(target); if (destination == null) { notice = "Only public HTTPS websites can open here."; status(); }
                        else if (prompt == null && !interaction) {
                            // expected captures generation now. "Open site" goes ahead only if no
                            // reset has happened since and the browser is still shown, and
                            // open(target) then starts a fresh session on the new origin.
                            long expected = generation; AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Leave this site?")
                                    .setMessage(site + " links to " + destination + ". Your wallet connection will close.")
                                    .setNegativeButton("Stay", null).setPositiveButton("Open site", (ignored, choice) -> { if (expected == generation && shown()) open(target); }).create();
                            // The dismiss listener clears prompt only if it still points at this
                            // dialog, so a newer prompt is never cleared by an older one.
                            prompt = dialog; dialog.setOnDismissListener(ignored -> { if (prompt == dialog) prompt = null; }); Payload.protectWindow(dialog.getWindow()); dialog.show(); }
                    }
                    return true;
                }
            });
            // The UI, including the WebView, is attached before the first load begins.
            attach();
            web.loadUrl(url);
        } catch (Exception failed) { close(); activity.home(); activity.message("Android System WebView could not open this site. Check for a WebView update."); }
    }

    /**
     * Any runtime failure while posting, such as a channel whose page is gone, is swallowed, and
     * the caller gets no signal.
     */
    public static void post(JavaScriptReplyProxy proxy, JSONObject message) {
        try { proxy.postMessage(message.toString()); } catch (RuntimeException ignored) { }
    }

    /**
     * Reads the whole asset in 4096-byte chunks and decodes it as UTF-8.
     */
    public String providerScript() throws IOException {
        try (InputStream in = activity.getAssets().open("dapps/provider.js"); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096]; int read; while ((read = in.read(buffer)) != -1) bytes.write(buffer, 0, read);
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Replaces the activity's normal content: the parent frame of the page view is removed from
     * its own parent, which must be a LinearLayout or the cast throws into open()'s catch. A bar
     * and the WebView take its place.
     */
    public void attach() {
        activity.layout("dapp-browser", ""); ViewParent frame = activity.page.getParent(); LinearLayout root = (LinearLayout) frame.getParent(); root.removeView((View) frame);
        LinearLayout bar = new LinearLayout(activity); bar.setOrientation(LinearLayout.HORIZONTAL); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(activity.ui.dp(14), activity.ui.dp(3), activity.ui.dp(12), activity.ui.dp(4)); root.addView(bar);
        // The labels take weight 1, so the buttons keep their natural width and long origins are
        // squeezed instead.
        LinearLayout labels = new LinearLayout(activity); labels.setOrientation(LinearLayout.VERTICAL); bar.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        originLabel = activity.ui.type(site, 15, 0xff202420, true); originLabel.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        originLabel.setTextIsSelectable(true); labels.addView(originLabel); statusLabel = activity.ui.type("", 12, 0xff424b46, false); labels.addView(statusLabel);
        // URL reopens the address dialog prefilled with the page's current address.
        bar.addView(control("URL", () -> location(web.getUrl())));
        // Update opens the store listing for the current WebView package, falling back to that
        // package's system settings page when no store app handles the intent. The button is
        // visible only while unsupportedWebView is set.
        updateWebView = control("Update", () -> { PackageInfo webView = WebView.getCurrentWebViewPackage(); if (webView == null) return;
            try { activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + webView.packageName)).setPackage("com.android.vending")); }
            catch (ActivityNotFoundException missing) { activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + webView.packageName))); } });
        bar.addView(updateWebView);
        // Disconnect only drops the grant and keeps the page loaded; Close ends the whole session
        // and returns home.
        disconnect = control("Disconnect", () -> { resetDocument(); status(); }); bar.addView(disconnect); bar.addView(control("Close", () -> { close(); activity.home(); }));
        // detach() is needed because a view can have only one parent. A height of 0 with weight 1
        // lets the WebView fill the rest of the screen.
        detach(); root.addView(web, new LinearLayout.LayoutParams(-1, 0, 1)); status();
    }

    public Button control(String title, Runnable action) { Button button = new Button(activity, null, android.R.attr.borderlessButtonStyle); button.setText(title); button.setAllCaps(false);
        button.setTextColor(0xff202420); button.setTextSize(13); button.setMinWidth(activity.ui.dp(48)); button.setMinimumWidth(activity.ui.dp(48)); button.setPadding(activity.ui.dp(5), 0, activity.ui.dp(5), 0);
        button.setOnClickListener(v -> action.run()); return button; }
    /**
     * The notice, when present, takes priority over the connection text. A connected address shows
     * its first 8 and last 6 characters, so a 42-character address becomes 8 characters, "…", then
     * the last 6; granted must therefore be at least 14 characters long.
     */
    public void status() { if (statusLabel != null) { String value = !notice.isEmpty() ? notice : granted == null ? "Wallet disconnected" : "Connected · " + granted.substring(0, 8) + "…" + granted.substring(granted.length() - 6);
        // Every risk value except CLEAR puts its explanation in front. The route note is added only
        // for the one hard-coded site, and only when there is no notice.
        if (notice.isEmpty() && "https://app.uniswap.org".equals(site)) value += " · V5 supports exact-input V3 and V4 website routes."; int risk = Payload.check(activity, site); if (risk != DomainRisk.CLEAR) value = DomainRisk.explain(risk) + " · " + value; statusLabel.setText(value); }
        // Update is shown only after the version check flags the WebView, and Disconnect only
        // while an address is granted.
        if (updateWebView != null) updateWebView.setVisibility(unsupportedWebView ? View.VISIBLE : View.GONE);
        if (disconnect != null) disconnect.setVisibility(granted == null ? View.GONE : View.VISIBLE); }
    /**
     * Shows the address dialog with autofill turned off; Open passes the typed text to open(),
     * which starts its checks again.
     */
    public void location(String initial) { EditText input = new EditText(activity); input.setSingleLine(true); input.setHint("https://"); input.setText(initial); input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setSelectAllOnFocus(true); input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        activity.showSecure(new AlertDialog.Builder(activity).setTitle("Open a dapp").setView(input).setNegativeButton("Cancel", null)
                .setPositiveButton("Open", (dialog, choice) -> open(input.getText().toString()))); }

    /**
     * Runs on the UI thread from the message listener. While a connect or leave prompt is open, a
     * new request fails at once with -32002. A missing account or a rejected site fails with 4100
     * before any dialog is shown.
     */
    public void connect(Pending request) {
        if (interaction || prompt != null) { request.error(-32002, "Another wallet request is open."); return; }
        String address = activity.dappAccount(); if (address == null || address.isEmpty()) { request.error(4100, "Set up a verified GH0ST smart account first."); return; }
        // interaction is set before the dialog is built. Cancel, the verification result or
        // resetDocument() clears it.
        int risk = Payload.check(activity, site); if (DomainRisk.reject(risk)) { request.error(4100, DomainRisk.explain(risk)); return; } interaction = true;
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Share wallet address?")
                .setMessage(site + " is requesting the address of your Robinhood smart account.\n\n" + address + "\n\n" + DomainRisk.explain(risk))
                .setNegativeButton("Cancel", (choice, ignored) -> { if (prompt == choice) prompt = null; interaction = false; request.error(4001, "Address sharing declined."); })
                .setOnCancelListener(choice -> { if (prompt == choice) prompt = null; interaction = false; request.error(4001, "Address sharing canceled."); })
                .setPositiveButton("Connect", (choice, ignored) -> worker.execute(new SwapPicker$$ExternalSyntheticLambda1(this, address, request, 1))).create();
        // Tapping Connect dismisses the dialog, so prompt is cleared, but interaction stays true,
        // and further connect requests are refused until the verification result arrives.
        prompt = dialog; dialog.setOnDismissListener(choice -> { if (prompt == choice) prompt = null; }); Payload.protectWindow(dialog.getWindow()); dialog.show(); }

    /**
     * Runs on the UI thread like connect(), for the granted account only: a payment goes to
     * payments, a Permit2 signature ([account, typed data]) to WalletActivity.beginPermit, each
     * answered through a ReviewReply that clears interaction. Malformed params fail with -32602.
     */
    public void sign(Pending request, String method, JSONArray params) {
        if (interaction || prompt != null) { request.error(-32002, "Another wallet request is open."); return; }
        String account = granted; if (account == null || !account.equalsIgnoreCase(activity.dappAccount())) { request.error(4100, "Connect this website to your account first."); return; }
        interaction = true; boolean payment = "eth_sendTransaction".equals(method); ReviewReply reply = new ReviewReply(this, request, payment ? 0 : 1);
        try { if (payment && params.length() == 1) payments.request(site, params.getJSONObject(0), reply);
            else if (!payment && params.length() == 2 && account.equalsIgnoreCase(params.getString(0))) activity.beginPermit(site, account, new JSONObject(params.get(1).toString()), reply);
            else reply.error(-32602, "Unexpected parameters."); }
        catch (Exception malformed) { reply.error(-32602, "Unexpected parameters."); }
    }

    /**
     * All four conditions must hold; a reply computed while any of them fails is turned into an
     * error or dropped.
     */
    public boolean shown() { return web != null && !suspended && "dapp-browser".equals(activity.screen) && activity.dappAvailable(); }
    public void detach() { if (web != null && web.getParent() instanceof ViewGroup) ((ViewGroup) web.getParent()).removeView(web); }
    /**
     * The page that held the grant is first told that its account list is empty. Bumping
     * generation then makes document() false for every outstanding Pending, so their replies are
     * never posted.
     */
    public void resetDocument() {
        JavaScriptReplyProxy previous = notices; if (previous != null) { JSONObject event = new JSONObject();
            try { event.put("event", "accountsChanged").put("accounts", new JSONArray()); } catch (Exception ignored) { } post(previous, event); } notices = null;
        generation++; granted = null; interaction = false; concurrentReads = 0; callsWithinMinute = 0; windowStart = SystemClock.elapsedRealtime();
        if (prompt != null) { prompt.dismiss(); prompt = null; } }
    /**
     * resetDocument() runs first, so the page still gets accountsChanged on its channel.
     * shutdownNow() interrupts worker reads, and replies still queued for the UI thread are
     * dropped because web is null.
     */
    public void close() { resetDocument(); suspended = false; if (worker != null) { worker.shutdownNow(); worker = null; }
        // The clients are replaced with a plain WebViewClient before destroy(), so the callbacks
        // above no longer fire for the dying view.
        if (web != null) { WebView dying = web; detach(); web = null; dying.stopLoading(); dying.setWebChromeClient(null); dying.setWebViewClient(new WebViewClient()); dying.destroy(); }
        site = null; bridge = false; originLabel = null; statusLabel = null; disconnect = null; }

    /**
     * One page request waiting for its answer. At construction it records the browser's WebView and
     * generation; document() compares them with the current values, and finish() sends at most one
     * JSON reply over the page's channel, and only while that snapshot still matches.
     */
    public static final class Pending implements Reply {
        public final WebView view;
        public final JavaScriptReplyProxy channel;
        /**
         * Set by the first finish() even when the reply is then dropped, so every later success, error
         * or answer does nothing.
         */
        public boolean finished;
        public final int id;
        public final DappBrowser owner;
        public final long generation;
        /**
         * When set, this is attached as the error's data field.
         */
        public String revertData;

        public Pending(DappBrowser browser, JavaScriptReplyProxy channel, int id) {
            this.owner = browser;
            this.generation = browser.generation;
            this.view = browser.web;
            this.channel = channel;
            this.id = id;
        }

        public boolean document() {
            // web must also be non-null; otherwise a Pending whose view was null would still match
            // after close() set web to null.
            return this.view == this.owner.web && this.generation == this.owner.generation && this.owner.web != null;
        }

        @Override
        public boolean valid() {
            String account = this.owner.granted;
            // Stricter than document(): the granted address must still equal the activity's current
            // dapp account, ignoring case, and the dapp must be available.
            return document() && account != null && account.equalsIgnoreCase(this.owner.activity.dappAccount()) && this.owner.activity.dappAvailable();
        }

        @Override
        public void success(final String result) {
            // On the UI thread the result is answered while the request is still valid, and a
            // request that is no longer valid fails with 4100.
            this.owner.activity.runOnUiThread(() -> { if (valid()) answer(result); else error(4100, "Connection changed."); });
        }

        @Override
        public void error(final int code, final String message) {
            // finish() is posted to the UI thread, so error() can be called from a worker; answer()
            // finishes on the calling thread, and its callers here already run on the UI thread.
            this.owner.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish(null, code, message);
                }
            });
        }

        public void answer(Object result) {
            finish(result, 0, null);
        }

        public void finish(Object result, int code, String message) {
            if (this.finished) {
                return;
            }
            this.finished = true;
            if (!document()) {
                return;
            }
            try {
                // For id 7 and code 4001 this builds {"id":7,"error":{"code":4001,"message":"Address
                // sharing declined."}}; putOpt leaves out data when revertData is null.
                JSONObject envelope = new JSONObject().put("id", this.id);
                if (code != 0) {
                    envelope.put("error", new JSONObject().put("code", code).put("message", message).putOpt("data", this.revertData));
                } else {
                    // A null result is sent as JSON null, so the reply always has a "result" key.
                    envelope.put("result", result == null ? JSONObject.NULL : result);
                }
                // A failed send is not retried, because finished is already true.
                DappBrowser.post(this.channel, envelope);
            } catch (Exception exception) {
            }
        }
    }

    /*
     * Reply adapter that wraps a Pending for another part of the wallet, with kind choosing its
     * behavior. Kind 0 moves both error and success onto the UI thread through SwapPicker runnables.
     * Every other kind answers straight away, first clearing interaction when the request is still
     * current so that another connect can start. valid() always defers to the wrapped Pending.
     */
    public static final class ReviewReply implements DappBrowser.Reply, DappTicket.Reply {
        public final int kind;
        public final DappBrowser browser;
        public final DappBrowser.Pending pending;

        public ReviewReply(DappBrowser browser, DappBrowser.Pending pending, int kind) {
            this.kind = kind;
            this.browser = browser;
            this.pending = pending;
        }

        @Override
        public void error(int code, String message) {
            switch (this.kind) {
                case 0:
                    this.browser.activity.runOnUiThread(new SwapPicker$$ExternalSyntheticLambda6(this, this.pending, message, code));
                    return;
                default:
                    DappBrowser.Pending ownedRequest = this.pending;
                    // interaction is cleared only for the current document; a stale reply leaves the
                    // newer document's state alone.
                    if (ownedRequest.document()) {
                        this.browser.interaction = false;
                    }
                    // Pending.error itself moves the reply onto the UI thread, so this branch can be
                    // called from any thread.
                    ownedRequest.error(code, message);
                    return;
            }
        }

        @Override
        public boolean valid() {
            return this.pending.valid();
        }

        @Override
        public void success(String result) {
            switch (this.kind) {
                case 0:
                    this.browser.activity.runOnUiThread(new SwapPicker$$ExternalSyntheticLambda1(this, this.pending, result, 2));
                    return;
                default:
                    DappBrowser.Pending ownedRequest = this.pending;
                    if (ownedRequest.document()) {
                        this.browser.interaction = false;
                    }
                    ownedRequest.success(result);
                    return;
            }
        }
    }
}
