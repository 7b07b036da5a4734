/*
 * Bundles several actions for WalletActivity into one object type, chosen by the classId stored at
 * construction. As a Click, run() starts wallet screens, a QR scan, an import, recovery, key
 * management or one of the activity's $r8$lambda handlers. As a Done, run(Object) either shows a
 * PaymentProof or passes a Payment, BackupEnvelope or Boolean result to the activity. As a Work,
 * compute() ignores classId and always checks the bundled example proof off the main flow. The
 * caller must pair each id with the interface it calls, because both run methods switch on the
 * same field.
 */
package fyi.gh0st.wallet;

import java.io.IOException;

public final class OnlineWallet$$ExternalSyntheticLambda1 implements WalletActivity.Click, WalletActivity.Done, WalletActivity.Work {
    /**
     * Both run methods switch on this one id, so an id means different things depending on which
     * interface is invoked. For example, id 4 shows a proof through run(Object) but falls to the
     * default branch of run().
     */
    public final /* synthetic */ int classId;
    public final /* synthetic */ WalletActivity activity;

    public /* synthetic */ OnlineWallet$$ExternalSyntheticLambda1(WalletActivity walletActivity, int i) {
        this.classId = i;
        this.activity = walletActivity;
    }

    @Override // fyi.gh0st.wallet.WalletActivity.Done
    public final void run(Object obj) {
        // The cast on obj depends on the id. Ids 4 and 6 expect a PaymentProof, 15 a Payment, 16 a
        // BackupEnvelope, and any other id a Boolean. A result of the wrong type throws
        // ClassCastException.
        switch (this.classId) {
            case 4:
                Payload.show(this.activity, (PaymentProof) obj);
                return;
            case 6:
                Payload.show(this.activity, (PaymentProof) obj);
                return;
            case 15:
                WalletActivity.$r8$lambda$18Goiqs_QSTA0dcP8IPFObmrDvs(this.activity, (Payment) obj);
                return;
            case 16:
                WalletActivity.$r8$lambda$JkvxRrUfD_YogFii3F7E7b_4XoQ(this.activity, (BackupEnvelope) obj);
                return;
            // Every id other than 4, 6, 15 and 16 lands here, including id 5, which case 3 uses
            // only as the Work side of its job.
            default:
                WalletActivity.$r8$lambda$Aup8EyCwWNBF_CCXRFLaG2K_Poc(this.activity, (Boolean) obj);
                return;
        }
    }

    @Override // fyi.gh0st.wallet.WalletActivity.Work
    public final Object compute() throws IOException {
        // Loads the "payment" and "approval" examples and checks them together. An IOException
        // from loading propagates out of compute() to whoever runs the job.
        return PaymentProof.check(Payload.example(this.activity, "payment"), Payload.example(this.activity, "approval"), "");
    }

    @Override // fyi.gh0st.wallet.WalletActivity.Click
    public final void run() {
        switch (this.classId) {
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
                // Instance 5 does the background check through compute() and instance 6 shows the
                // proof it returns, so the second id must stay one of the proof cases above.
                walletActivity.job("Checking the example offline…", new OnlineWallet$$ExternalSyntheticLambda1(walletActivity, 5), new OnlineWallet$$ExternalSyntheticLambda1(walletActivity, 6));
                return;
            case 7:
                Payload.open(this.activity);
                return;
            case 8:
                Payload.open(this.activity);
                return;
            case 9:
                Payload.openVerification(this.activity);
                return;
            case 10:
                Payload.openVerification(this.activity);
                return;
            case 11:
                Payload.openSiteSafety(this.activity);
                return;
            case 12:
                this.activity.recovery();
                return;
            case 13:
                WalletActivity.$r8$lambda$vt2h6m_GYrKuqdTISowq0Pn5TkA(this.activity);
                return;
            case 14:
                WalletActivity.$r8$lambda$9Swp8OQLyiaSOw_h947_0GVGY_A(this.activity);
                return;
            case 18:
                WalletActivity.$r8$lambda$9AACTAtNYomFeGRaObbPENPzZp4(this.activity);
                return;
            case 19:
                WalletActivity.$r8$lambda$1TcqxRAYBO8canYKvCcK4z04fk8(this.activity);
                return;
            case 20:
                WalletActivity.$r8$lambda$Ce4Aj_qvrgQIghKeBrcb9xpAjYg(this.activity);
                return;
            case 21:
                WalletActivity.$r8$lambda$G48c0e7mKW97iOOZbHoqihcddOY(this.activity);
                return;
            case 22:
                WalletActivity.$r8$lambda$EpsDxtbDdlqSBjR0S75UB7JPHgw(this.activity);
                return;
            case 24:
                WalletActivity.$r8$lambda$NIR1Wf5acEAiwkzq8pOnSv_vXcU(this.activity);
                return;
            case 25:
                WalletActivity.$r8$lambda$WB2ddk7s7hEXe_fDOCr3NGm_1po(this.activity);
                return;
            case 26:
                this.activity.keys();
                return;
            case 27:
                WalletActivity.$r8$lambda$uO8NqHxKDxWuHdd0H29IlCYYVHg(this.activity);
                return;
            case 28:
                WalletActivity.$r8$lambda$_dX8lbYUBmXpteD61jNSs0H0xHA(this.activity);
                return;
            // Catches every id not listed above, for example 4, 5, 6, 15, 16, 17, 23 and anything
            // above 28.
            default:
                WalletActivity.$r8$lambda$EWELaITlZKQRAq8hUPEOJbfnRMM(this.activity);
                return;
        }
    }
}
