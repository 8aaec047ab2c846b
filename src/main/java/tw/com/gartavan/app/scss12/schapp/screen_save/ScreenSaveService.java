/*
 * Does no work of its own. Each start returns START_NOT_STICKY, so the system does not restart it
 * after killing it, and binding is refused by returning null.
 */
package tw.com.gartavan.app.scss12.schapp.screen_save;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs while the screen saver is switched on; the homepage starts it on resume and stops it when
 * the screen saver is off or the homepage closes.
 */
public class ScreenSaveService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
