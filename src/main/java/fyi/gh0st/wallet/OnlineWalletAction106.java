/*
 * Confirms an account pairing the user has already reviewed. It first checks that the vault key
 * and the wallet's own account still equal the values captured when this action was built, then
 * remembers both the own and the picked account for that key. Only when the picked account differs
 * from the own one does it store the picked address as the pairing, under the vault's lock. It
 * always ends by dropping the watch entry, telling the activity the account changed, and running
 * onDone.
 */
package fyi.gh0st.wallet;

public final class OnlineWalletAction106 implements WalletActivity.Click {
    public final OnlineWallet host;
    public final String pickedAccount;
    public final String ownAccount;
    public final String keyAddress;
    public final Runnable onDone;

    public OnlineWalletAction106(OnlineWallet wallet, String pickedAccount, String ownAccount, String keyAddress, Runnable onDone) {
        this.host = wallet;
        this.pickedAccount = pickedAccount;
        this.ownAccount = ownAccount;
        this.keyAddress = keyAddress;
        this.onDone = onDone;
    }

    @Override
    public final void run() {
        OnlineWallet wallet = host;
        String account = pickedAccount;
        String own = ownAccount;
        String key = keyAddress;
        Runnable done = onDone;
        // The check compares live state with the captured values, so a key or account change after
        // review stops the flow here.
        Payment.check(
                key.equals(wallet.vault.publicKey()) && wallet.own().equals(own),
                "Wallet changed. Review the address again.");
        wallet.remember(key, own);
        wallet.remember(key, account);
        // When the picked account is the own one, nothing is written to the vault and only the
        // remember calls above take effect.
        if (!own.equals(account)) {
            Vault vault = wallet.vault;
            // Holding the vault lock keeps the key check, pin check and write together with
            // respect to other code that locks the vault.
            synchronized (vault) {
                Payment.check(!vault.publicKey().isEmpty(), "Create or restore a key first");
                String address = Payment.address(account);
                Payment.check(!address.equals("0x0000000000000000000000000000000000000000"), "Invalid payment account");
                int chainId = Payment.ROBINHOOD;
                // The pinned account must still be the one the user reviewed.
                Payment.check(vault.pinned(chainId).equals(own), "Pairing changed. Review the account again.");
                // Uses commit() instead of apply() because it returns whether the write succeeded,
                // which the check needs.
                Payment.check(vault.prefs.edit().putString("account." + chainId, address).commit(), "Could not save pairing");
            }
        }
        wallet.prefs.edit().remove("watch").apply();
        wallet.a.accountChanged();
        done.run();
    }
}
