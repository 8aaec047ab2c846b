/*
 * Confirm handler of the amount dialog: it writes the typed amount and the flipped tick state into
 * the option JSON held by its TemperatureClickListener, rebinds that row in the option list and
 * closes the dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import app.core.SchoolApp;

import org.json.JSONException;

/**
 * 確認按鈕點擊監聽器，儲存輸入的金額並切換勾選狀態後關閉對話框。
 */
class ConfirmClickListener implements View.OnClickListener {
    /** 父物件 TemperatureClickListener。 */
    final TemperatureClickListener parent;
    /** 金額輸入框。 */
    final EditText input;
    /** 輸入對話框。 */
    final AlertDialog dialog;

    /**
     * 建構確認點擊監聽器。
     *
     * @param parent 父 TemperatureClickListener
     * @param input  金額輸入框
     * @param dialog 對話框
     */
    ConfirmClickListener(TemperatureClickListener parent, EditText input, AlertDialog dialog) {
        this.parent = parent;
        this.input = input;
        this.dialog = dialog;
    }

    /** 點擊時將輸入的金額寫入選項 JSON 並標記為已勾選；空白輸入視為 0。 */
    @Override
    public void onClick(View v) {
        if (SchoolApp.getInstance().isRapidClick()) {
            return;
        }
        String temperature = input.getText().toString();
        // Empty input is saved as 0, so a cleared field stores money 0.
        if (temperature.isEmpty()) {
            temperature = "0";
        }

        try {
            parent.object.put("money", Integer.parseInt(temperature));
            // parent.checked is false whenever this dialog is open, because
            // TemperatureClickListener opens it only for an unticked option, so the option becomes
            // ticked.
            parent.object.put("checked", !parent.checked);
            parent.adapter.notifyItemChanged(parent.position);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        dialog.dismiss();
    }
}
