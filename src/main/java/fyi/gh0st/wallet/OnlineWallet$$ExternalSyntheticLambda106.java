/*
 * Confirms linking an account after the user accepts the review. First it re-checks that the vault
 * key and the wallet's own address still match the values captured when the review was built. Then
 * it remembers both addresses against that key and, when the two addresses differ, saves the
 * pairing. Last, it clears any watched address, tells the activity the account changed and runs
 * the supplied continuation.
 */
package fyi.gh0st.wallet;

public final /* synthetic */ class OnlineWallet$$ExternalSyntheticLambda106 implements WalletActivity.Click {
    public final /* synthetic */ OnlineWallet f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ Runnable f$4;

    public /* synthetic */ OnlineWallet$$ExternalSyntheticLambda106(OnlineWallet onlineWallet, String str, String str2, String str3, Runnable runnable) {
        this.f$0 = onlineWallet;
        this.f$1 = str;
        this.f$2 = str2;
        this.f$3 = str3;
        this.f$4 = runnable;
    }

    @Override // fyi.gh0st.wallet.WalletActivity.Click
    public final void run() {
        OnlineWallet onlineWallet = this.f$0;
        String str = this.f$1;
        String str2 = this.f$2;
        String str3 = this.f$3;
        Runnable runnable = this.f$4;
        // Requires that the key and the own address match the captured str3 and str2. This way a
        // change between showing the review and tapping confirm aborts with this message before
        // anything is saved.
        Payment.check(str3.equals(onlineWallet.vault.publicKey()) && onlineWallet.own().equals(str2), "Wallet changed. Review the address again.");
        onlineWallet.remember(str3, str2);
        onlineWallet.remember(str3, str);
        // A pairing entry is written only when the linked address str differs from the own address
        // str2. When they are equal, only the two remember calls take effect.
        if (!str2.equals(str)) {
            Vault vault = onlineWallet.vault;
            // The vault lock is held across the pinned(4663) comparison and the write, so no other
            // synchronized vault user can change the pairing between them.
            synchronized (vault) {
                Payment.check(!vault.publicKey().isEmpty(), "Create or restore a key first");
                String address = Payment.address(str);
                Payment.check(!address.equals("0x0000000000000000000000000000000000000000"), "Invalid payment account");
                Payment.check(vault.pinned(4663).equals(str2), "Pairing changed. Review the account again.");
                // commit() writes synchronously and returns whether it succeeded, which is why its
                // result can be checked here.
                Payment.check(vault.prefs.edit().putString("account.4663", address).commit(), "Could not save pairing");
            }
        }
        // The watch entry is cleared so that later screens follow the newly linked account rather
        // than a watched one.
        onlineWallet.prefs.edit().remove("watch").apply();
        onlineWallet.walletActivity.accountChanged();
        // The continuation runs only after every check and save above has completed.
        runnable.run();
    }
}
