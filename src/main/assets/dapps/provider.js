// EIP-1193 provider injected by DappBrowser into its one approved origin. request() posts
// {id, method, params} to the web-message object GhostWallet and settles from the {id, result}
// or {id, error} reply; {event: "accountsChanged", accounts} replies reach the page's listeners.
(function () {
  var bridge = window.GhostWallet;
  // Runs at document start or again after the page finished loading: the first run wins.
  if (!bridge || (window.ethereum && window.ethereum.isGhostWallet)) return;
  var nextId = 1, waiting = {}, listeners = {}, accounts = [];

  function emit(name, value) {
    (listeners[name] || []).slice().forEach(function (listener) { listener(value); });
  }
  function setAccounts(value) {
    if (JSON.stringify(value) === JSON.stringify(accounts)) return;
    accounts = value.slice();
    emit("accountsChanged", value.slice());
  }

  bridge.addEventListener("message", function (event) {
    var message;
    try { message = JSON.parse(event.data); } catch (e) { return; }
    if (message.event === "accountsChanged") { setAccounts(message.accounts || []); return; }
    var call = waiting[message.id];
    if (!call) return;
    delete waiting[message.id];
    if (message.error) {
      var error = new Error(message.error.message);
      error.code = message.error.code;
      if (message.error.data !== undefined) error.data = message.error.data;
      call.reject(error);
    } else {
      if (call.method === "eth_requestAccounts") setAccounts(message.result || []);
      call.resolve(message.result);
    }
  });

  var provider = {
    isGhostWallet: true,
    request: function (args) {
      var method = args && args.method, params = args && args.params;
      // The wallet serves Robinhood Chain only; the connected account list is known here.
      if (method === "eth_chainId") return Promise.resolve("0x1237");
      if (method === "eth_accounts") return Promise.resolve(accounts.slice());
      return new Promise(function (resolve, reject) {
        var id = nextId++;
        waiting[id] = { method: method, resolve: resolve, reject: reject };
        bridge.postMessage(JSON.stringify({ id: id, method: method, params: params }));
      });
    },
    on: function (name, listener) { (listeners[name] = listeners[name] || []).push(listener); return provider; },
    removeListener: function (name, listener) {
      listeners[name] = (listeners[name] || []).filter(function (each) { return each !== listener; });
      return provider;
    }
  };
  window.ethereum = provider;
})();
