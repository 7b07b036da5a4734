/*
 * Runs a WalletConnect v2 relay client as JavaScript inside a hidden WebView and drives it from
 * the wallet screen. Java sends JSON commands through command(). The page reports back through the
 * Events interface, whose "ready", "started" and "state" events set loaded, started and the state
 * snapshot. draw() renders that snapshot as connection proposals, transaction requests and
 * sessions. Each transaction review becomes an Answer kept in active until it sends one answer
 * command. pause() bumps lockGeneration and fails open answers, and webGeneration drops events
 * from a WebView that has since been replaced.
 */
package fyi.gh0st.wallet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** WalletConnect v2 UI. Relay work runs in a WebView that only loads bundled assets and allowed WalletConnect hosts. */
public final class WalletConnectHub {
    public final WalletActivity activity;
    /** WalletActivity.deliverLink: offers a waiting pairing link once the hub leaves the screen idle. */
    public final Runnable idle;
    public final SharedPreferences prefs;
    /**
     * Open transaction reviews keyed "topic:id"; an entry refuses a second review of the same
     * request, and Answer.finish removes it.
     */
    public final HashMap<String, Answer> active = new HashMap<>();
    public WebView engine;
    /**
     * Incremented for each new WebView; an Events instance keeps the value it was created with and
     * ignores its events once the two differ.
     */
    public int webGeneration;
    /**
     * loaded means the page sent "ready" and can take commands, started means the client reported
     * "started", and webUnavailable blocks further WebView creation after construction failed
     * once.
     */
    public boolean loaded, started, webUnavailable;
    public volatile boolean closed, paused;
    /**
     * Bumped by every pause; an Answer that captured an older value fails valid(), so a review
     * opened before a lock can no longer send a result.
     */
    public volatile int lockGeneration;
    /**
     * Latest snapshot from a "state" event, replaced whole rather than edited; draw(), entry() and
     * Answer.valid() read it.
     */
    public volatile JSONObject state = new JSONObject();
    /**
     * pendingUri holds a pairing link that arrived before the client started; the "started" event
     * sends it, and pause clears it.
     */
    public String project, notice = "", pendingUri = "";

    public WalletConnectHub(WalletActivity activity, Runnable idle) {
        this.activity = activity;
        this.idle = idle;
        prefs = activity.getSharedPreferences("walletconnect-settings-v1", Activity.MODE_PRIVATE);
        project = prefs.getString("project", "");
        // A saved project ID wins; otherwise the bundled asset's first line is used only if it is
        // exactly 32 hex characters, lowercased, and a missing asset leaves project empty so the
        // relay never starts.
        if (project.isEmpty()) {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(activity.getAssets().open("walletconnect/project-id.txt"), StandardCharsets.UTF_8))) {
                String candidate = r.readLine();
                if (candidate != null && candidate.matches("[0-9a-fA-F]{32}")) project = candidate.toLowerCase(Locale.ROOT);
            } catch (IOException ignored) {}
        }
    }

    public String account() {
        String value = activity.dappAccount();
        // A null account maps to "", which callers treat as no smart account being set up.
        return value == null ? "" : value;
    }

    /**
     * Redraws only while the WalletConnect screen is showing and the wallet is unlocked. Every relay
     * update ends here, so a waiting pairing link is then offered again.
     */
    private void redraw() {
        if (!paused && !closed && "walletconnect".equals(activity.screen) && activity.readyForRequest()) draw();
        idle.run();
    }

    public boolean interactive() {
        // Every user action and approval rechecks this, because a dialog opened earlier can be
        // answered after a lock or after the activity is gone.
        return !closed && !paused && !activity.isDestroyed() && activity.readyForRequest();
    }

    public void resume() {
        if (closed) return;
        paused = false;
        // The relay is only brought up on resume once a project exists and show() has recorded
        // that the screen was used.
        if (!project.isEmpty() && prefs.getBoolean("used", false)) {
            ensureEngine();
            // A running client only needs the current account; if it is not running, ensureEngine
            // starts it.
            if (started) command(obj("op", "sync", "account", account()));
        }
    }

    public void pause() {
        paused = true;
        // Bumped before the answers are failed, so any Answer still in flight fails valid() from
        // here on.
        lockGeneration++;
        pendingUri = "";
        // Iterates a copy because finish() can remove entries from active during the loop; code
        // 4001 rejects each open request.
        for (Answer answer : new ArrayList<>(active.values())) answer.error(4001, "Wallet locked.");
        if (started) command(obj("op", "lock"));
    }

    public void ensureEngine() {
        if (closed || project.isEmpty() || webUnavailable) return;
        if (engine != null) {
            // An existing engine is reused; if its page has loaded but the client is not running,
            // start() sends init again.
            if (loaded && !started) start();
            return;
        }
        try {
            WebView.setWebContentsDebuggingEnabled(false);
            engine = new WebView(activity);
        } catch (RuntimeException e) {
            webUnavailable = true;
            notice = "WalletConnect needs a working Android System WebView. Update it and reopen the wallet.";
            return;
        }
        WebSettings s = engine.getSettings();
        // JavaScript and DOM storage are needed by the relay page, while file, content,
        // mixed-content, window and geolocation access are all turned off.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSupportMultipleWindows(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setGeolocationEnabled(false);
        engine.setWebViewClient(new WebViewClient() {
            // Serves the bundled bridge assets and lets only WalletConnect hosts through.
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                Uri uri = r.getUrl();
                // Any non-HTTPS request gets an empty 403 response.
                if (!"https".equals(uri.getScheme())) return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
                String asset = null, value = uri.toString();
                // Only these two exact URLs map to bundled assets, so an added query string or
                // another path does not match.
                if (value.equals("https://walletconnect-bridge.example/index.html")) asset = "index.html";
                else if (value.equals("https://walletconnect-bridge.example/bridge.js")) asset = "bridge.js";
                // A non-GET request for them falls through to the main-frame and host checks
                // below.
                if (asset != null && "GET".equals(r.getMethod())) {
                    try {
                        InputStream in = activity.getAssets().open("walletconnect/" + asset);
                        return new WebResourceResponse(asset.endsWith(".js") ? "application/javascript" : "text/html", "UTF-8", in);
                    } catch (IOException io) {
                        return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
                    }
                }
                // Main-frame loads other than the bundled page are refused, so the page cannot be
                // replaced by a remote document.
                if (r.isForMainFrame()) return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
                String host = uri.getHost();
                // Returning null lets the WebView fetch from these exact hosts over the network;
                // every other host gets a 403.
                if ("verify.walletconnect.com".equals(host) || "verify.walletconnect.org".equals(host)
                        || "relay.walletconnect.com".equals(host) || "relay.walletconnect.org".equals(host)
                        || "rpc.walletconnect.org".equals(host) || "api.web3modal.org".equals(host)
                        || "pulse.walletconnect.org".equals(host)) return null;
                return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
            }
            // TLS errors are always cancelled, never let through.
            @Override public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) { h.cancel(); }
            // Returning true blocks every navigation the page tries to start.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return true; }
        });
        // A fresh generation per WebView lets Events drop callbacks from an engine that has been
        // replaced.
        engine.addJavascriptInterface(new Events(++webGeneration), "GhostWalletConnect");
        engine.loadUrl("https://walletconnect-bridge.example/index.html");
    }

    /**
     * Takes alternating key and value arguments, e.g. obj("op","sync","account","") gives
     * {"op":"sync","account":""}; a null value leaves its key out, as JSONObject.put does, and a
     * JSONException becomes an IllegalArgumentException.
     */
    public static JSONObject obj(Object... values) {
        JSONObject result = new JSONObject();
        try {
            for (int index = 0; index < values.length; index += 2) result.put((String) values[index], values[index + 1]);
        } catch (JSONException bug) {
            throw new IllegalArgumentException("Invalid session data.", bug);
        }
        return result;
    }

    public void command(JSONObject value) {
        // Commands sent before the page reports "ready" are dropped, not queued, which is why
        // pair() keeps pendingUri.
        if (closed || engine == null || !loaded) return;
        // U+2028 and U+2029 are legal in JSON strings but end string literals in older JavaScript,
        // so they are escaped before the JSON is placed into script source.
        String text = value.toString().replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
        engine.evaluateJavascript("window.WalletConnectCommand(" + text + ")", null);
    }

    public void start() {
        // A paused hub initialises with an empty account so no address is sent while locked.
        if (loaded && !closed && !project.isEmpty()) command(obj("op", "init", "projectId", project, "account", paused ? "" : account()));
    }

    public JSONArray list(String key) {
        JSONArray value = state.optJSONArray(key);
        // A missing key yields a new empty array, so callers can loop without null checks.
        return value == null ? new JSONArray() : value;
    }

    /**
     * Returns the first element matching both filters; a null id or topic matches anything, so
     * entry("sessions", null, topic) finds the session for a topic.
     */
    public JSONObject entry(String key, String id, String topic) {
        JSONArray values = list(key);
        for (int index = 0; index < values.length(); index++) {
            JSONObject value = values.optJSONObject(index);
            if (value != null && (id == null || id.equals(value.optString("id"))) && (topic == null || topic.equals(value.optString("topic")))) return value;
        }
        return null;
    }

    /**
     * expiry is in Unix seconds; null or a missing expiry reads as 0 and counts as expired. For
     * example, expiry 1000 is fresh at clock second 999 but not at 1000.
     */
    public static boolean fresh(JSONObject value) { return value != null && value.optLong("expiry") > System.currentTimeMillis() / 1000L; }

    public static String origin(JSONObject value) {
        JSONObject peer = value == null ? null : value.optJSONObject("peer");
        return peer == null ? "" : peer.optString("origin");
    }

    public void show() {
        if (closed) return;
        paused = false;
        // This flag is what lets resume() start the relay later.
        prefs.edit().putBoolean("used", true).apply();
        ensureEngine();
        draw();
    }

    public void pair(String uri) {
        // Links that arrive while the wallet is not interactive are dropped, not stored.
        if (!interactive()) return;
        // Accepts only "wc:" followed by 64 hex digits, "@2?" and a query without whitespace or
        // '#', at most 2048 characters; anything else opens the screen with a hint.
        if (uri == null || uri.length() > 2048 || !uri.matches("wc:[0-9a-fA-F]{64}@2\\?[^\\s#]+")) {
            show();
            activity.message("Use a WalletConnect v2 pairing link.");
            return;
        }
        pendingUri = uri;
        notice = "Pairing link received. Review the dapp when its request arrives.";
        show();
        // A client that has already started gets the link at once; otherwise the "started" event
        // sends pendingUri.
        if (started) {
            pendingUri = "";
            command(obj("op", "pair", "uri", uri));
        }
    }

    public void draw() {
        activity.layout("walletconnect", "WalletConnect");
        if (project.isEmpty()) {
            activity.ui.hint("Set up a Reown project ID to pair external dapps on Robinhood.");
            activity.btn("Set up relay", true, () -> setup());
        } else {
            // Status precedence: Unavailable first, then connected, then started, else connecting.
            activity.ui.line(activity.page, "Relay", webUnavailable ? "Unavailable" : state.optBoolean("connected") ? "Connected" : started ? "Ready to pair" : "Connecting");
            activity.btn("Paste pairing link", true, () -> pair());
            activity.btn("Refresh connection", false, () -> { if (interactive()) { ensureEngine(); if (started) command(obj("op", "sync", "account", account())); } });
            if (!state.optBoolean("connected")) activity.btn("Relay settings", false, () -> setup());
        }
        if (!notice.isEmpty()) activity.ui.hint(notice);
        JSONArray proposals = list("proposals"), requests = list("requests"), sessions = list("sessions");
        if (proposals.length() + requests.length() > 0) activity.ui.heading("Requests");
        for (int index = 0; index < proposals.length(); index++) {
            JSONObject value = proposals.optJSONObject(index);
            if (fresh(value)) activity.ui.row("\u2197", origin(value), "Connection request", activity.guarded(() -> {
                if (!interactive()) return;
                String id = value.optString("id"), address = account(), name = origin(value);
                // The origin's domain risk is checked first, and a rejected origin is declined
                // automatically before any dialog opens.
                int risk = Payload.check(activity, name);
                if (DomainRisk.reject(risk)) {
                    command(obj("op", "decline", "id", id));
                    activity.message(DomainRisk.explain(risk));
                    return;
                }
                // Without an account, declining is the only action that sends anything.
                if (address.isEmpty()) {
                    activity.showSecure(new AlertDialog.Builder(activity).setTitle("Connection request")
                            .setMessage(origin(value) + "\n\nSet up your Robinhood smart account before connecting.")
                            .setNegativeButton("Decline", (d, w) -> command(obj("op", "decline", "id", id))).setPositiveButton("Close", null));
                    return;
                }
                // The peer's verified flag only changes the wording shown.
                boolean verified = value.optJSONObject("peer") != null && value.optJSONObject("peer").optBoolean("verified");
                // A non-empty methods list gets the wider scope text.
                String scope = value.optJSONArray("methods") != null && value.optJSONArray("methods").length() > 0
                        ? "This dapp can see the account and request payments, swaps or token approvals. You review each request." : "This dapp can see the account address.";
                activity.showSecure(new AlertDialog.Builder(activity).setTitle("Connect this dapp?").setMessage(name + "\n" + (verified ? "Verified origin" : "Dapp-reported origin")
                        + "\n\nRobinhood Chain \u00b7 4663\n" + address + "\n\n" + scope + "\n\n" + DomainRisk.explain(risk))
                        .setNegativeButton("Decline", (d, w) -> command(obj("op", "decline", "id", id)))
                        .setPositiveButton("Connect", new DappBrowser$$ExternalSyntheticLambda7(this, address, id, 4)));
            }));
        }
        for (int index = 0; index < requests.length(); index++) {
            JSONObject value = requests.optJSONObject(index);
            if (fresh(value)) activity.ui.row("\u2197", origin(value), "Transaction request", activity.guarded(() -> {
                // Freshness is checked again at tap time because the row was built from an older
                // snapshot.
                if (!interactive() || !fresh(value)) return;
                String topic = value.optString("topic"), id = value.optString("id"), link = origin(value), key = topic + ":" + id;
                if (active.containsKey(key)) { activity.message("This request is already being reviewed."); return; }
                String current = account();
                // The request must name the current account, compared without case.
                if (current.isEmpty() || !current.equalsIgnoreCase(value.optString("account"))) { activity.message("This session belongs to another account."); return; }
                // Only eth_sendTransaction with a params array goes on; anything else returns
                // before an Answer is created.
                if (!"eth_sendTransaction".equals(value.optString("method")) || value.optJSONArray("params") == null) return;
                // The Answer captures lockGeneration now, so a later pause invalidates it.
                Answer answer = new Answer(topic, id, current, lockGeneration);
                // Registered before the review opens, so a second tap on the same request is
                // refused.
                active.put(key, answer);
                try {
                    JSONArray params = value.optJSONArray("params");
                    // Exactly one transaction object is accepted: params [tx] proceeds, while []
                    // or [tx, tx] answers -32602.
                    if (params != null && params.length() == 1 && params.optJSONObject(0) != null) {
                        JSONObject payment = params.optJSONObject(0);
                        activity.beginRequest(link, false, payment, answer);
                    } else {
                        answer.error(-32602, "Expected one payment.");
                    }
                }
                catch (RuntimeException transaction) { answer.error(4100, "Unable to open the transaction review."); }
            }));
        }
        activity.ui.heading("Connected dapps");
        if (sessions.length() == 0) activity.ui.hint("No active sessions.");
        for (int index = 0; index < sessions.length(); index++) {
            JSONObject value = sessions.optJSONObject(index);
            // Disconnect is addressed by the session topic.
            if (fresh(value)) activity.ui.row("\u25ce", origin(value), "Manage connection", activity.guarded(() -> activity.showSecure(new AlertDialog.Builder(activity).setTitle("Connected dapp").setMessage(origin(value)
                    + "\n" + value.optString("account") + "\nRobinhood Chain \u00b7 4663").setNegativeButton("Close", null).setPositiveButton("Disconnect", (d, w) -> command(obj("op", "disconnect", "topic", value.optString("topic")))))));
        }
        activity.nav("");
    }

    private void pair() {
        if (!interactive()) return;
        android.widget.LinearLayout box = new android.widget.LinearLayout(activity); box.setOrientation(android.widget.LinearLayout.VERTICAL);
        // The field is prefilled with any pairing link still waiting for the client to start.
        android.widget.EditText input = activity.field(box, "wc:\u2026", pendingUri);
        activity.showSecure(new AlertDialog.Builder(activity).setTitle("Pair WalletConnect").setView(box).setNegativeButton("Close", null)
                .setPositiveButton("Pair", new WalletConnectDialogClick(this, input, 0)));
    }

    private void setup() {
        android.widget.LinearLayout box = new android.widget.LinearLayout(activity); box.setOrientation(android.widget.LinearLayout.VERTICAL);
        android.widget.EditText input = activity.field(box, "32-character hex ID", project);
        activity.showSecure(new AlertDialog.Builder(activity).setTitle("WalletConnect relay").setMessage("Create a free project at dashboard.reown.com and allow https://walletconnect-bridge.example, then enter its Project ID. The ID is public; the wallet never uses the project secret.")
                .setView(box).setNegativeButton("Close", null).setPositiveButton("Save", new WalletConnectDialogClick(this, input, 1)));
    }

    /**
     * Exposed to page JavaScript as GhostWalletConnect; calls arrive off the UI thread, so each
     * event is posted to the UI thread, where all hub state is touched.
     */
    public final class Events {
        public final int generation;
        public Events(int generation) { this.generation = generation; }
        @JavascriptInterface public void event(String raw) {
            // Null payloads or payloads longer than 500,000 characters are ignored before parsing.
            if (raw == null || raw.length() > 500_000) return;
            activity.runOnUiThread(() -> {
                // Checked after the thread hop, since the engine may have been replaced or the hub
                // closed in between.
                if (closed || webUnavailable || generation != webGeneration) return;
                try {
                    JSONObject value = new JSONObject(raw);
                    if ("ready".equals(value.optString("event"))) {
                        loaded = true;
                        // Without a project nothing is initialised and the screen is redrawn to
                        // offer setup.
                        if (project.isEmpty()) { show(); return; }
                        JSONObject init = obj("op", "init", "projectId", project, "account", paused ? "" : account());
                        // A previous start is recorded while the page reports ready again, so init
                        // carries reset:true.
                        if (started) init.put("reset", true);
                        command(init);
                    } else if ("started".equals(value.optString("event"))) {
                        started = true;
                        // Once started and unlocked, a sync is requested and any pending link is
                        // sent once, cleared before sending.
                        if (!paused) { command(obj("op", "sync")); if (pendingUri != null && !pendingUri.isEmpty()) { String pending = pendingUri; pendingUri = ""; command(obj("op", "pair", "uri", pending)); } }
                    } else if ("stopped".equals(value.optString("event"))) started = false;
                    else if ("state".equals(value.optString("event"))) {
                        // Only the four known fields are copied; a missing array is left out, so
                        // list() returns it as empty.
                        state = obj("connected", value.optBoolean("connected"), "proposals", value.optJSONArray("proposals"), "sessions", value.optJSONArray("sessions"), "requests", value.optJSONArray("requests"));
                        // A pairing notice stays up until its link has been sent.
                        if (pendingUri == null || pendingUri.isEmpty()) notice = "";
                        redraw();
                    }
                    else if ("error".equals(value.optString("event"))) { notice = activity.cleanSessionText(value.optString("message", "WalletConnect could not continue. Review the relay and pairing link."), 200); redraw(); }
                } catch (JSONException bug) { activity.message("WalletConnect could not continue. Review the relay and pairing link."); }
            });
        }
    }

    /**
     * Reply channel for one dapp request, handed to beginRequest as its DappTicket.Reply; finished
     * ensures at most one answer command is sent however many callers reach it.
     */
    public final class Answer implements DappTicket.Reply {
        public final String topic, id, account;
        public final int generation;
        public volatile boolean finished;
        public Answer(String topic, String id, String account, int generation) { this.topic = topic; this.id = id; this.account = account; this.generation = generation; }
        /**
         * All must hold: not finished, hub open and unlocked, dapp available, same lock
         * generation, same account, and both the request and its session still present and
         * unexpired in the latest state.
         */
        public boolean valid() { return !finished && !closed && !paused && activity.dappAvailable() && generation == lockGeneration && account.equalsIgnoreCase(account()) && fresh(entry("requests", id, topic)) && fresh(entry("sessions", null, topic)); }
        public void success(String value) {
            // Callers on other threads are re-posted to the UI thread, where active and state are
            // used.
            if (Looper.myLooper() != Looper.getMainLooper()) { activity.runOnUiThread(() -> success(value)); return; }
            // An invalidated or expired answer becomes error 4100 instead of a result.
            if (!valid()) { error(4100, "Connection or transaction request expired."); return; }
            // Only a "0x" prefix with 64 hex digits is accepted as the transaction hash result.
            if (!(value instanceof String) || !value.matches("0x[0-9a-fA-F]{64}")) { error(-32603, "Missing payment transaction hash."); return; }
            finish(obj("op", "answer", "topic", topic, "id", id, "result", value));
        }
        public void error(int code, String message) {
            if (Looper.myLooper() != Looper.getMainLooper()) { activity.runOnUiThread(() -> error(code, message)); return; }
            // Errors skip valid(), so pause() can still reject requests after bumping
            // lockGeneration.
            finish(obj("op", "answer", "topic", topic, "id", id, "error", obj("code", code, "message", message)));
        }
        public void finish(JSONObject command) {
            if (finished) return;
            // finished is set before sending, and removing the key lets the same request be tapped
            // for review again.
            finished = true;
            active.remove(topic + ":" + id);
            command(command);
        }
    }
}
