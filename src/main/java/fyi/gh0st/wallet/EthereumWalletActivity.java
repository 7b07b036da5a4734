/*
 * Declares an empty final subclass that takes all its behavior from WalletActivity.
 */
package fyi.gh0st.wallet;

public final class EthereumWalletActivity extends WalletActivity {}
