/*
 * Every factory method ends in newInstance, which stores the title and mode in the arguments
 * bundle. The variants with an icon, a text or a style add one more key to that same bundle.
 * onAttach picks up the host callback on each attach. onCreateView reads only the arguments. It
 * decodes the mode into a left-button choice and a list of icon codes, fills the right buttons,
 * then applies the style. Settings survive re-creation because they live only in the arguments.
 */
package app.core;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * Top bar of the module screens: a button on the left, the title, and up to two buttons on the
 * right. Taps go to the host activity through ApiCallback4 when it implements it.
 * <p>
 * The mode is read as decimal digits. The first digit picks the left button: 1 is a close button,
 * any other digit a back button; both call onTopBarBack. The digits after it, zeros skipped, are
 * the icon codes (1 to 9) of the right buttons in order: the first calls onTopBarAction, the second
 * onTopBarSecondaryAction. So 4 has only a back button, 41 adds an action button with icon 1, 413
 * also a secondary button with icon 3, and 601 an action button with icon 1. Two modes are read
 * as their screens use them, their last two digits being both buttons' codes (0 a button with its
 * word only): the equipment manager's 603 (scan, management list) and the homeroom contact book's
 * 34 (edit, teacher settings).
 */
public class FragmentFactory extends Fragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_MODE = "mode";
    private static final String ARG_ACTION_TEXT = "action_text";
    private static final String ARG_ACTION_ICON = "action_icon";
    private static final String ARG_STYLE = "style";

    /**
     * Right-button backgrounds by icon code; code 0 has none.
     */
    private static final int[] ICON_BACKGROUNDS = {0,
            R.drawable.top_bar_icon_1, R.drawable.top_bar_icon_2, R.drawable.top_bar_icon_3,
            R.drawable.top_bar_icon_4, R.drawable.top_bar_icon_5, R.drawable.top_bar_icon_6,
            R.drawable.top_bar_icon_7, R.drawable.top_bar_icon_8, R.drawable.top_bar_icon_9};

    /**
     * The simple class name, used as the log tag.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private ApiCallback4 callback;

    /**
     * The empty constructor lets the system re-create the bar; its settings come back from the
     * arguments.
     */
    public FragmentFactory() {
    }

    /**
     * Package-private, so other classes in app.core can build the same bundle.
     */
    static Bundle buildArguments(String title, int mode) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_TITLE, title);
        bundle.putInt(ARG_MODE, mode);
        return bundle;
    }

    public static FragmentFactory newInstance(String title, int mode) {
        FragmentFactory fragment = new FragmentFactory();
        fragment.setArguments(buildArguments(title, mode));
        return fragment;
    }

    /**
     * This and the other two-argument factories below only call newInstance and behave the same.
     */
    public static FragmentFactory create(String title, int mode) {
        return newInstance(title, mode);
    }

    public static FragmentFactory createFragment(String title, int mode) {
        return newInstance(title, mode);
    }

    public static FragmentFactory createModelTopFragment(String title, int mode) {
        return newInstance(title, mode);
    }

    public static FragmentFactory createTitleFragment(String title, int mode) {
        return newInstance(title, mode);
    }

    public static FragmentFactory newTitleFragment(String title, int mode) {
        return newInstance(title, mode);
    }

    public static FragmentFactory newTopBar(String title, int mode) {
        return newInstance(title, mode);
    }

    /**
     * The action button shows the given drawable. An icon of 0 adds no button.
     */
    public static FragmentFactory newInstanceWithIcon(String title, int mode, int actionIcon) {
        FragmentFactory fragment = newInstance(title, mode);
        // getArguments is non-null here because newInstance has just set the bundle.
        fragment.getArguments().putInt(ARG_ACTION_ICON, actionIcon);
        return fragment;
    }

    /**
     * The action button shows the given text. A blank text adds no button.
     */
    public static FragmentFactory newTopBarWithButton(String title, int mode, String buttonText) {
        FragmentFactory fragment = newInstance(title, mode);
        fragment.getArguments().putString(ARG_ACTION_TEXT, buttonText);
        return fragment;
    }

    public static FragmentFactory createTopFragment(String title, int mode, String buttonText) {
        // Same as newTopBarWithButton.
        return newTopBarWithButton(title, mode, buttonText);
    }

    /**
     * A bar with a back button whose look comes from the style: "background_color" (hex such as
     * "#e2934c"), "center_pic" (drawable shown before the title) and "right_pic" (drawable shown on
     * the right, not a button).
     */
    public static FragmentFactory newStyledInstance(String title, JSONObject style) {
        // Always mode 4: a back button, and no right buttons from the digits.
        FragmentFactory fragment = newInstance(title, 4);
        // Stored as JSON text in the bundle; a null style becomes "{}", which styles nothing.
        fragment.getArguments().putString(ARG_STYLE, style == null ? "{}" : style.toString());
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Without ApiCallback4 the bar still shows, but its buttons do nothing.
        this.callback = context instanceof ApiCallback4 ? (ApiCallback4) context : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_top_bar, container, false);
        Bundle args = getArguments() == null ? new Bundle() : getArguments();

        RelativeLayout barLayout = (RelativeLayout) view.findViewById(R.id.top_bar_layout);
        AlleTextView leftButton = (AlleTextView) view.findViewById(R.id.top_bar_left);
        AlleTextView titleView = (AlleTextView) view.findViewById(R.id.top_bar_title);
        ImageView centerPic = (ImageView) view.findViewById(R.id.top_bar_center_pic);
        ImageView rightPic = (ImageView) view.findViewById(R.id.top_bar_right_pic);
        ImageView actionIconButton = (ImageView) view.findViewById(R.id.top_bar_action_icon);
        AlleTextView actionButton = (AlleTextView) view.findViewById(R.id.top_bar_action);
        AlleTextView secondaryButton = (AlleTextView) view.findViewById(R.id.top_bar_secondary);

        // A missing mode defaults to 4, a back button only.
        int mode = args.getInt(ARG_MODE, 4);
        // The absolute value is taken so a minus sign never becomes a digit; -41 decodes like 41.
        String digits = String.valueOf(Math.abs(mode));
        List<Integer> iconCodes = new ArrayList<>();
        // Starts at index 1 because the first digit is the left button. So 413 gives [1, 3], 601
        // gives [1], and a single-digit mode gives no codes.
        for (int i = 1; i < digits.length(); i++) {
            int code = digits.charAt(i) - '0';
            if (code != 0) {
                iconCodes.add(code);
            }
        }
        if (mode == 603 || mode == 34) {
            // Example: 603 has digits "603", whose last two are [0, 3], an action button with no
            // background and a secondary with icon 3. For 34 the first digit also becomes a code,
            // giving [3, 4] instead of the usual [4].
            iconCodes = Arrays.asList(digits.charAt(digits.length() - 2) - '0', digits.charAt(digits.length() - 1) - '0');
        }
        Logger.log(tag, "mode = " + mode + " icons = " + iconCodes);

        // Only a leading '1' shows the close text; both texts call onTopBarBack.
        leftButton.setText(digits.charAt(0) == '1' ? R.string.top_bar_close : R.string.top_bar_back);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback is null when the host does not implement ApiCallback4, and the tap
                // is then ignored.
                if (callback != null) {
                    callback.onTopBarBack();
                }
            }
        });

        String title = args.getString(ARG_TITLE);
        titleView.setText(title == null ? "" : title);

        View.OnClickListener onAction = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onTopBarAction();
                }
            }
        };
        // An icon or a text given to the factory takes the place of the first icon code.
        int actionIcon = args.getInt(ARG_ACTION_ICON, 0);
        String actionText = args.getString(ARG_ACTION_TEXT);
        // Priority is icon, then text, then the first code. The secondary button still takes the
        // second code. Example: newTopBarWithButton(t, 413, "Save") shows "Save" plus a secondary
        // with icon 3, and code 1 goes unused.
        if (actionIcon != 0) {
            actionIconButton.setImageResource(actionIcon);
            actionIconButton.setVisibility(View.VISIBLE);
            actionIconButton.setOnClickListener(onAction);
        } else if (!StringUtil.isBlank(actionText)) {
            actionButton.setText(actionText);
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setOnClickListener(onAction);
        } else if (iconCodes.size() > 0) {
            // Codes are single digits, so the index always lies within ICON_BACKGROUNDS. Code 0
            // passes 0, which sets no background drawable.
            actionButton.setBackgroundResource(ICON_BACKGROUNDS[iconCodes.get(0)]);
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setOnClickListener(onAction);
        }

        if (iconCodes.size() > 1) {
            secondaryButton.setBackgroundResource(ICON_BACKGROUNDS[iconCodes.get(1)]);
            secondaryButton.setVisibility(View.VISIBLE);
            secondaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.onTopBarSecondaryAction();
                    }
                }
            });
        }

        String style = args.getString(ARG_STYLE);
        // Only newStyledInstance stores a style, so other bars skip this block.
        if (style != null) {
            try {
                JSONObject json = new JSONObject(style);
                if (json.has("background_color")) {
                    barLayout.setBackgroundColor(Color.parseColor(json.getString("background_color")));
                }
                // optInt returns 0 when the key is missing or not a number, so 0 means no picture.
                // Other values are used as drawable resource ids.
                if (json.optInt("center_pic") != 0) {
                    centerPic.setImageResource(json.optInt("center_pic"));
                    centerPic.setVisibility(View.VISIBLE);
                }
                if (json.optInt("right_pic") != 0) {
                    rightPic.setImageResource(json.optInt("right_pic"));
                    rightPic.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                // A style string that is not valid JSON fails in the constructor, before anything
                // is applied, so the bar keeps its default look.
                e.printStackTrace();
            }
        }
        return view;
    }
}
