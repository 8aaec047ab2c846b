package tw.com.gartavan.app.scss12.schapp.webapilibs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.core.SchoolApp;

import app.callback.UploadResultHandler;

import app.net.AppAccountApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started only to report a failed API call: the extras "url" and "para" are joined into one
 * message and sent to the exception log endpoint; the reply stops the service.
 */
public class ApiTimeoutService extends Service implements UploadResultHandler {

	@Override
	public IBinder onBind(Intent intent) {
		// Not bindable; clients must use startService.
		return null;
	}
	
	private void onProblem(String message){
		AppAccountApi api = new AppAccountApi(this);
		JSONObject params = new JSONObject();
		try {
			params.put("deviceid", SchoolApp.getInstance().getAppDeviceId());
			params.put("ostype", "0");
			params.put("typeno", SchoolApp.getInstance().getDeviceOs());
			params.put("osver", SchoolApp.getInstance().getVersion());
			params.put("optype", "ALLE");
			params.put("opid", "");
			params.put("schno", "");
			params.put("idno_md5", "");
			params.put("errorappid", getPackageName());
			params.put("errormodel", "");
			params.put("errorprogram", "ApiTimeoutService");
			params.put("errormessage", message);
			params.put("appversion", SchoolApp.getInstance().getRegion());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Sent even if a put above failed, so the log may carry only part of the fields.
		api.insertAppExceptionLog(SchoolApp.getInstance().getFixedTargetUrl(), params);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String errMessage = intent.getStringExtra("url");
		String errParam = intent.getStringExtra("para");
		onProblem(String.format("%s\n%s", errMessage, errParam));
		// One report a start: the service is not restarted (with no intent) after its process dies.
		return START_NOT_STICKY;
	}

	// The report's reply, either way, ends the service's work.
	@Override
	public void onSuccess(JSONArray response, String apiName, JSONObject params) {
		stopSelf();
	}

	@Override
	public void onFailure(JSONObject params, String message) {
		stopSelf();
	}
	
}
