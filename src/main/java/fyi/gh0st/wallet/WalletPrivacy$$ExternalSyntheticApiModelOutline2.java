/*
 * Marks a view's accessibility data as sensitive via setAccessibilityDataSensitive, available from
 * API 34.
 */
package fyi.gh0st.wallet;

import android.view.View;

public abstract /* synthetic */ class WalletPrivacy$$ExternalSyntheticApiModelOutline2 {
    public static /* synthetic */ void markAccessibilityDataSensitive(View view) {
        view.setAccessibilityDataSensitive(View.ACCESSIBILITY_DATA_SENSITIVE_YES);
    }
}
