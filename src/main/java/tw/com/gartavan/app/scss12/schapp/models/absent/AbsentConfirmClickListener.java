/*
 * Runs the cancel once the user confirms: taps that SchoolApp flags as rapid are dropped,
 * otherwise the stored record's "id" (0 when missing, through optInt) goes to the activity's
 * cancelLeaveRequest.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.content.DialogInterface;

import app.core.SchoolApp;

class AbsentConfirmClickListener implements DialogInterface.OnClickListener {
    final AbsentActionClickListener listener;

    AbsentConfirmClickListener(AbsentActionClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (SchoolApp.getInstance().isRapidClick()) {
            return;
        }
        listener.adapter.activity.cancelLeaveRequest(listener.item.optInt("id"));
    }
}
