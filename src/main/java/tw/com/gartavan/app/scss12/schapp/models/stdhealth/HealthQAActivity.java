/*
 * Shows health tips as a tabbed list of question-and-answer rows, with a link under the list that
 * opens a web page for the current tab. onCreate builds the top bar fragment and the tab fragment,
 * then calls onTabSelect(0) itself; later tab changes arrive through the TabListener callback.
 * Each onTabSelect stores the position in tabIndex, sets the link text and refills
 * questionContainer from the HealthUtils list for that topic, and the link listener reads tabIndex
 * to choose which page to open. The health module flag decides the number of tabs, which top bar
 * variant is built and whether tab 0 shows any questions.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import app.core.TabListener;
import app.core.ApiCallback4;
import app.core.FragmentFactory;
import app.core.ModelTabFragment;
import app.core.SchoolApp;

import app.session.SessionManager;

import app.util.HealthUtils;

import model.UserInfo;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

public class HealthQAActivity extends BaseActivity implements ApiCallback4, TabListener {
    private SchoolApp session;
    private UserInfo dataManager;

    /**
     * Both are set once in initViews and reused by every row that showQuestions builds, so they
     * must exist before the first onTabSelect call.
     */
    private LayoutInflater inflater;
    private LinearLayout.LayoutParams layoutParams;

    /**
     * Holds the last position passed to onTabSelect, and the link listener reads it on each
     * click, so it must be set before any click is handled.
     */
    private int tabIndex = 0;
    private AlleTextView linkText;
    private LinearLayout questionContainer;

    @Override
    public void onTopBarBack() {
        finish();
    }

    @Override
    public void onTopBarAction() {
        // Opens the health announcement screen on top of this one; this activity stays on the back
        // stack.
        Intent intent = new Intent(HealthQAActivity.this, HealthAnnActivity.class);
        startActivity(intent);
    }

    @Override
    public void onTopBarSecondaryAction() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_q_a);
        session = SchoolApp.getInstance();
        // Registers the activity with the app-wide SchoolApp instance before any views are built.
        session.addActivity(HealthQAActivity.this);

        initViews();
    }

    private void initViews() {
        session = SchoolApp.getInstance();
        dataManager = SessionManager.getInstance(this).getUserInfo();

        inflater = LayoutInflater.from(this);
        // Wrap-content width and height with weight 1; the same params object is attached to every
        // question row.
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);

        initLinkView();
        setupTopFragment();
        setupTabFragment();

        // Forces the first tab's content and link text at startup, because the tab fragment is
        // created with position 0 and nothing else here calls onTabSelect for that first tab.
        onTabSelect(0);
    }

    private void initLinkView() {
        questionContainer = findViewById(R.id.linearLayout);
        linkText = findViewById(R.id.tv_link);
        // setFlags replaces the paint's whole flag set, so underline becomes the only flag on the
        // link text's paint.
        linkText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        linkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A position outside 0 to 2 matches no case, so a click then opens nothing.
                switch (tabIndex) {
                    case 0: {
                        // Tab 0 opens one of two pages depending on the module flag; when the flag
                        // is off it opens the same page as tab 2.
                        if (HealthUtils.isHealthModuleEnabled(HealthQAActivity.this)) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://hps.hphe.ntnu.edu.tw/topic/eye/hygiene/flyer/list")));
                        } else {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://hps.hphe.ntnu.edu.tw/topic/body/hygiene/flyer/list")));
                        }
                        break;
                    }
                    case 1: {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://hps.hphe.ntnu.edu.tw/topic/oral/hygiene/flyer/list")));
                        break;
                    }
                    case 2: {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://hps.hphe.ntnu.edu.tw/topic/body/hygiene/flyer/list")));
                        break;
                    }
                }
            }
        });

    }

    private void setupTabFragment() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment modeltabFragment = fragmentManager.findFragmentById(R.id.modeltabLayout);
        // Each entry becomes an object with a single "tagName" key holding one label, in tab
        // order.
        JSONArray tabArray = new JSONArray();
        // With the module enabled there are three tabs, matching cases 0 to 2 in onTabSelect.
        // Otherwise there is a single tab, so only position 0 is ever reached.
        String[] tabArgs = (HealthUtils.isHealthModuleEnabled(HealthQAActivity.this)) ? new String[]{"視力保健小提醒", "口腔保健小提醒", "健康體位小提醒"} : new String[]{"保健小提醒"};

        for (int i = 0; i < tabArgs.length; i++) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("tagName", tabArgs[i]);
                tabArray.put(obj);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        // Adds the tab fragment when the container is empty, otherwise replaces whatever the
        // fragment manager already holds there, for example after the activity is recreated, so
        // only one tab fragment sits in the container.
        if (modeltabFragment == null) {
            fragmentTransaction.add(R.id.modeltabLayout, ModelTabFragment.newInstance(tabArray, 0));
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltabLayout, ModelTabFragment.newInstance(tabArray, 0));
            fragmentTransaction.commit();
        }
    }

    private void setupTopFragment() {
        try {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment modeltopFragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
            // Passes false here, while the student list screen passes true for its own title.
            String title = HealthUtils.getInstance().getModuleTitle(this, false);
            // The icon is 0 when the module is off, but that branch uses newInstance, which takes
            // no icon.
            int icon = (HealthUtils.isHealthModuleEnabled(HealthQAActivity.this)) ? R.drawable.icon_ann_white2 : 0;
            // With the module on, the top bar gets the announcement icon; with it off, it gets the
            // plain variant.
            Fragment fragment = (HealthUtils.isHealthModuleEnabled(HealthQAActivity.this)) ? FragmentFactory.newInstanceWithIcon(title, 0, icon) : FragmentFactory.newInstance(title, 1);

            if (modeltopFragment == null) {
                fragmentTransaction.add(R.id.modeltopLayout, fragment);
                fragmentTransaction.commit();
            } else {
                fragmentTransaction.replace(R.id.modeltopLayout, fragment);
                fragmentTransaction.commit();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onTabSelect(int pos) {
        // Stored before the switch so the link listener opens the page for this tab even if the
        // position matches no case below.
        tabIndex = pos;

        switch (pos) {
            case 0: {
                linkText.setText("臺灣健康促進學校網站");
                // With the module off, showQuestions is never called, so questionContainer stays
                // empty and only the link text is shown.
                if (HealthUtils.isHealthModuleEnabled(this)) {
                    showQuestions(HealthUtils.getInstance().getQaList("sight"));
                }
                break;
            }

            case 1: {
                linkText.setText("臺灣健康促進學校網站");
                showQuestions(HealthUtils.getInstance().getQaList("tooth"));
                break;
            }

            case 2: {
                linkText.setText("臺灣健康促進學校網站");
                showQuestions(HealthUtils.getInstance().getQaList("health"));
                break;
            }
        }
    }

    private void showQuestions(List<JSONObject> list) {
        // Clears the previous tab's rows so that switching tabs does not stack two lists.
        questionContainer.removeAllViews();
        for (JSONObject item : list) {
            // Inflated with no parent, so the row loses its layout root params; setLayoutParams
            // below gives it the shared params before it is added.
            LinearLayout quView = (LinearLayout) inflater.inflate(R.layout.item_health_qa, null);
            LinearLayout linearQuestion = (LinearLayout) quView.findViewById(R.id.linear_question);
            TextView tvIndex = (AlleTextView) quView.findViewById(R.id.tv_index);
            AlleTextView tvTitle = (AlleTextView) quView.findViewById(R.id.tv_title);
            ImageView img = (ImageView) quView.findViewById(R.id.img_icon);
            CardView cardAnswer = (CardView) quView.findViewById(R.id.cardview_answer);
            TextView tvAnswer = (AlleTextView) quView.findViewById(R.id.tv_answer);

            // optInt yields 0 and optString an empty string for a missing key; an id of 3 gives
            // the label "Q3.", a missing id gives "Q0.".
            String index = item.optInt("id") + "";
            String question = item.optString("question");
            String answer = item.optString("answer");
            tvIndex.setText(String.format("Q%s.", index));
            tvTitle.setText(question);
            tvAnswer.setText(answer);

            // Tapping the question toggles its answer card
            linearQuestion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each listener captures only its own row's views, so tapping one question
                    // never changes another; the starting visibility comes from the item layout.
                    if (cardAnswer.getVisibility() == View.VISIBLE) {
                        cardAnswer.setVisibility(View.GONE);
                        img.setImageResource(R.drawable.icon_chevron_right);
                        tvTitle.setTextColor(Color.parseColor("#464646"));
                    } else {
                        cardAnswer.setVisibility(View.VISIBLE);
                        img.setImageResource(R.drawable.icon_chevron_down);
                        tvTitle.setTextColor(Color.parseColor("#007b9f"));
                    }
                }
            });

            quView.setLayoutParams(layoutParams);
            questionContainer.addView(quView);
        }
    }
}
