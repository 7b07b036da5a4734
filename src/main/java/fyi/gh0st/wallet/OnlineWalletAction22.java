/*
 * Prepares a send, and each instance fits only one of two roles, set by its constructor. The first
 * constructor stores a BigInteger in payload and serves as the background step: compute() gets an
 * attestation, builds a Payment and asks the chain to plan it. The second stores a String in
 * payload and serves as the completion step: run(Object) takes a chain snapshot and builds the
 * send form. Each method casts payload to its own type, so using an instance in the other role
 * throws ClassCastException.
 */
package fyi.gh0st.wallet;

import android.widget.EditText;

import java.io.IOException;
import java.math.BigInteger;

import org.json.JSONException;

public final class OnlineWalletAction22 implements WalletActivity.Done, WalletActivity.Work {
 public final OnlineWallet wallet;
 public final boolean useToken;
 public final String address;
 public final String secondAddress;
 public final String value;
 public final String reference;
 public final Object payload;

 public OnlineWalletAction22(OnlineWallet onlineWallet, String str, boolean z, String str2, String str3, BigInteger bigInteger, String str4) {
  this.wallet = onlineWallet;
  this.address = str;
  this.useToken = z;
  this.secondAddress = str2;
  this.value = str3;
  this.payload = bigInteger;
  this.reference = str4;
 }

 public OnlineWalletAction22(OnlineWallet onlineWallet, boolean z, String str, String str2, String str3, String str4, String str5) {
  this.wallet = onlineWallet;
  this.useToken = z;
  this.address = str;
  this.secondAddress = str2;
  this.value = str3;
  this.reference = str4;
  this.payload = str5;
 }

 @Override
 public void run(Object obj) {
  RobinhoodChain.Snapshot snapshot = (RobinhoodChain.Snapshot) obj;
  OnlineWallet onlineWallet = this.wallet;
  onlineWallet.getClass();
  boolean z = this.useToken;
  // A negative tokenDecimals is rejected for token sends, while ETH always uses 18 decimals.
  Payment.check(!z || snapshot.tokenDecimals >= 0, "Token decimals unavailable.");
  String str = this.address;
  String symbol = z ? PortfolioData.sym(str, snapshot.tokenSymbol) : "ETH";
  int i = z ? snapshot.tokenDecimals : 18;
  WalletActivity walletActivity = onlineWallet.a;
  walletActivity.layout("send", "Send");
  String name = z ? OnlineWallet.shortAddr(str) : "Ether";
  String balance = OnlineWallet.units(i, z ? snapshot.tokenBalance : snapshot.accountBalance);
  onlineWallet.ui.assetRow(symbol, name, balance, null);
  EditText editText = walletActivity.field(Payload.label("Recipient on Robinhood"), this.secondAddress);
  String amount = this.value;
  // value is held as an integer string in the asset's smallest unit and is turned back into a
  // decimal amount with the same decimals before it is shown.
  EditText editText2 = walletActivity.field("Amount in " + symbol, amount == null ? "" : OnlineWallet.units(i, new BigInteger(amount)));
  // Numeric input with a decimal point.
  editText2.setInputType(8194);
  // The fields, decimals, reference, token choice, address and payload string all go to
  // OnlineWalletAction58, which handles the review.
  walletActivity.btn("Review payment", true, new OnlineWalletAction58(onlineWallet, editText, editText2, i, this.reference, z, str, (String) this.payload, symbol));
  // The second button gets the current useToken value so OnlineWalletAction59 can switch to the
  // other asset.
  walletActivity.btn(z ? "Send ETH instead" : "Send selected token instead", false, new OnlineWalletAction59(onlineWallet, z));
  walletActivity.nav("Wallet");
 }

 @Override
 public Object compute() throws IOException, JSONException {
  Vault vault = this.wallet.vault;
  String publicKey = vault.publicKey();
  RobinhoodChain chain = this.wallet.chain;
  // One attestation for this address and key supplies both the nonce and the base time for the
  // deadline.
  RobinhoodChain.Attestation attest = chain.attest(this.address, publicKey);
  // An ETH payment puts the all-zero address in the token field instead of a contract.
  String token = this.useToken ? this.secondAddress : "0x0000000000000000000000000000000000000000";
  String amount = ((BigInteger) this.payload).toString();
  String nonce = attest.nonce.toString();
  // The payment expires 900 seconds after the attested time.
  String deadline = attest.timestamp.add(BigInteger.valueOf(900L)).toString();
  // All numeric fields are passed as decimal strings; for example, an attested timestamp of 1000
  // gives the deadline "1900".
  Payment payment = new Payment(Payment.ROBINHOOD, this.address, token, this.value, amount, nonce, deadline);
  RobinhoodChain.Quote quote = chain.planPayment(this.reference, payment, vault.publicKey());
  // The plan keeps the quote together with the exact payment it was computed for, so the review
  // works on what was quoted.
  return new OnlineWallet.Plan(quote, payment);
 }
}
