/*
 * Reads the record passed as "object", falling back to an empty one. It turns the flag strings
 * hsymptom, asymptom and bodyparts into char arrays with one char per tag and copies the three
 * side memos into memoJson. It then builds the top bar and the three tag flows. The adapters reach
 * the flags, memos and inflater through the static getters and call saveMemo to ask for a side, so
 * they change this screen's state in place. That is why the arrays and memoJson are filled before
 * showTags. Whether a "title" extra came in decides which adapter set is used.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import app.core.ApiCallback4;
import app.core.FragmentFactory;
import app.core.SchoolApp;
import app.util.HealthUtils;
import base.BaseActivity;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * One health-room record, opened from a row of the health-room list with the record's "id", the
 * record itself as JSON ("object") and, from the old module, the page "title". Its choices show as
 * tag flows: the internal symptoms (hsymptom), the wounds (asymptom) and the body parts
 * (bodyparts), whose eye, upper-limb and lower-limb tags carry the side as a memo. A tap turns a
 * tag on or off on this screen.
 */
public class StdReplyActivity extends BaseActivity implements ApiCallback4 {
    /**
     * Tag names of hsymptom in flag order: position i of toggleFlags belongs to symptomNames[i],
     * so reordering this array changes how stored records are read.
     */
    private final String[] symptomNames = {"發燒", "暈眩", "噁心嘔吐", "頭痛", "牙痛",
            "胃痛", "腹痛", "腹瀉", "經痛", "氣喘",
            "流鼻血", "疹癢", "眼疾", "內科其他"};
    /**
     * Position i of selectFlags belongs to woundNames[i].
     */
    private final String[] woundNames = {"擦傷", "裂割刺傷", "夾壓傷", "挫撞傷", "扭傷",
            "灼燙傷", "叮咬傷", "骨折", "舊傷", "外科其他"};
    /**
     * Position i of bodyFlags belongs to bodyPartNames[i].
     */
    private final String[] bodyPartNames = {"頭", "眼", "口腔", "顏面", "耳鼻喉", "頸",
            "胸", "腹", "背", "肩", "上肢", "腰", "下肢", "臀部", "會陰部"};

    private LayoutInflater inflater;
    private JSONObject record;
    /**
     * The side memos of the body parts: eye_memo, hand_memo, foot_memo, each "10" left, "01"
     * right, "11" both or "00" none.
     */
    private final JSONObject memoJson = new JSONObject();
    /** The flags of the internal symptoms (hsymptom), one per name. */
    private char[] toggleFlags;
    /** The flags of the wounds (asymptom), one per name. */
    private char[] selectFlags;
    /** The flags of the body parts (bodyparts), one per name. */
    private char[] bodyFlags;

    private TagFlowLayout symptomFlow, woundFlow, bodyPartFlow;
    private TextView symptomMemoText, woundMemoText;

    /**
     * Each getter takes the activity as an argument and returns the live field, not a copy, so the
     * adapters of both packages write straight into this screen's state.
     */
    public static LayoutInflater getInflater(StdReplyActivity activity) {
        return activity.inflater;
    }

    public static JSONObject getMemoJson(StdReplyActivity activity) {
        return activity.memoJson;
    }

    public static char[] getSelectFlags(StdReplyActivity activity) {
        return activity.selectFlags;
    }

    public static char[] getToggleFlags(StdReplyActivity activity) {
        return activity.toggleFlags;
    }

    /** Asks which side of a body part ("eye", "hand", "foot") is meant and keeps it as its memo. */
    public static void saveMemo(StdReplyActivity activity, String part) {
        activity.askSide(part);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_std_reply);
        SchoolApp.getInstance().addActivity(this);
        inflater = LayoutInflater.from(this);
        try {
            // A missing or unreadable "object" falls back to an empty record, so every opt call
            // below returns its default.
            record = new JSONObject(getIntent().getStringExtra("object"));
        } catch (JSONException | NullPointerException e) {
            record = new JSONObject();
        }
        // With an empty record the flag strings are "", so each array is all '0', one char per
        // name.
        toggleFlags = flags(record.optString("hsymptom"), symptomNames.length);
        selectFlags = flags(record.optString("asymptom"), woundNames.length);
        bodyFlags = flags(record.optString("bodyparts"), bodyPartNames.length);
        try {
            // A missing memo defaults to "00", no side.
            memoJson.put("eye_memo", record.optString("eye_memo", "00"));
            memoJson.put("hand_memo", record.optString("hand_memo", "00"));
            memoJson.put("foot_memo", record.optString("foot_memo", "00"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The views must be bound before showTags, which writes the memo texts and sets adapters
        // on them.
        bindViews();
        showTopFragment();
        showTags();
    }

    private void bindViews() {
        symptomFlow = findViewById(R.id.tagflow_hsymptom);
        woundFlow = findViewById(R.id.tagflow_asymptom);
        bodyPartFlow = findViewById(R.id.tagflow_bodyparts);
        symptomMemoText = findViewById(R.id.tv_hother_memo);
        woundMemoText = findViewById(R.id.tv_aother_memo);
    }

    private void showTopFragment() {
        String title = getIntent().getStringExtra("title");
        // A blank or missing title falls back to the health module's title from HealthUtils.
        if (StringUtil.isBlank(title)) {
            title = HealthUtils.getInstance().getModuleTitle(this, true);
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(R.id.modeltopLayout);
        // After recreation the restored top bar is replaced, not stacked under a second one.
        if (fragment == null) {
            transaction.add(R.id.modeltopLayout, FragmentFactory.newInstance(title, 4));
        } else {
            transaction.replace(R.id.modeltopLayout, FragmentFactory.newInstance(title, 4));
        }
        transaction.commit();
    }

    private void showTags() {
        // The "other" memos show under their flow while the last tag ("…其他") is on.
        symptomMemoText.setText(record.optString("hother_memo"));
        woundMemoText.setText(record.optString("aother_memo"));
        List<String> symptoms = Arrays.asList(symptomNames);
        List<String> wounds = Arrays.asList(woundNames);
        // A visit of the old module (opened with its page "title") takes the old module's tags.
        if (getIntent().hasExtra("title")) {
            symptomFlow.setAdapter(new tw.com.gartavan.app.scss12.schapp.models.stdhealth_old.TagToggleAdapter(this, symptoms, symptomFlow));
            woundFlow.setAdapter(new tw.com.gartavan.app.scss12.schapp.models.stdhealth_old.TagSelectAdapter(this, wounds, woundFlow));
            bodyPartFlow.setAdapter(new tw.com.gartavan.app.scss12.schapp.models.stdhealth_old.HealthMemoTagAdapter(this, Arrays.asList(bodyPartNames), bodyPartFlow, bodyFlags));
            // Returning here keeps the new adapters from replacing the old module's.
            return;
        }
        // The new adapters also take the name list a second time and the memo text view shown
        // under their flow.
        symptomFlow.setAdapter(new TagToggleAdapter(this, symptoms, symptomFlow, symptoms, symptomMemoText));
        woundFlow.setAdapter(new TagSelectAdapter(this, wounds, woundFlow, wounds, woundMemoText));
        bodyPartFlow.setAdapter(new HealthMemoTagAdapter(this, Arrays.asList(bodyPartNames), bodyPartFlow, bodyFlags));
    }

    /** The flag string as one char per name; missing positions are off ('0'). */
    private static char[] flags(String value, int size) {
        // The array is at least as long as the names but never shorter than the string. For
        // example, value "101" with size 5 gives "10100", and a 7-char value with size 5 keeps all
        // 7 chars.
        char[] flags = new char[Math.max(size, value.length())];
        Arrays.fill(flags, '0');
        // Copies the string over the start of the array, and positions past its end stay '0'.
        value.getChars(0, value.length(), flags, 0);
        return flags;
    }

    /**
     * The key is the part plus "_memo", for example "hand" gives "hand_memo". The chosen item's
     * index picks its code, so 左側 gives "10", 右側 "01" and 雙側 "11". Dismissing the dialog without a
     * choice leaves the earlier memo unchanged.
     */
    private void askSide(String part) {
        final String key = part + "_memo";
        final String[] sides = {"左側", "右側", "雙側"};
        final String[] codes = {"10", "01", "11"};
        new AlertDialog.Builder(this)
                .setItems(sides, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            memoJson.put(key, codes[which]);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }).show();
    }

    @Override
    public void onTopBarBack() {
        // The top bar's back button closes the screen.
        finish();
    }

    @Override
    public void onTopBarAction() {

    }

    @Override
    public void onTopBarSecondaryAction() {

    }
}
