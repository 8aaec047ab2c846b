/*
 * Positive-button handler for the care confirmation dialog, which passes the uuid stored on its
 * originating item listener, along with that listener's activity, to LovemealCareList.submitCare.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_lovemeal;

import android.content.DialogInterface;

class CareConfirmListener implements DialogInterface.OnClickListener {
    final CareItemClickListener clickListener;

    CareConfirmListener(CareItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        LovemealCareList.submitCare(clickListener.adapter.activity, clickListener.careUuid);
    }
}
