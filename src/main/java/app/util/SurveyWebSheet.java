/*
 * Shows a web page in a full-height bottom sheet and tells a ResultListener when it closes.
 * Callers set the URL, title, header colour, close keyword and listener through chained setters.
 * These must be in place before the view is created, because initViews reads them once. Every way
 * of closing goes through dismiss, which calls the listener with an empty JSONObject: the button,
 * a cancel, or navigating to a URL that contains the keyword. A listener must therefore be set
 * before the sheet is closed.
 */
package app.util;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import app.core.Logger;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

public class SurveyWebSheet extends BottomSheetDialogFragment {

    String tag = "CustomWebview";
    /**
     * Created by the first getInstance call; because later calls return the same object, values
     * set on it carry over to the next showing unless set again.
     */
    public static SurveyWebSheet instance;
    private ImageView closeButton;
    private WebView webView;
    /**
     * A blank title hides the title text, a blank colour keeps the pink header, and a blank
     * keyword never closes the sheet.
     */
    private String url = "";
    private String closeKeyword = "";
    private String title = "";
    private String backgroundColor = "";
    private AlleTextView titleText;
    private LinearLayout titleLayout;
    private boolean dismissible = false;

    private SurveyWebSheet.ResultListener resultListener = null;

    public static synchronized SurveyWebSheet getInstance() {
        if (instance == null) {
            instance = new SurveyWebSheet();
        }
        return instance;
    }

    private void initViews(View v) {
        this.closeButton = v.findViewById(R.id.iv_close);
        this.webView = v.findViewById(R.id.webView);
        this.titleLayout = v.findViewById(R.id.titleLayout);
        this.titleText = v.findViewById(R.id.titleText);
        // Pages get JavaScript and DOM storage, and LOAD_CACHE_ELSE_NETWORK serves any cached copy
        // even if expired, using the network only when nothing is cached.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        if (!StringUtil.isBlank(title)) {
            titleText.setText(title);
            titleText.setVisibility(View.VISIBLE);
        } else {
            titleText.setVisibility(View.GONE);
        }
        if (!StringUtil.isBlank(backgroundColor)) {
            // The colour is given without "#", e.g. "FF6699" becomes "#FF6699"; only the two top
            // corners are rounded, by 15.
            DrawableBuilder.getInstance(requireContext())
                    .solidColorHex("#" + backgroundColor)
                    .cornerRadii(15f, 15f, 0f, 0f)
                    .applyTo(titleLayout);
        } else {
            titleLayout.setBackgroundResource(R.drawable.shape_sheet_dialog_bg_pink);
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view1, String url1) {
                Logger.log(tag, "網頁URL變更" + url1);

                // Keyword matching is a substring test on each navigated URL, and a blank keyword
                // never matches. The sheet is closed before the listener is called, and dismiss itself
                // also calls the listener, so onResult fires twice.
                if (!StringUtil.isBlank(closeKeyword) && url1.contains(closeKeyword)) {
                    //結束
                    SurveyWebSheet.this.dismiss();
                    resultListener.onResult(new JSONObject());
                }
                // The superclass returns false, so the WebView still loads the new URL itself
                // after the keyword check.
                return super.shouldOverrideUrlLoading(view1, url1);
            }


        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {

                // Returning true makes the page's alert wait for this dialog; result.confirm
                // releases it when the button is pressed.
                new android.app.AlertDialog.Builder(requireContext())
                        .setTitle(R.string.notice)
                        .setMessage(message)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final android.webkit.JsResult result) {

                // OK makes the page's confirm() return true, and Cancel makes it return false.
                new android.app.AlertDialog.Builder(requireContext())
                        .setTitle(R.string.notice)
                        .setMessage(message)
                        .setPositiveButton(R.string.confirm,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setNeutralButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                    }
                                })
                        .show();
                return true;
            }

        });
        // Loaded only after both clients are attached, so alerts and navigations from the first
        // page reach the handlers above.
        webView.loadUrl(url);
    }


    private void bindListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    public SurveyWebSheet setDismissible(boolean dismissible) {
        this.dismissible = dismissible;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, before the dialog is built, so the sheet picks up this style.
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialogBg);
    }

    public SurveyWebSheet setResultListener(SurveyWebSheet.ResultListener listener) {
        resultListener = listener;
        return this;
    }

    public SurveyWebSheet setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public SurveyWebSheet setTitle2(String title) {
        this.title = title;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_survey_sheet, container, false);
        initViews(v);
        bindListeners();
        return v;
    }

    public SurveyWebSheet setCloseKeyword(String closeKeyword) {
        this.closeKeyword = closeKeyword;
        return this;
    }

    public SurveyWebSheet setUrl(String url) {
        this.url = url;
        return this;
    }

    @Override
    public void onStart() {
        super.onStart();
        // design_bottom_sheet is the Material frame that holds the content; setting its height to
        // MATCH_PARENT lets the sheet fill the screen.
        FrameLayout bottomSheet = requireDialog().findViewById(R.id.design_bottom_sheet);
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        // A peek height of 3000 pixels and the expanded state open the sheet at full height, and
        // setHideable(false) keeps a downward drag from hiding it.
        behavior.setPeekHeight(3 * 1000);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setHideable(false);
        behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {

            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling goes through dismiss, which also notifies the listener.
        dismiss();
        super.onCancel(dialog);
    }

    @Override
    public void dismiss() {
        // The listener is called before the keyboard is hidden and the dialog removed;
        // requireContext needs the fragment still attached at this point.
        resultListener.onResult(new JSONObject());
        DisplayUtils.hideKeyboard(requireContext(), getView());
        super.dismiss();
    }


    public interface ResultListener {
        void onResult(JSONObject result);
    }
}
