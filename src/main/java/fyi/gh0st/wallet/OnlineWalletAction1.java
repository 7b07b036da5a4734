/*
 * Bundles many small wallet-screen actions into one class and picks the action from kind, which
 * each interface method reads on its own, so one kind value can mean different things in run(),
 * compute() and run(Object). Clicks mostly call a WalletActivity or Payload method straight away.
 * Kind 3 is the one chained flow: it starts a job whose background step is a kind 5 instance and
 * whose completion step is a kind 6 instance. The value that compute() returns for kind 5 is then
 * handed to run(Object), which shows it.
 */
package fyi.gh0st.wallet;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class OnlineWalletAction1 implements WalletActivity.Click, WalletActivity.Done, WalletActivity.Work {
 // Selects which of the bundled actions this instance performs.
 public final int kind;
 public final WalletActivity activity;

 /**
  * The kind is not checked here; an unknown value goes to the default branch of whichever method
  * is called.
  */
 public OnlineWalletAction1(WalletActivity walletActivity, int i) {
  this.kind = i;
  this.activity = walletActivity;
 }

 @Override
 public void run(Object obj) {
  // The default branch casts obj to Boolean, so a result of any other type for an unlisted kind
  // throws ClassCastException.
  switch (this.kind) {
   // Kinds 4 and 6 do the same thing; kind 6 receives the proof produced by the kind 5 work
   // started from kind 3.
   case 4:
    PaymentProof paymentProof = (PaymentProof) obj;
    WalletActivity walletActivity = this.activity;
    Payload.show(walletActivity, paymentProof);
    return;
   case 6:
    PaymentProof paymentProof2 = (PaymentProof) obj;
    WalletActivity walletActivity2 = this.activity;
    Payload.show(walletActivity2, paymentProof2);
    return;
   case 15:
    WalletActivity.handlePayment(this.activity, (Payment) obj);
    return;
   case 16:
    WalletActivity.handleBackup(this.activity, (BackupEnvelope) obj);
    return;
   case 17:
    WalletActivity.handleBoolean17(this.activity, (Boolean) obj);
    return;
   default:
    WalletActivity.handleBoolean(this.activity, (Boolean) obj);
    return;
  }
 }

 @Override
 public Object compute() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
  // Every kind except 5 goes to runWork, so the kind matters here only for that one case.
  switch (this.kind) {
   case 5:
    WalletActivity walletActivity = this.activity;
    // Builds the example payment and approval payloads from the activity and checks them with an
    // empty third argument; the returned object is what run(Object) later casts to PaymentProof.
    return PaymentProof.check(Payload.example(walletActivity, "payment"), Payload.example(walletActivity, "approval"), "");
   default:
    return WalletActivity.runWork(this.activity);
  }
 }

 @Override
 public void run() {
  switch (this.kind) {
   case 0:
    this.activity.createWallet();
    return;
   case 1:
    this.activity.scanQr();
    return;
   case 2:
    this.activity.importWallet();
    return;
   case 3:
    WalletActivity walletActivity = this.activity;
    // The worker and the completion step are new instances that share this activity, so both run
    // against the same screen.
    walletActivity.job("Checking the example offline…", new OnlineWalletAction1(walletActivity, 5), new OnlineWalletAction1(walletActivity, 6));
    return;
   case 7:
    Payload.open(this.activity);
    return;
   case 8:
    Payload.open(this.activity);
    return;
   case 9:
    Payload.openSecondary(this.activity);
    return;
   case 10:
    Payload.openSecondary(this.activity);
    return;
   case 11:
    Payload.openTertiary(this.activity);
    return;
   case 12:
    this.activity.recovery();
    return;
   case 13:
    WalletActivity.handleClick13(this.activity);
    return;
   case 14:
    WalletActivity.handleClick14(this.activity);
    return;
   case 18:
    WalletActivity.handleClick18(this.activity);
    return;
   case 19:
    WalletActivity.handleClick19(this.activity);
    return;
   case 20:
    WalletActivity.handleClick20(this.activity);
    return;
   case 21:
    WalletActivity.handleClick21(this.activity);
    return;
   case 22:
    WalletActivity.handleClick22(this.activity);
    return;
   case 24:
    WalletActivity.handleClick24(this.activity);
    return;
   case 25:
    WalletActivity.handleClick25(this.activity);
    return;
   case 26:
    this.activity.keys();
    return;
   default:
    // Also reached by kinds that only have a meaning in the other methods, such as 4 to 6 and 15
    // to 17, and by kind 23.
    WalletActivity.handleOtherClick(this.activity);
    return;
  }
 }
}
