/*
 * Shows one app message in detail. During onCreate, initialize reads the message id from the
 * launching Intent and, when a login token exists, posts a getappmessage request; the reply comes
 * back through onSuccess and is drawn by showMessage. Without a token the extras are passed on to
 * MainActivity instead. showMessage fills in sender, title, time and body, reads an optional
 * rawdata JSON string for attachment, link, highlight and action button, and lowers the stored
 * badge count for an unread message. onFail shows the server text in a dialog whose confirm button
 * closes the screen, as do the back key and the secondary top-bar action.
 */
package tw.com.gartavan.app.scss12.schapp.models.qualatro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import data.ConfigCache;
import data.PreferenceHelper;
import app.session.SessionManager;

import java.util.List;

import app.core.ApiCallback4;
import app.core.FragmentFactory;
import app.core.Logger;
import app.core.SchoolApp;

import model.AccountInfo;
import model.ProgramItem;
import model.UserInfo;

import base.BaseActivity;

import app.util.DateUtil;
import app.util.DeepLinkHandler;
import app.util.DrawableBuilder;
import app.util.DisplayUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.MainActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

import app.callback.ApiCallback;

import app.net.AuthApi;

import app.qualatro.QualaTroUtil;

/**
 * Request replies arrive in onSuccess and onFail, which branch on the API name: getappmessage or
 * web_postLoginAuth.
 */
public class QualaTroDetailActivity extends BaseActivity implements ApiCallback, ApiCallback4 {

	private RelativeLayout rootLayout;
	private SchoolApp session;
	private UserInfo account;
	private AlleTextView nameText, timeText, titleText, fileText, linkText,
			contentText, actionText;
	private ImageView msgIcon, attachIcon, linkIcon, fileIcon;
	private LinearLayout fileLayout, linkLayout, actionLayout;
	/**
	 * Keeps only the simple class name for log output, e.g. "a.b.QualaTroDetailActivity" becomes
	 * "QualaTroDetailActivity".
	 */
	private final String logTag = getClass().getName().substring(
			getClass().getName().lastIndexOf(".") + 1);
	/**
	 * Margin dimensions converted by DisplayUtils.pxToDp and used as padding in setupStyles.
	 */
	float marginHalf, margin;
	private JSONObject message;
	/**
	 * Message id sent as "id" in fetchMessage; 0 when the extra is missing or empty.
	 */
	private int messageId;
	/**
	 * Two date prefixes compared with the send time in showMessage to choose between two display
	 * formats; encodedPrefix is randomPrefix shifted by DateUtil.addDays with -1.
	 */
	String randomPrefix = DateUtil.getToday(8),
			encodedPrefix = DateUtil.addDays(randomPrefix, -1);
	/**
	 * True when the screen was opened from a notification; cleared once it has been used, so the
	 * automatic action in showMessage runs at most once.
	 */
	boolean fromNotification;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.models_qualatro_detail);
		SchoolApp.getInstance().addActivity(this);
		this.initialize();
	}

	private void readIntentExtras() {
		Bundle extras = this.getIntent().getExtras();
		fromNotification = extras.getBoolean("notification", false);
		String ID = extras.getString("messageid", "");
		// A missing or empty id becomes "0", so parseInt yields 0; a non-numeric value makes
		// parseInt throw NumberFormatException.
		ID = ID == null || ID.equals("") ? "0" : ID;
		messageId = Integer.parseInt(ID);
		// without a login token the extras are handed on to the main screen
		if (SchoolApp.getInstance().getAccessToken().isEmpty()) {
			final Intent openHome = new Intent(QualaTroDetailActivity.this,
					MainActivity.class);
			openHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			openHome.putExtras(extras);
			startActivity(openHome);
		} else {
			fetchMessage();
		}
	}

	/**
	 * Order matters: session and account must be set before readIntentExtras can call
	 * fetchMessage, which reads both, and views must be bound before setupStyles and showMessage
	 * touch them.
	 */
	private void initialize() {
		session = SchoolApp.getInstance();
		account = SessionManager.getInstance(this).getCurrentUser();
		marginHalf = DisplayUtils.pxToDp(getResources().getDimension(R.dimen.margin_half), this);
		margin = DisplayUtils.pxToDp(getResources().getDimension(R.dimen.margin), this);
		bindViews();
		setupStyles();
		readIntentExtras();
		showTitleFragment();
	}

	/**
	 * Gives the body text a grey rounded background and gives the file and link rows a translucent
	 * white rounded box with grey strokes.
	 */
	private void setupStyles() {
		DrawableBuilder.getInstance(this).solidColorHex("#EEEEEE").cornerRadius(5)
				.padding(marginHalf, marginHalf, marginHalf, marginHalf)
				.applyTo(contentText);
		DrawableBuilder.getInstance(this).solidColorHex("#b3ffffff").cornerRadius(20).strokeHex(1, "#BDBDBD")
				.secondaryStrokeHex(1, "#BDBDBD")
				.padding(margin, margin, margin, margin).applyToViews(new View[]{fileLayout, linkLayout});
	}

	/**
	 * Only the first row of the result is shown; an empty result shows an error dialog instead.
	 */
	private void showMessage(JSONArray result) throws JSONException {
		if (result.length() > 0) {
			rootLayout.setVisibility(View.VISIBLE);
			final JSONObject data = result.getJSONObject(0);
			message = data;
			String fileName, TeacherId, link, linkName, module;
			final String file, action;
			Logger.debug(logTag, "data = " + data);
			TeacherId = data.has("vle_owen") ? data.getString("vle_owen") : "";
			final String title = data.has("sms_title") ? data
					.getString("sms_title") : "";
			final String sendTime = data.has("sms_schsnd") ? data
					.getString("sms_schsnd") : "";
			// If sendTime starts with either date prefix it is formatted with style "41",
			// otherwise with "31".
			final String messageTime = sendTime
					.startsWith(randomPrefix)|| sendTime.startsWith(encodedPrefix) ? DateUtil
					.formatDate(sendTime, false, "41") : DateUtil.formatDate(
					sendTime, false, "31");
			String Num = "";
			String Message = data.has("sms_cont") ? data.getString("sms_cont")
					: "", rawData = data.has("rawdata") ? data
					.getString("rawdata") : "";
			// rawdata holds a nested JSON string; when it is absent or empty, only the name,
			// title, time and body are filled and the attachment and link icons are hidden.
			if (!rawData.equals("")) {
				JSONObject raw = new JSONObject(rawData);
				// Missing keys fall back to fixed labels for the file and link names and to "" for
				// their URLs.
				fileName = raw.has("filename") ? raw.getString("filename")
						: "附件";
				file = raw.has("file") ? raw.getString("file") : "";
				linkName = raw.has("linkname") ? raw.getString("linkname")
						: "連結";
				link = raw.has("link") ? raw.getString("link") : "";
				if (!file.equals("")) {
					Logger.debug(logTag, "file = " + file);
					// The icon follows the text after the last dot: "report.final.pdf" splits into
					// three parts and the last, "pdf", picks icon_pdf; a name with no dot, such as
					// "readme", falls to icon_file.
					final String names[] = file.split("\\.");
					switch (names[names.length - 1]) {
					case "doc":
						fileIcon.setImageResource(R.drawable.icon_doc);
						break;
					case "jpg":
						fileIcon.setImageResource(R.drawable.icon_jpg);
						break;
					case "mp3":
						fileIcon.setImageResource(R.drawable.icon_mp3);
						break;
					case "mp4":
						fileIcon.setImageResource(R.drawable.icon_mp4);
						break;
					case "pdf":
						fileIcon.setImageResource(R.drawable.icon_pdf);
						break;
					case "png":
						fileIcon.setImageResource(R.drawable.icon_png);
						break;
					case "ppt":
						fileIcon.setImageResource(R.drawable.icon_ppt);
						break;
					case "txt":
						fileIcon.setImageResource(R.drawable.icon_txt);
						break;
					case "xls":
						fileIcon.setImageResource(R.drawable.icon_xls);
						break;
					case "xml":
						fileIcon.setImageResource(R.drawable.icon_xml);
						break;
					case "zip":
						fileIcon.setImageResource(R.drawable.icon_zip);
						break;
					default:
						fileIcon.setImageResource(R.drawable.icon_file);
						break;
					}
				}
				// For sys_admin the sender name is the first ProgramItem matching the raw module,
				// or the fixed system label when none matches.
				if (TeacherId.equals("sys_admin")) {
					module = raw.has("module") ? raw.getString("module") : "";
					List<ProgramItem> programItems = PreferenceHelper
							.getInstance(this).findByModule(module);
					if (programItems.size() > 0) {
						ProgramItem programItem = programItems.get(0);
						nameText.setText(programItem.getName());
					} else {
						nameText.setText("系統訊息");
					}
				} else {
					// Any other sender id is looked up in ConfigCache; when it is not found the
					// name stays empty.
					AccountInfo classInfo = ConfigCache
							.getInstance(this).getById(TeacherId);
					if (classInfo != null)
						Num = classInfo.getName();
					nameText.setText(Num);
				}
				// Only the presence of the key is tested, so a "file" key with an empty value
				// still shows the row but keeps the layout's default icon.
				if (raw.has("file")) {
					attachIcon.setVisibility(View.VISIBLE);
					fileLayout.setVisibility(View.VISIBLE);
					fileText.setText(fileName);
					fileText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String fileUrl = file;
							if (!fileUrl.startsWith("http"))
								fileUrl = "http://" + fileUrl;
							Intent i = new Intent(Intent.ACTION_VIEW,
									Uri.parse(fileUrl));
							startActivity(i);
						}
					});
				} else {
					attachIcon.setVisibility(View.INVISIBLE);
					fileLayout.setVisibility(View.GONE);
				}
				if (raw.has("link")) {
					linkIcon.setVisibility(View.VISIBLE);
					linkLayout.setVisibility(View.VISIBLE);
					linkText.setText(linkName);
					linkText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String linkUrl = link;
							if (!linkUrl.startsWith("http"))
								linkUrl = "http://" + link;
							Intent i = new Intent(Intent.ACTION_VIEW,
									Uri.parse(linkUrl));
							startActivity(i);
						}
					});
				} else {
					linkIcon.setVisibility(View.INVISIBLE);
					linkLayout.setVisibility(View.GONE);
				}
				// A par_attention value of "1" tints the whole page pink; any other value or a
				// missing key gives white.
				if (raw.has("par_attention")
						&& raw.optString("par_attention").equals("1")) {
					rootLayout.setBackgroundColor(Color.parseColor("#FFD2D2"));
				} else
					rootLayout.setBackgroundColor(Color.WHITE);
				// optString returns "" for a missing key, so no action key hides the action row.
				action = raw.optString("action");
				if (!action.isEmpty()) {
					actionLayout.setVisibility(View.VISIBLE);
					String actionName = raw.has("actionname") ? raw
							.getString("actionname") : "前往";
					if (raw.has("module"))
						module = raw.getString("module");
					actionText.setText(actionName);
					actionText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							if (QualaTroUtil.handleQualaTroIntent(
									QualaTroDetailActivity.this, intent, raw)) {
								startActivity(intent);
							}
						}
					});
					// A notification launch runs the action once by itself, as if the user had
					// pressed the button.
					if (fromNotification) {
						fromNotification = false;
						actionText.performClick();
					}
				} else {
					actionLayout.setVisibility(View.GONE);
					// With no action button, a notification for the web-login authorization module
					// is still handed to QualaTroUtil once, but its prepared Intent is never started
					// here.
					if ("app_authorize_weblogin"
							.equals(raw.has("module") ? raw.getString("module")
									: "") && fromNotification) {
						fromNotification = false;
						QualaTroUtil.handleQualaTroIntent(
								QualaTroDetailActivity.this, new Intent(), raw);
					}
				}
			} else {
				linkIcon.setVisibility(View.INVISIBLE);
				attachIcon.setVisibility(View.INVISIBLE);
				if (TeacherId.equals("sys_admin")) {
					nameText.setText("系統訊息");
				} else {
					AccountInfo classInfo = ConfigCache
							.getInstance(this).getById(TeacherId);
					if (classInfo != null) {
						Num = classInfo.getName();
					}
					nameText.setText(Num);
				}
			}
			titleText.setText(title);
			timeText.setText(messageTime);
			contentText.setText(Message);
			// A message with no read_time is treated as unread and shown with the new-message
			// icon.
			if (data.has("read_time")) {
				msgIcon.setImageResource(R.drawable.icon_read_msg);
			} else {
				msgIcon.setImageResource(R.drawable.icon_new_msg);
				// an unread message was opened, so the stored badge count drops by one
				SharedPreferences preferences = PreferenceManager
						.getDefaultSharedPreferences(this);
				int Number = preferences.getInt("badgenumber", 0);
				// The count drops by one and never goes below zero: 3 becomes 2, while 0 or a
				// negative value becomes 0.
				Number = Number < 1 ? 0 : --Number;
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("badgenumber", Number);
				editor.apply();
			}
		} else {
			// The dialog's confirm button closes this screen, since there is nothing to show.
			try {
				new AlertDialog.Builder(this)
						.setTitle(R.string.error)
						.setMessage("無法取得通知資料")
						.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										onTopBarBack();
									}
								}).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void bindViews() {
		rootLayout = (RelativeLayout) findViewById(R.id.layoutR);
		nameText = (AlleTextView) findViewById(R.id.nameText);
		timeText = (AlleTextView) findViewById(R.id.timeText);
		titleText = (AlleTextView) findViewById(R.id.titleText);
		fileText = (AlleTextView) findViewById(R.id.fileText);
		linkText = (AlleTextView) findViewById(R.id.linkText);
		contentText = (AlleTextView) findViewById(R.id.contentText);
		actionText = (AlleTextView) findViewById(R.id.actionText);
		msgIcon = (ImageView) findViewById(R.id.msgIcon);
		attachIcon = (ImageView) findViewById(R.id.attachIcon);
		linkIcon = (ImageView) findViewById(R.id.linkIcon);
		fileIcon = (ImageView) findViewById(R.id.fileIcon);
		fileLayout = (LinearLayout) findViewById(R.id.fileLayout);
		linkLayout = (LinearLayout) findViewById(R.id.linkLayout);
		actionLayout = (LinearLayout) findViewById(R.id.actionLayout);
	}

	/**
	 * Both branches build a new title fragment with the same arguments; add is used when the
	 * container is empty and replace when a fragment is already there, for example after the
	 * activity is recreated.
	 */
	private void showTitleFragment() {
		FragmentManager fm = this.getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		Fragment titleFragment = fm
				.findFragmentById(R.id.modeltopLayout);
		String titleString = getString(R.string.qualatro_title);
		if (titleFragment == null) {
			titleFragment = FragmentFactory
					.newInstance(titleString, 4);
			transaction.add(R.id.modeltopLayout,
					titleFragment);
			transaction.commit();
		} else {
			titleFragment = FragmentFactory
					.newInstance(titleString, 4);
			transaction.replace(R.id.modeltopLayout,
					titleFragment);
			transaction.commit();
		}
	}

	@Override
	public void onTopBarBack() {
		finish();
	}

	@Override
	public void onTopBarAction() {

	}

	@Override
	public void onFail(String ApiName, String returnCode, JSONObject para) {
		Logger.debug(logTag, "ApiName = " + ApiName + " returnCode = " + returnCode
				+ " para = " + para);
		try {
			String message = para.has("message") ? para.getString("message")
					: getString(R.string.unkoown_error);
			// Keeps the text after the first colon, e.g. "E01:Token expired" becomes "Token
			// expired"; with no colon indexOf gives -1, so the whole text is kept.
			message = message.substring(message.indexOf(":") + 1);
			new AlertDialog.Builder(this).setTitle(R.string.error)
					.setMessage(message)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onTopBarBack();
						}
					}).show();
			// The web-login failure toast is shown in addition to the dialog above.
			switch (ApiName) {
			case "web_postLoginAuth":
				Toast.makeText(this, "授權失敗", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onTopBarSecondaryAction() {
		onTopBarBack();
	}

	@Override
	public void onSuccess(String ApiName, String returnCode, JSONObject para,
			JSONArray result) throws JSONException {
		Logger.debug(logTag, "ApiName = " + ApiName + " returnCode = " + returnCode
				+ " para = " + result + " extra = " + para);
		switch (ApiName) {
		case "getappmessage":
			showMessage(result);
			break;
		case "web_postLoginAuth":
			// An empty result shows no toast; value "1" reports success, using
			// DeepLinkHandler.accepted to choose between the accept and reject wording, and any
			// other value reports failure.
			if (result.length() > 0) {
				if ("1".equals(result.getJSONObject(0).optString("value"))) {
					if (DeepLinkHandler.accepted)
						Toast.makeText(this, "授權成功", Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(this, "拒絕授權成功", Toast.LENGTH_SHORT).show();
				} else
					Toast.makeText(this, "授權失敗", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the request body from the app id, message id and the user's role; the reply is
	 * handled under the name getappmessage in onSuccess or onFail.
	 */
	protected void fetchMessage() {
		JSONObject para = new JSONObject();
		try {
			para.put("appid", session.getAppId());
			para.put("id", messageId);
			para.put("revrole", account.getRole());
			// Parent accounts also send the student id.
			if (account.getRole().equals("par"))
				para.put("revstdid", account.getStudentId());
			new AuthApi(this).postRequestWithParam("getappmessage",
					session.getServerUrl(),
					"web-msg_hub/service/oauth_data/appmessage/select", para, session.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of the back key closes the screen; held-key repeats and other keys
		// go to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			onTopBarBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
