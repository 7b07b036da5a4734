/*
 * Carries the debounced token-name lookup in two steps. Id 0 runs from the field's delayed post on
 * the UI thread. If the picker's revision is unchanged and the field is still attached, it submits
 * an id 1 copy to the reads executor. Id 1 asks the chain for the token's name and symbol, builds
 * a label and status, and posts both back through SwapPicker$$ExternalSyntheticLambda6 with the
 * same revision.
 */
package fyi.gh0st.wallet;

public final class SwapPicker$$ExternalSyntheticLambda4 implements Runnable {
    public final int $r8$classId;
    public final SwapPicker f$0;
    public final int f$1;
    public final String f$2;

    /**
     * The argument order picks the step: (picker, revision, address) makes the debounce step, and
     * (picker, address, revision) makes the lookup step.
     */
    public SwapPicker$$ExternalSyntheticLambda4(SwapPicker swapPicker, int revision, String address) {
        this.$r8$classId = 0;
        this.f$0 = swapPicker;
        this.f$1 = revision;
        this.f$2 = address;
    }

    public SwapPicker$$ExternalSyntheticLambda4(SwapPicker swapPicker, String address, int revision) {
        this.$r8$classId = 1;
        this.f$0 = swapPicker;
        this.f$2 = address;
        this.f$1 = revision;
    }

    @Override
    public final void run() {
        switch ($r8$classId) {
            case 0: {
                // Debounce expired: start the lookup off the UI thread if still current.
                SwapPicker swapPicker = this.f$0;
                int rev = this.f$1;
                // Every refresh increments revision, so a timer left from an older address does
                // nothing when it fires.
                if (rev == swapPicker.revision && swapPicker.field.isAttachedToWindow()) {
                    SwapPicker$$ExternalSyntheticLambda4 lookup = new SwapPicker$$ExternalSyntheticLambda4(swapPicker, this.f$2, rev);
                    // Kept on the picker so the next refresh can cancel it.
                    swapPicker.read = swapPicker.reads.submit(lookup);
                }
                return;
            }
            default: {
                String address = this.f$2;
                SwapPicker swapPicker = this.f$0;
                String name = "";
                String status = "Token lookup unavailable. Check the address and connection.";
                try {
                    String[] identity = swapPicker.chain.tokenIdentity(address);
                    name = identity[0];
                    // Joins name and symbol. For example, "Wrapped Ether" and "WETH" give "Wrapped
                    // Ether · WETH", an empty name gives just the symbol, and a symbol equal to
                    // the name is not repeated.
                    if (!identity[1].isEmpty() && !identity[1].equals(name)) {
                        name = name.isEmpty() ? identity[1] : name + " \u00b7 " + identity[1];
                    }
                    status = name.isEmpty() ? "Contract returned no readable token name or symbol."
                            : "Contract-reported name \u00b7 unverified address";
                } catch (Exception e) {
                    // keep the unavailable status
                }
                String shown = name.isEmpty() ? "Custom token" : name;
                // The revision travels with the result so the UI step can drop it if a newer
                // refresh happened meanwhile.
                swapPicker.activity.runOnUiThread(new SwapPicker$$ExternalSyntheticLambda6(swapPicker, this.f$1, shown, status, 0));
                return;
            }
        }
    }
}
