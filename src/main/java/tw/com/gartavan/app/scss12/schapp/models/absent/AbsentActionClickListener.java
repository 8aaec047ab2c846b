/*
 * Handles a tap on a leave record's action by asking, in a confirmation dialog, whether to cancel
 * the leave request. Confirming hands this listener to AbsentConfirmClickListener, which reads the
 * adapter's activity and the JSON item stored here; cancel only closes the dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.app.AlertDialog;
import android.view.View;

import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schteaapp.R;

class AbsentActionClickListener implements View.OnClickListener {
    final AbsentStdMainActivity.StdAdapter adapter;
    final JSONObject item;

    AbsentActionClickListener(AbsentStdMainActivity.StdAdapter adapter, JSONObject obj) {
        this.adapter = adapter;
        this.item = obj;
    }

    @Override
    public void onClick(View v) {
        new AlertDialog.Builder(adapter.activity)
                .setTitle(R.string.notice)
                .setMessage("確定要註銷假單?")
                .setPositiveButton(R.string.confirm, new AbsentConfirmClickListener(this))
                .setNeutralButton(R.string.cancel, null)
                .show();
    }
}
