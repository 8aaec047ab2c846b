/*
 * Shows a grid of the app's extra programs, keeping only those whose stored permission exists and
 * is not "0". A tap runs a per-program flow: request a link by keyword, show a redirect dialog
 * with a tutorial option, or confirm and request a single sign-on URL. Server replies arrive in
 * onSuccess or onFailure, which open the returned address. The loading flag blocks further taps: a
 * tap sets it, and cancel, tutorial, success and failure clear it.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.apps;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import base.BaseActivity;

import app.callback.UploadResultHandler;
import app.core.ApiCallback4;
import app.core.FragmentFactory;
import app.core.Logger;
import app.core.SchoolApp;
import app.net.CommonApi;
import app.net.ProgramApi;
import app.util.DisplayUtils;
import app.util.DrawableBuilder;
import app.util.ModuleLogger;

import data.PreferenceHelper;
import app.session.SessionManager;

import java.util.ArrayList;

import model.ProgramItem;
import model.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImagePreviewDialog;
import tw.com.gartavan.app.scss12.schteaapp.R;

public class SubModuleActivity extends BaseActivity implements UploadResultHandler, ApiCallback4 {

    private GridView gridView;
    private ProgressDialog loadingDialog;

    private PreferenceHelper moduleManager;
    /**
     * Static, so it is shared by all instances; initView replaces it on each creation.
     */
    private static ArrayList<JSONObject> subModuleList = new ArrayList<JSONObject>();
    private boolean loading;
    private SchoolApp session;
    /**
     * Simple class name, taken after the last '.'; for example, "a.b.SubModuleActivity" becomes
     * "SubModuleActivity".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private UserInfo user;

    /**
     * Grid positions index straight into this array, because the adapter and the click listener
     * both use it.
     */
    private JSONArray enabledModules;

    private static int getLauncherIcon(Context context, int iconResId) {
        return resolveIconResource(context, iconResId);
    }

    // Uses the "_module_v1" variant of the icon when such a drawable exists.
    private static int resolveIconResource(Context context, int iconResId) {
        String resName = context.getResources().getResourceEntryName(iconResId).concat("_module_v1");
        int launcherResId = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());

        // getIdentifier returns 0 when no such drawable exists, so the original icon is kept.
        if (launcherResId == 0)
            return iconResId;
        return launcherResId;
    }

    private void initView() {
        session = SchoolApp.getInstance();
        loadingDialog = new ProgressDialog(this);
        user = SessionManager.getInstance(this).getUser();
        moduleManager = PreferenceHelper.getInstance(this);

        bindGridView();
        setItemClickListener();

        setupTopFragment();

        // A template item holding a fixed label is measured, and that width becomes the column
        // width for every cell.
        LayoutInflater inflater = LayoutInflater.from(this);
        View templateView = inflater.inflate(R.layout.laucher_item, null, false);
        AlleTextView gridItemSubject = (AlleTextView) templateView.findViewById(R.id.name);
        gridItemSubject.setText("新公告管理");

        int w = DisplayUtils.measureWidth(this, templateView);

        // buildExtraPrograms must run before getExtraPrograms so the list is current.
        session.buildExtraPrograms();
        subModuleList = session.getExtraPrograms();

        Logger.log(tag, "subModuleList = " + subModuleList);
        enabledModules = new JSONArray();
        for (int i = 0; i < subModuleList.size(); i++) {
            JSONObject moduleJo = subModuleList.get(i);
            ProgramItem item = moduleManager.getProgram(moduleJo.optString("prog_name_en"));
            // Programs with no stored entry, or with permission "0", are left out of the grid.
            if (item != null && !item.getPermission().equals("0"))
                enabledModules.put(moduleJo);
        }

        SubModuleAdapter adapter = new SubModuleAdapter(this, enabledModules);

        gridView.setColumnWidth(w);
        gridView.setAdapter(adapter);

    }

    private void bindGridView() {
        gridView = (GridView) findViewById(R.id.gridView);
    }

    public void onItemSelected(JSONObject jsonObject) {
        try {
            String progEn = jsonObject.optString("prog_name_en");
            String progName = jsonObject.optString("prog_name");
            ModuleLogger.getInstance().logModule(progEn, progName);

            // Names not listed here do nothing, and loading stays set.
            switch (progEn) {
                case "knowledge_video":
                    requestKeyword("knowledge");
                    break;
                case "ntpc_art":
                    requestKeyword("art");
                    break;
                case "ntpc_junyi":
                    showRedirectDialog("即將前往均一教育平台", R.drawable.ntpc_junyi, "junyi");
                    break;
                case "ntpc_learn":
                    showRedirectDialog("即將前往學習吧", R.drawable.ntpc_learn, "learn");
                    break;
                case "ntpc_pagamo":
                    showRedirectDialog("即將前往pagamo", R.drawable.ntpc_pagamo, "pagamo");
                    break;
                case "ntpc_adl":
                    requestKeyword("adl");
                    break;
                case "ntpc_google":
                    showRedirectDialog("即將前往Google", R.drawable.ntpc_google, "google");
                    break;
                case "ntpc_uniigym_login":
                    SpannableString yesSpan = new SpannableString("同意前往");
                    // The span covers all four characters of the label.
                    yesSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#0000FF")), 0, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.notice))
                            .setMessage("您是否同意離開雲端學習APP，並授權Uniigym使用您的雲端學習之帳號登入Uniigym健身APP?\n\n*若您尚未下載Uniigym健身APP，請於下載完成後再回此處點擊Uniigym圖示前往。")
                            .setCancelable(false)
                            .setPositiveButton(yesSpan, (dialog, which) -> onUniigymConfirm(dialog, which))
                            .setNeutralButton("不同意-取消前往", (dialog, which) -> onUniigymCancel(dialog, which))
                            .show();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the sign-on request under the method name; the onSuccess branch with the same name
     * opens the returned url.
     */
    private void onUniigymConfirm(DialogInterface dialog, int which) {
        requestLogin("ntpc_uniigym_login");
    }

    private void onUniigymCancel(DialogInterface dialog, int which) {
        loading = false;
    }

    /**
     * loading stays true until the link request answers.
     */
    private void onDirectGo(String path, DialogInterface dialog, int which) {
        requestKeyword(path);
    }

    /**
     * Shows the tutorial image and frees the grid for new taps.
     */
    private void onWatchVideo(int drawableRes, DialogInterface dialog, int which) {
        new ImagePreviewDialog(this, drawableRes).show();
        loading = false;
    }

    private void onCancelRedirect(DialogInterface dialog, int which) {
        loading = false;
    }

    private void setItemClickListener() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Rapid repeat taps and taps during a pending request are dropped before
                    // loading is set.
                    if (getSession(SubModuleActivity.this).isRapidClick())
                        return;
                    if (isLoading(SubModuleActivity.this))
                        return;

                    setLoading(SubModuleActivity.this, true);
                    JSONObject item = getEnabledModules(SubModuleActivity.this).getJSONObject(position);
                    onItemSelected(item);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void setupTopFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // The first creation adds the fragment with a commit that tolerates state loss. When one
        // already exists, it is replaced and committed synchronously.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, FragmentFactory.createFragment("學習資源", 4));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, FragmentFactory.createFragment("學習資源", 4));
            ft.commitNow();
        }
    }

    private void showRedirectDialog(String desc, int drawableRes, String path) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.notice))
                .setMessage(desc)
                .setCancelable(false)
                .setPositiveButton("直接前往", (dialog, which) -> onDirectGo(path, dialog, which))
                .setNegativeButton("觀看教學", (dialog, which) -> onWatchVideo(drawableRes, dialog, which))
                .setNeutralButton("取消", (dialog, which) -> onCancelRedirect(dialog, which))
                .show();
    }

    @Override
    public void onTopBarBack() {
        // Both the back and secondary top-bar actions close the screen.
        finish();
    }

    @Override
    public void onTopBarAction() {

    }

    @Override
    public void onTopBarSecondaryAction() {
        onTopBarBack();
    }

    /**
     * Dismisses the progress dialog and shows the text after the first ':' in the message; the
     * whole string is shown when there is no ':'. loading is cleared so the user can tap again.
     */
    @Override
    public void onFailure(JSONObject requestJson, String ApiName_real) {

        try {
            loadingDialog.dismiss();
            loading = false;

            // Falls back to the unknown-error string when the reply has no "message" key.
            String errorMessage = requestJson.has("message") ? requestJson.getString("message") : getString(R.string.unkoown_error);
            errorMessage = errorMessage.substring(errorMessage.indexOf(":") + 1);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.confirm, null)
                    .show();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_module);
        // Registers this screen with the application object before the views are built.
        SchoolApp.getInstance().addActivity(this);
        initView();
    }

    @Override
    public void onSuccess(JSONArray para, String ApiName_real, JSONObject extraObject) {
        Logger.log(tag, "ApiName = " + ApiName_real + " para = " + para + " extra = " + extraObject);
        // The progress dialog is dismissed for every reply, including names not handled below.
        loadingDialog.dismiss();
        switch (ApiName_real) {
            case "getLink":
                // Uses the "path" of the first element. With an empty array or a blank path,
                // loading is cleared and nothing opens.
                String path = para.optJSONObject(0) == null ? "" : para.optJSONObject(0).optString("path");
                loading = false;
                if (!StringUtil.isBlank(path))
                    openYoutube(path);
                break;
            case "ntpc_uniigym_login":
                String url = extraObject.optString("url");
                loading = false;
                openYoutube(url);
                break;
        }
    }

    /**
     * Tries the YouTube app first. If it is not installed, startActivity throws, and the address
     * is opened with any app that can view it.
     */
    private void openYoutube(String path) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage("com.google.android.youtube");
            intent.setData(Uri.parse(path));
            startActivity(intent);
        } catch (Exception e) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(path));
            startActivity(intent);
        }
    }

    private void requestKeyword(String keyword) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        JSONObject obj = new JSONObject();

        try {
            obj.put("keyword", keyword);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Shows the progress dialog first; it stays up until onSuccess or onFailure dismisses it.
        new ProgramApi(this).loadLink(session.getAllTargetUrl(), obj, session.getAuthCode());
    }

    private void requestLogin(String method) {
        CommonApi api = new CommonApi(this);
        JSONObject obj = new JSONObject();
        try {
            obj.put("method", method);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        api.insertQrcodeSso(method, session.getTargetUrlBase(), obj, SchoolApp.getInstance().getAuthCode());
    }

    /**
     * Static accessors that the anonymous click listener uses to reach the instance fields.
     */
    static SchoolApp getSession(SubModuleActivity activity) {
        return activity.session;
    }

    static boolean isLoading(SubModuleActivity activity) {
        return activity.loading;
    }

    static JSONArray getEnabledModules(SubModuleActivity activity) {
        return activity.enabledModules;
    }

    static void setLoading(SubModuleActivity activity, boolean loading) {
        activity.loading = loading;
    }

    /**
     * Holds the array it is given, not a copy. getItem and getItemId are not used for lookups,
     * because clicks read enabledModules by position.
     */
    public class SubModuleAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final JSONArray items;

        public SubModuleAdapter(Context context, JSONArray list) {
            inflater = LayoutInflater.from(context);
            items = list;
        }

        @Override
        public int getCount() {
            return items.length();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled views reuse the ViewHolder stored in their tag, so findViewById runs only
            // once per inflated view.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.laucher_item, parent, false);
                holder.nameText = (AlleTextView) convertView.findViewById(R.id.name);
                holder.iconView = (ImageView) convertView.findViewById(R.id.modelImg);
                holder.unreadText = (AlleTextView) convertView.findViewById(R.id.unreadText);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The unread badge gets its red shape on every bind.
            DrawableBuilder.getInstance(SubModuleActivity.this).shape(1).solidColorHex("#ff0000").applyTo(holder.unreadText);

            try {
                JSONObject item = items.getJSONObject(position);
                int defaultIconRes = item.getInt("icon");
                String name = item.getString("prog_name");

                // The icon variant is looked up only when the app's package name matches the one
                // tested here.
                int iconRes = getPackageName().equals("tw.com.ischool.ntpc") ? getLauncherIcon(SubModuleActivity.this, defaultIconRes) : defaultIconRes;

                holder.nameText.setText(name);
                holder.iconView.setImageResource(iconRes);
            } catch (Exception e) {
                e.printStackTrace();
            }


            return convertView;
        }

        public class ViewHolder {
            AlleTextView nameText, unreadText;
            ImageView iconView;
        }
    }

}
