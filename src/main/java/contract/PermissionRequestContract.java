/*
 * Built on the system's multiple-permission request with a one-element array. createIntent wraps
 * the permission, getSynchronousResult skips the dialog when it is already granted, and
 * parseResult reads the single grant result back.
 */
package contract;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

/**
 * Asks the user for one runtime permission and answers whether it is granted. A permission that
 * is already granted is answered at once, without showing the system dialog.
 */
public class PermissionRequestContract extends ActivityResultContract<String, Boolean> {

    @Override
    public Intent createIntent(Context context, String permission) {
        return new Intent(ActivityResultContracts.RequestMultiplePermissions.ACTION_REQUEST_PERMISSIONS)
                .putExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS, new String[]{permission});
    }

    @Override
    public Boolean parseResult(int resultCode, Intent intent) {
        // A cancelled request or missing data counts as denied.
        if (intent == null || resultCode != android.app.Activity.RESULT_OK) return false;
        int[] grantResults = intent.getIntArrayExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS);
        if (grantResults == null || grantResults.length == 0) return false;
        // Only index 0 is read, since exactly one permission was asked for.
        return grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public SynchronousResult<Boolean> getSynchronousResult(Context context, String permission) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            return new SynchronousResult<>(true);
        }
        // Null means there is no ready answer, so the launcher starts the Intent.
        return null;
    }
}
