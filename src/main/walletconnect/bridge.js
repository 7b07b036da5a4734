// WalletConnect v2 relay bridge, run by WalletConnectHub in its hidden WebView from
// walletconnect/index.html; the build bundles it with the sign client into assets/walletconnect/bridge.js.
// The hub calls window.WalletConnectCommand({op, ...}) with init, sync, lock, pair, approve, decline,
// disconnect and answer; the bridge reports through GhostWalletConnect.event(json) with ready,
// started, stopped, error {message} and state {connected, proposals, requests, sessions}.
import { SignClient } from "@walletconnect/sign-client";
import { buildApprovedNamespaces, getSdkError } from "@walletconnect/utils";

// The wallet's smart account lives on Robinhood Chain, and the hub reviews transactions only.
const CHAIN = "eip155:4663", METHODS = ["eth_sendTransaction"], EVENTS = ["accountsChanged", "chainChanged"];
let client = null, starting = null, locked = false;
// Verify results arrive with each proposal event and are not kept in the proposal store.
const verified = {};

function report(event, fields) {
  if (window.GhostWalletConnect) window.GhostWalletConnect.event(JSON.stringify({ event, ...fields }));
}
function originOf(url) {
  try { return new URL(url).origin; } catch (e) { return ""; }
}
function addressOf(session) {
  const accounts = (session.namespaces.eip155 || {}).accounts || [];
  return accounts.length ? accounts[0].split(":")[2] : "";
}
// The methods of the proposal's eip155 namespaces that the wallet would grant.
function granted(proposal) {
  const asked = [];
  for (const namespaces of [proposal.requiredNamespaces, proposal.optionalNamespaces])
    for (const key of Object.keys(namespaces || {})) if (key.split(":")[0] === "eip155") asked.push(...(namespaces[key].methods || []));
  return METHODS.filter((method) => asked.includes(method));
}

// Ids are sent as strings: some exceed what a JSON number carries exactly. Expiry is in Unix seconds.
function state() {
  if (!client) return;
  const sessions = client.session.getAll();
  report("state", {
    connected: client.core.relayer.connected,
    proposals: client.proposal.getAll().map((proposal) => {
      const check = verified[proposal.id] && verified[proposal.id].verified;
      return { id: String(proposal.id), expiry: proposal.expiryTimestamp, methods: granted(proposal),
        peer: { origin: originOf((check && check.origin) || proposal.proposer.metadata.url), verified: !!check && check.validation === "VALID" && !check.isScam } };
    }),
    requests: client.getPendingSessionRequests().flatMap((request) => {
      const session = sessions.find((each) => each.topic === request.topic), check = request.verifyContext && request.verifyContext.verified;
      return session ? [{ id: String(request.id), topic: request.topic, expiry: request.params.request.expiryTimestamp || session.expiry, account: addressOf(session),
        method: request.params.request.method, params: request.params.request.params, peer: { origin: originOf((check && check.origin) || session.peer.metadata.url) } }] : [];
    }),
    sessions: sessions.map((session) => ({ topic: session.topic, expiry: session.expiry, account: addressOf(session), peer: { origin: originOf(session.peer.metadata.url) } }))
  });
}

async function start(projectId) {
  const next = await SignClient.init({ projectId, metadata: { name: "GH0ST", description: "Wallet for Robinhood Chain", url: location.origin, icons: [] } });
  next.on("session_proposal", (event) => { verified[event.id] = event.verifyContext; state(); });
  for (const name of ["session_request", "session_delete", "session_expire", "session_update", "session_extend", "proposal_expire", "session_request_expire"]) next.on(name, state);
  next.core.relayer.on("relayer_connect", state);
  next.core.relayer.on("relayer_disconnect", state);
  client = next;
}
function running() {
  if (!client) throw new Error("WalletConnect is not running. Refresh the connection.");
  return client;
}
function find(list, id) {
  return list.find((each) => String(each.id) === String(id));
}

const ops = {
  // reset tells that the hub saw this page start before; a reload leaves no client behind, so
  // the client is built afresh either way. A second init while one runs waits for it. The
  // accounts that init and sync carry are the hub's; approve names the one to share.
  async init(command) {
    locked = false;
    if (!starting) starting = start(command.projectId).catch((error) => { starting = null; report("stopped"); throw error; });
    await starting;
    report("started");
  },
  // The wallet locked: no pairing or approval until the hub syncs again after unlocking.
  async lock() {
    locked = true;
  },
  async sync() {
    locked = false;
  },
  async pair(command) {
    if (locked) throw new Error("Unlock the wallet to pair.");
    await running().core.pairing.pair({ uri: command.uri });
  },
  async approve(command) {
    const proposal = find(running().proposal.getAll(), command.id);
    if (!proposal) throw new Error("The connection request expired.");
    if (locked || !/^0x[0-9a-fA-F]{40}$/.test(command.account || "")) throw new Error("Unlock the wallet and set up its account to connect.");
    let namespaces;
    try {
      namespaces = buildApprovedNamespaces({ proposal, supportedNamespaces: { eip155: { chains: [CHAIN], methods: METHODS, events: EVENTS, accounts: [CHAIN + ":" + command.account] } } });
    } catch (unsupported) {
      // The library's message names what the dapp required and the wallet can't grant: networks, methods or events.
      const kind = (/namespaces (methods|events)/.exec(unsupported.message) || [])[1];
      await client.reject({ id: proposal.id, reason: getSdkError(kind ? "UNSUPPORTED_" + kind.toUpperCase() : "UNSUPPORTED_CHAINS") });
      throw new Error(kind ? "The dapp asked for " + kind + " this wallet does not offer; it only sends transactions on Robinhood Chain." : "The dapp asked for a network other than Robinhood Chain.");
    }
    await client.approve({ id: proposal.id, namespaces });
  },
  async decline(command) {
    const proposal = find(running().proposal.getAll(), command.id);
    if (proposal) await client.reject({ id: proposal.id, reason: getSdkError("USER_REJECTED") });
  },
  async disconnect(command) {
    await running().disconnect({ topic: command.topic, reason: getSdkError("USER_DISCONNECTED") });
  },
  // An answer to a request that is gone (expired or already answered) is dropped.
  async answer(command) {
    const request = find(running().getPendingSessionRequests().filter((each) => each.topic === command.topic), command.id);
    if (!request) return;
    const response = command.error ? { id: request.id, jsonrpc: "2.0", error: { code: command.error.code, message: command.error.message } }
      : { id: request.id, jsonrpc: "2.0", result: command.result };
    await client.respond({ topic: command.topic, response });
  }
};

// Each command ends with a fresh state; a failed one then reports its error, last, so the hub's
// notice (cleared by each state) shows it.
window.WalletConnectCommand = (command) => {
  const op = command && Object.prototype.hasOwnProperty.call(ops, command.op) ? ops[command.op] : null;
  if (op) op(command).then(state, (error) => { state(); report("error", { message: String((error && error.message) || error) }); });
};
report("ready");
