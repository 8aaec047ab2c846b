/*
 * Builds a configurable top bar. Callers set colors, margins, title, side icons and extra left and
 * right views on the fragment. onCreateView then inflates the layout, binds its views and applies
 * all those settings once, so they must be made before the view exists. setTitleText,
 * setBackgroundVisibility and setBarVisibility change the live view instead. The context and the
 * transparent-status-bar flag are static, so every bar shares them, and they survive across
 * instances until newInstance gets a different context. The create* helpers build ready-styled
 * text, image and icon-plus-text views to pass to the add methods.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.helper.StringUtil;

import app.session.SessionManager;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;
import app.util.DisplayUtils;

public class NavigationBarFragment extends Fragment {
    private RelativeLayout backgroundLayout;
    private RelativeLayout contentLayout;
    private LinearLayout titleLayout;
    private ImageView titleLeftImg;
    private ImageView titleRightImg;
    private AlleTextView titleText;
    private LinearLayout leftContainer;
    private LinearLayout rightContainer;

    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);
    /**
     * Shared by all instances and set only by the private constructor. Every resource lookup and
     * create* helper reads it, so newInstance must run before any of them.
     */
    private static Context appContext;
    /**
     * Static, so the choice persists for later bars of the same context. setStatusBarTransparent
     * sets it, newInstance clears it when it receives a different context, and adjustTopMargin
     * reads it.
     */
    private static boolean statusBarTransparent;
    private int backgroundColor; // default - from session manager
    private int topMargin = 0;
    private int bottomMargin = 0;
    private String title = "";
    private View.OnClickListener titleClickListener = null;
    private int leftIconRes = 0;
    private int leftIconSize = 0;
    private int leftIconMargin = 0;
    private Integer leftIconTint = null;
    private int rightIconRes = 0;
    private int rightIconSize = 0;
    private int rightIconMargin = 0;
    private Integer rightIconTint = null;
    /**
     * Views queued by addLeftView and addRightView. They reach the containers only when
     * applyLayout runs in onCreateView.
     */
    private List<View> leftViews = new ArrayList<>();
    private List<View> rightViews = new ArrayList<>();

    public NavigationBarFragment() {
    }

    /**
     * Loads defaults from resources and the session theme color, so appContext must already be
     * set. Clearing the lists drops queued views but leaves any views already placed in the
     * containers.
     */
    private void resetState() {
        SessionManager fm = SessionManager.getInstance(appContext);
        this.backgroundColor = fm.getThemeColor();
        this.topMargin = (int) (appContext.getResources().getDimension(R.dimen.margin_half));
        this.bottomMargin = (int) (appContext.getResources().getDimension(R.dimen.margin_half));
        this.title = "";
        this.titleClickListener = null;
        this.leftIconRes = 0;
        this.leftIconSize = (int) (appContext.getResources().getDimension(R.dimen.pic_size));
        this.leftIconMargin = (int) (appContext.getResources().getDimension(R.dimen.margin_half));
        this.leftIconTint = null;
        this.rightIconRes = 0;
        this.rightIconSize = (int) (appContext.getResources().getDimension(R.dimen.pic_size));
        this.rightIconMargin = (int) (appContext.getResources().getDimension(R.dimen.margin_half));
        this.rightIconTint = null;
        this.leftViews.clear();
        this.rightViews.clear();
    }

    /** Restores every setting to its default, as a new bar has them. */
    public void reset() {
        resetState();
    }

    /**
     * The framework's no-argument constructor leaves the static context unchanged and skips
     * resetState. Only this path sets the context and loads the defaults.
     */
    public static NavigationBarFragment newInstance(Context context) {
        NavigationBarFragment fragment = new NavigationBarFragment(context);
        fragment.resetState();
        return fragment;
    }

    private NavigationBarFragment(Context context) {
        // a new context resets the shared status bar state
        if (appContext == null || (context != appContext)) {
            // The comparison is by identity, so passing the same Activity again keeps an earlier
            // setStatusBarTransparent in force.
            appContext = context;
            statusBarTransparent = false;
        }
    }

    /**
     * These fields stay null until onCreateView calls this method, which is why the setters that
     * act on the live view check for null.
     */
    private void bindViews(View view) {
        this.backgroundLayout = (RelativeLayout) view.findViewById(R.id.background_layout);
        this.contentLayout = (RelativeLayout) view.findViewById(R.id.content_layout);
        this.titleLayout = (LinearLayout) view.findViewById(R.id.title_layout);
        this.titleLeftImg = view.findViewById(R.id.title_left_img);
        this.titleRightImg = (ImageView) view.findViewById(R.id.title_right_img);
        this.titleText = (AlleTextView) view.findViewById(R.id.title_text);
        this.leftContainer = (LinearLayout) view.findViewById(R.id.left_container);
        this.rightContainer = (LinearLayout) view.findViewById(R.id.right_container);
        // bringToFront moves each container to the top of its parent's drawing order, so views
        // added to it draw above overlapping siblings.
        this.leftContainer.bringToFront();
        this.rightContainer.bringToFront();
    }

    /**
     * Copies every stored setting onto the bound views and is called once, from onCreateView after
     * bindViews. Margins are written into the existing LayoutParams in place, before the first
     * layout pass.
     */
    private void applyLayout() {
        RelativeLayout.LayoutParams contentLayoutParams = (RelativeLayout.LayoutParams) this.contentLayout.getLayoutParams();
        contentLayoutParams.topMargin = this.topMargin;
        contentLayoutParams.bottomMargin = this.bottomMargin;

        // Runs after the fixed margins are set. When the status bar is transparent, the listener's
        // status-bar height then replaces the top margin set above.
        adjustTopMargin();
        this.backgroundLayout.setBackgroundColor(this.backgroundColor);
        // A zero resource id means no icon. GONE also removes the icon's space and margin from the
        // title row.
        this.titleLeftImg.setVisibility(this.leftIconRes != 0 ? View.VISIBLE : View.GONE);
        LinearLayout.LayoutParams leftLayoutParams = (LinearLayout.LayoutParams) this.titleLeftImg.getLayoutParams();
        leftLayoutParams.height = this.leftIconSize;
        leftLayoutParams.rightMargin = this.leftIconMargin;
        // Clearing first means a zero id leaves the view empty instead of keeping an earlier
        // image.
        this.titleLeftImg.setImageDrawable(null);
        if (this.leftIconRes != 0) {
            this.titleLeftImg.setImageResource(this.leftIconRes);
            // A null tint clears tinting. Otherwise the color becomes a single-color
            // ColorStateList.
            this.titleLeftImg.setImageTintList(this.leftIconTint == null ? null : ColorStateList.valueOf(this.leftIconTint));
        }

        this.titleRightImg.setVisibility(this.rightIconRes != 0 ? View.VISIBLE : View.GONE);
        LinearLayout.LayoutParams rightLayoutParams = (LinearLayout.LayoutParams) this.titleRightImg.getLayoutParams();
        rightLayoutParams.height = this.rightIconSize;
        // The gap sits on this icon's left side, where the left icon uses its right side.
        rightLayoutParams.leftMargin = this.rightIconMargin;
        this.titleRightImg.setImageDrawable(null);
        if (this.rightIconRes != 0) {
            this.titleRightImg.setImageResource(this.rightIconRes);
            this.titleRightImg.setImageTintList(this.rightIconTint == null ? null : ColorStateList.valueOf(this.rightIconTint));
        }

        this.titleText.setText(this.title);
        // setOnClickListener marks the view clickable even when it is given null, so clickable is
        // set afterwards to match whether a listener exists.
        this.titleLayout.setOnClickListener(this.titleClickListener);
        this.titleLayout.setClickable(this.titleClickListener == null ? false : true);

        // The container is emptied only when views were queued, so children from the inflated
        // layout stay when nothing was added.
        if (this.leftViews.size() > 0) {
            this.leftContainer.removeAllViews();
            for (View view : this.leftViews) {
                this.leftContainer.addView(view);
            }
        }

        if (this.rightViews.size() > 0) {
            this.rightContainer.removeAllViews();
            // Right views are added in reverse, so the first addRightView call ends up last, at
            // the container's end. For example, adding A then B lays them out as B, A.
            for (int i = this.rightViews.size() - 1; i >= 0; i--) {
                this.rightContainer.addView(this.rightViews.get(i));
            }
        }
    }

    /**
     * Does nothing unless setStatusBarTransparent ran earlier for this context. The listener stays
     * registered and runs on each global layout of the tree. Each time, it sets the content
     * layout's top margin to the status bar height, so content drawn under the bar clears it.
     */
    private void adjustTopMargin() {
        if (!statusBarTransparent) {
            return;
        }
        this.contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int statusBarHeight = 0;
                WindowInsets rootWindowInsets = requireActivity().getWindow().getDecorView().getRootWindowInsets();
                // On API 30 and later the real status bar inset is read. Older versions, or a null
                // inset, fall back to the system "status_bar_height" dimension.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && rootWindowInsets != null) {
                    int type = WindowInsets.Type.statusBars();
                    statusBarHeight = rootWindowInsets.getInsets(type).top;
                } else {
                    int resourceId = getAppContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
                    statusBarHeight = getAppContext().getResources().getDimensionPixelOffset(resourceId);
                }
                // Replaces the topMargin applied in applyLayout. The bottom margin keeps its set
                // value.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getContentLayout(NavigationBarFragment.this).getLayoutParams();
                layoutParams.topMargin = statusBarHeight;
            }
        });
    }

    /**
     * Sets or clears the given flag bits, then writes the attributes back with setAttributes so
     * the window applies them. For example, with onOff false, flags 0b1100 and bits 0b0100 give
     * 0b1000.
     */
    private void setWindowFlag(Activity activity, final int bits, boolean onOff) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (onOff) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * Static accessors let the anonymous layout listener reach this bar's content layout and the
     * shared context.
     */
    static RelativeLayout getContentLayout(NavigationBarFragment fragment) {
        return fragment.contentLayout;
    }

    static Context getAppContext() {
        return appContext;
    }

    /**
     * Builds a wrap-content label for the add methods; blank or null text becomes empty. textSize
     * is in pixels: null means text_size_title1, and any size above text_size_title2 also falls
     * back to title1 instead of being capped. For example, with title2 at 20px, a request of 24px
     * gives title1. The size goes through DisplayUtils.pxToDp and is applied as SP, and the color
     * defaults to white.
     */
    public TextView createTextView(String text, Float textSize, Integer textColor, View.OnClickListener onClickListener) {
        TextView textView = new TextView(appContext);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        textView.setText(StringUtil.isBlank(text) ? "" : text);
        Float _textSize = textSize == null ? appContext.getResources().getDimension(R.dimen.text_size_title1) : textSize;
        float maxSize = appContext.getResources().getDimension(R.dimen.text_size_title2);
        if (_textSize.compareTo(maxSize) > 0) {
            _textSize = appContext.getResources().getDimension(R.dimen.text_size_title1);
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.pxToDp(_textSize, appContext));
        textView.setTextColor(textColor == null ? Color.WHITE : textColor);
        textView.setOnClickListener(onClickListener);
        return textView;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Values are in pixels. Null keeps the current margin and other values are rounded, so 12.5f
     * becomes 13. The margin takes effect only if this is called before the view is created.
     */
    public void setMargins(Float topMargin, Float bottomMargin) {
        this.topMargin = topMargin == null ? this.topMargin : Math.round(topMargin);
        this.bottomMargin = bottomMargin == null ? this.bottomMargin : Math.round(bottomMargin);
    }

    /**
     * A blank or null title is ignored and the previous title kept. The text reaches the view only
     * through applyLayout.
     */
    public void setTitle(String title) {
        if (StringUtil.isBlank(title)) {
            return;
        }

        this.title = title;
    }

    public void setBackgroundVisibility(int visibility) {
        // The layout stays null until onCreateView binds the views, so a call before then is
        // dropped and not remembered.
        if (this.backgroundLayout == null) {
            return;
        }

        this.backgroundLayout.setVisibility(visibility);
    }

    /**
     * Shows or hides the whole bar. Does nothing until the view has been made.
     */
    public void setBarVisibility(int visibility) {
        View view = getView();
        if (view == null) {
            return;
        }

        view.setVisibility(visibility);
    }

    /**
     * appContext must be an Activity, or the cast throws. This lets content draw under the status
     * bar, clears the translucent flag and makes the bar transparent, then sets the shared flag
     * that adjustTopMargin reads. It must run before this bar's onCreateView for the top margin to
     * follow the status bar height.
     */
    public void setStatusBarTransparent() {
        Activity activity = ((Activity) appContext);
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setWindowFlag(activity, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        statusBarTransparent = true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Binding must come before applyLayout, which reads every bound field.
        View view = inflater.inflate(R.layout.fragment_navigation_bar, container, false);
        this.bindViews(view);
        this.applyLayout();

        return view;
    }

    public void addLeftView(View view) {
        this.addLeftView(view, 0f);
    }

    /**
     * Existing layout params must be LinearLayout.LayoutParams, or the cast throws; missing params
     * become wrap-content. marginLeft is in pixels, is rounded, and must not be null. The view is
     * only queued until applyLayout runs.
     */
    public void addLeftView(View view, Float marginLeft) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        layoutParams.leftMargin = Math.round(marginLeft);
        view.setLayoutParams(layoutParams);
        this.leftViews.add(view);
    }

    public void addRightView(View view) {
        this.addRightView(view, 0f);
    }

    /**
     * Follows the same rules as addLeftView, with the margin on the view's right. Because
     * applyLayout adds this list in reverse, later additions sit nearer the container's start.
     */
    public void addRightView(View view, Float marginRight) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        layoutParams.rightMargin = Math.round(marginRight);
        view.setLayoutParams(layoutParams);
        this.rightViews.add(view);
    }

    /**
     * Changes the live title at once but not the stored title, so a view created later still shows
     * the setTitle value. Blank text, or a bar with no view yet, is ignored.
     */
    public void setTitleText(String text) {
        if (StringUtil.isBlank(text) || this.titleText == null) {
            return;
        }

        this.titleText.setText(text);
    }

    /**
     * width and height are in pixels; a null width wraps content and a null height uses
     * pic_size_2. adjustViewBounds with a max height of pic_size_2 keeps the image no taller than
     * that while keeping its aspect ratio. The backgroundColor argument is applied as an image
     * tint, not as a background.
     */
    public ImageView createImageView(int imageResourceId, Float width, Float height, Integer backgroundColor, View.OnClickListener onClickListener) {
        ImageView imageView = new ImageView(appContext);
        int _width = width == null ? ViewGroup.LayoutParams.WRAP_CONTENT : Math.round(width);
        int _height = height == null ? (int) (appContext.getResources().getDimension(R.dimen.pic_size_2)) : Math.round(height);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(_width, _height));
        imageView.setAdjustViewBounds(true);
        imageView.setMaxHeight((int) appContext.getResources().getDimension(R.dimen.pic_size_2));
        imageView.setImageResource(imageResourceId);
        if (backgroundColor != null) {
            imageView.setImageTintList(ColorStateList.valueOf(backgroundColor));
        }
        imageView.setOnClickListener(onClickListener);
        return imageView;
    }

    /**
     * Places the icon and the label side by side, centered, with one click listener on the whole
     * row.
     */
    public LinearLayout createItemLayout(int imageResourceId, Float width, Float height, Integer backgroundColor,
                                         String text, Float textSize, Integer textColor, View.OnClickListener onClickListener) {
        LinearLayout linearLayout = new LinearLayout(appContext);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER);

        ImageView imageView = this.createImageView(imageResourceId, width, height, backgroundColor, null);
        TextView textView = this.createTextView(text, textSize, textColor, null);
        // Both helpers call setOnClickListener with null, which still marks the children
        // clickable. Turning that off lets taps fall through to the row's listener.
        imageView.setClickable(false);
        textView.setClickable(false);

        linearLayout.addView(imageView);
        linearLayout.addView(textView);
        linearLayout.setOnClickListener(onClickListener);

        return linearLayout;
    }

}
