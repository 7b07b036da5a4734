package fyi.gh0st.wallet;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

public final class SwapPicker$$ExternalSyntheticLambda3 implements AdapterView.OnItemClickListener {
    public final SwapPicker f$0;
    public final List f$1;
    public final EditText f$2;
    public final AlertDialog f$3;

    public SwapPicker$$ExternalSyntheticLambda3(SwapPicker swapPicker, ArrayList list, EditText editText, AlertDialog alertDialog) {
        this.f$0 = swapPicker;
        this.f$1 = list;
        this.f$2 = editText;
        this.f$3 = alertDialog;
    }

    /**
     * The position indexes matches because the filter fills both together; the single extra row
     * stands for the trimmed search text, which select() then treats as a contract.
     */
    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        SwapPicker swapPicker = this.f$0;
        List list = this.f$1;
        EditText editText = this.f$2;
        AlertDialog alertDialog = this.f$3;
        // Rows past the matches stand for the typed address itself.
        String address = position < list.size() ? ((SwapTokens.Asset) list.get(position)).address : editText.getText().toString().trim();
        alertDialog.dismiss();
        swapPicker.select(address);
    }
}
