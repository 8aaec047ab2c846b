/*
 * The input Intent goes out unchanged, and the returned code and data come back in one
 * ActivityResult, as the library's own StartActivityForResult contract does, so callers register
 * it with registerForActivityResult.
 */
package contract;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.contract.ActivityResultContract;

/**
 * Starts the given Intent and hands back what the started screen returned: its result code and
 * its result Intent.
 */
public class ActivityResultStarter extends ActivityResultContract<Intent, ActivityResult> {

    @Override
    public Intent createIntent(Context context, Intent input) {
        return input;
    }

    @Override
    public ActivityResult parseResult(int resultCode, Intent intent) {
        return new ActivityResult(resultCode, intent);
    }
}
