/*
 * Inflates the sheet, hides its title and makes the close icon dismiss it. It then loads the "url"
 * argument in a WebView with JavaScript and DOM storage turned on. newInstance sets no arguments,
 * so the caller must supply "url" before showing the sheet.
 */
package tw.com.gartavan.app.scss12.schapp.models.survey;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.core.Logger;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * A bottom sheet that shows the page a web app opened in a new window. The page's address comes in
 * the argument "url"; links inside the page stay in the sheet, and the close button dismisses it.
 */
public class SurveySheetDialog extends BottomSheetDialogFragment {
    private final String tag = "SurveySheetDialog";

    /**
     * Returns a sheet with no arguments; shown as it is, it loads nothing and stays blank.
     */
    public static SurveySheetDialog newInstance() {
        return new SurveySheetDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_survey_sheet, container, false);
        AlleTextView titleText = view.findViewById(R.id.titleText);
        ImageView closeButton = view.findViewById(R.id.iv_close);
        WebView webView = view.findViewById(R.id.webView);

        titleText.setVisibility(View.GONE);
        closeButton.setOnClickListener(v -> dismiss());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Without a client set, tapping a link would hand the address to another app instead of
        // loading it here.
        webView.setWebViewClient(new WebViewClient());
        // getArguments is null when none were set, and then url stays null as well.
        String url = getArguments() == null ? null : getArguments().getString("url");
        Logger.log(tag, "url = " + url);
        // A window opened with no address has nothing to show.
        if (url != null) {
            webView.loadUrl(url);
        }
        return view;
    }
}
