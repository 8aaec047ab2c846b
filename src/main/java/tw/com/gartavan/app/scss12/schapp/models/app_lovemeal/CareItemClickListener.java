/*
 * Click handler for one row's care button. It opens a confirmation dialog on the adapter's
 * activity. Only the positive button goes on to CareConfirmListener, which submits the stored
 * uuid; the neutral button has no listener and only closes the dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_lovemeal;

import android.app.AlertDialog;
import android.view.View;

import tw.com.gartavan.app.scss12.schteaapp.R;

class CareItemClickListener implements View.OnClickListener {
    final LovemealCareList.CareAdapter adapter;
    final String careUuid;

    CareItemClickListener(LovemealCareList.CareAdapter adapter, String careUuid) {
        this.adapter = adapter;
        this.careUuid = careUuid;
    }

    @Override
    public void onClick(View v) {
        new AlertDialog.Builder(adapter.activity)
                .setTitle(R.string.notice)
                .setMessage("是否將該位學生設為已關心？")
                .setPositiveButton("確認", new CareConfirmListener(this))
                .setNeutralButton("取消", null)
                .show();
    }
}
