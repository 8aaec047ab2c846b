/*
 * Handles a click on a money option in the option dialog. When the option is unticked, it builds
 * an amount dialog prefilled with the stored amount; the confirm button is a ConfirmClickListener
 * that reads this object's object, checked, adapter and position fields to store the amount and
 * tick the option. When the option is ticked, the click only unticks it. checked is the value
 * captured when OptionAdapter bound the row, and each rebind creates a new listener, so the next
 * click sees the updated state.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import app.util.DrawableBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * 金額選項點擊監聽器，未勾選時顯示數值輸入對話框，已勾選時直接取消勾選。
 */
class TemperatureClickListener implements View.OnClickListener {
    /** 外部適配器，提供 context 與 notifyItemChanged。 */
    final HMBookKindergartenListActivity.OptionAdapter adapter;
    /** 目前勾選狀態。 */
    final boolean checked;
    /** 目前設定的金額。 */
    final int temperature;
    /** 該選項的 JSON 物件。 */
    final JSONObject object;
    /** 該選項在列表中的位置。 */
    final int position;

    /**
     * 建構金額點擊監聽器。
     *
     * @param adapter     外部 OptionAdapter
     * @param checked     目前是否勾選
     * @param temperature 目前設定的金額
     * @param object      選項 JSON 物件
     * @param position    列表位置
     */
    TemperatureClickListener(HMBookKindergartenListActivity.OptionAdapter adapter, boolean checked, int temperature, JSONObject object, int position) {
        this.adapter = adapter;
        this.checked = checked;
        this.temperature = temperature;
        this.object = object;
        this.position = position;
    }

    /** 點擊時若未勾選則彈出數值輸入對話框，否則直接切換勾選狀態。 */
    @Override
    public void onClick(View v) {
        // The click only opens the dialog; the option stays unticked unless confirm is pressed.
        if (!checked) {
            View view = LayoutInflater.from(adapter.context).inflate(R.layout.dialog_temprature, null);
            AlertDialog alertDialog = new AlertDialog.Builder(adapter.context).create();
            alertDialog.setView(view);

            EditText tempEdit = (EditText) view.findViewById(R.id.tempEdit);
            AlleTextView confirmBtn = (AlleTextView) view.findViewById(R.id.confirmBtn);
            AlleTextView cancelBtn = (AlleTextView) view.findViewById(R.id.cancelBtn);

            DrawableBuilder.getInstance(adapter.context)
                    .solidColorHex("#ffffff")
                    .cornerRadiusPx(5)
                    .strokeHex(1, "#d9d9d9")
                    .padding(5, 5, 5, 5)
                    .applyTo(tempEdit);

            DrawableBuilder.getInstance(adapter.context)
                    .colorPairHex("#c6c6c6", "#aaaaaa")
                    .cornerRadiusPx(4)
                    .padding(8, 8, 4, 4)
                    .applyTo(cancelBtn);

            DrawableBuilder.getInstance(adapter.context)
                    .colorPairHex("#28cea8", "#0d8065")
                    .cornerRadiusPx(4)
                    .padding(8, 8, 8, 8)
                    .applyTo(confirmBtn);

            // Starts from the stored amount, which is 0 when the option has none, since optInt
            // returns 0 for a missing key.
            tempEdit.setText(String.valueOf(temperature));
            confirmBtn.setOnClickListener(new ConfirmClickListener(this, tempEdit, alertDialog));
            cancelBtn.setOnClickListener(new CancelClickListener(this, alertDialog));
            alertDialog.show();
        } else {
            try {
                // Unticking keeps the stored amount; only checked changes.
                object.put("checked", !checked);
                // Rebinding the row creates a fresh listener that carries the new checked state.
                adapter.notifyItemChanged(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
