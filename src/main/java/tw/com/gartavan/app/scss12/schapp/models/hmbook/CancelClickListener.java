/*
 * Click handler for the cancel button of the amount dialog: it only closes the dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.app.AlertDialog;
import android.view.View;

/**
 * 取消按鈕點擊監聽器，不變更選項，直接關閉金額輸入對話框。
 */
class CancelClickListener implements View.OnClickListener {
    /** 父物件 TemperatureClickListener。 */
    final TemperatureClickListener parent;
    /** 輸入對話框。 */
    final AlertDialog dialog;

    CancelClickListener(TemperatureClickListener parent, AlertDialog dialog) {
        this.parent = parent;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // parent is never called, so the option chosen before the dialog opened stays as it was.
        dialog.dismiss();
    }
}
