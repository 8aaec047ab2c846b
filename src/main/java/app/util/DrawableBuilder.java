/*
 * Builds button backgrounds by mutating a fresh copy of the pub_btn_press state-list drawable and
 * styling each GradientDrawable child with colors or a gradient, a stroke, corners, a shape and
 * padding. getInstance returns one shared instance and resets every setting. Callers chain setters
 * and finish with applyTo or applyToViews, and all callers share the same settings. Sizes passed
 * to setters are in dp and are stored as pixels. From Android Q the padding goes on the drawable;
 * below Q it goes on the view.
 */
package app.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.schteaapp.R;

public class DrawableBuilder {
    /**
     * Created once from the first caller's context and reused afterwards; that context supplies
     * resources, colors and display density for every later build.
     */
    private static DrawableBuilder instance;

    private int shape;
    private int secondaryColor;
    private int primaryColor;
    private boolean useCornerRadii;
    private float cornerRadius;
    private float topLeftRadius;
    private float topRightRadius;
    private float bottomLeftRadius;
    private float bottomRightRadius;
    private boolean hasPadding;
    private float paddingTop;
    private float paddingBottom;
    private float paddingLeft;
    private float paddingRight;
    private int strokeColor;
    private int secondaryStrokeColor;
    private float strokeWidth;
    private float secondaryStrokeWidth;
    private final String TAG = "DrawableTools";
    private int[] gradientColors;
    private GradientDrawable.Orientation gradientOrientation;
    private boolean useGradient;
    private Context context;

    /**
     * Every call clears all settings, so any chain started earlier on the shared instance loses
     * what it had set.
     */
    public static DrawableBuilder getInstance(Context context) {
        if (instance == null) {
            instance = new DrawableBuilder(context);
        }
        instance.resetState();
        return instance;
    }

    private DrawableBuilder(Context context) {
        this.context = context;
    }

    /**
     * Defaults: color 0 (transparent), no stroke, no padding override, empty gradient colors with
     * left-to-right orientation, and a corner radius of 2 that is used as raw pixels because it is
     * not converted.
     */
    private void resetState() {
        shape = 0;
        primaryColor = 0;
        secondaryColor = 0;
        useCornerRadii = false;
        cornerRadius = 2;
        topLeftRadius = 0;
        topRightRadius = 0;
        bottomLeftRadius = 0;
        bottomRightRadius = 0;
        hasPadding = false;
        paddingTop = 0;
        paddingBottom = 0;
        paddingLeft = 0;
        paddingRight = 0;
        strokeColor = 0;
        strokeWidth = 0;
        secondaryStrokeColor = 0;
        secondaryStrokeWidth = 0;
        useGradient = false;
        gradientColors = new int[]{};
        gradientOrientation = GradientDrawable.Orientation.LEFT_RIGHT;
    }

    private Drawable buildDrawable() {
        // Each build loads the resource again; mutate() below keeps these changes from reaching
        // other drawables that share the resource's constant state.
        Drawable drawable = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.pub_btn_press);

        try {
            StateListDrawable stateListDrawable = (StateListDrawable) drawable.mutate();
            Drawable.ConstantState state = stateListDrawable.getConstantState();
            // The children are read by calling getChildren on the constant state through
            // reflection. A child that is not a GradientDrawable, or a failed lookup, is caught
            // below, and the drawable is returned with only the styling applied before the
            // failure.
            Method method = state.getClass().getMethod("getChildren");
            method.setAccessible(true);
            Drawable[] drawableArr = (Drawable[]) method.invoke(state);

            for (int i = 0; i < drawableArr.length; i++) {

                GradientDrawable gradientDrawable = (GradientDrawable) drawableArr[i];
                // A null child ends the build early and returns the drawable with only the earlier
                // children styled.
                if (gradientDrawable == null) {
                    return drawable;
                }

                // In gradient mode every child gets the same colors, orientation and primary
                // stroke. Otherwise child 0 gets primaryColor and the primary stroke, and every
                // later child gets secondaryColor and the secondary stroke.
                if (useGradient) {
                    gradientDrawable.setColors(gradientColors);
                    gradientDrawable.setOrientation(gradientOrientation);
                    // Stroke widths are rounded to whole pixels; for example, 1 dp at density 1.5
                    // is 1.5 px and becomes 2.
                    gradientDrawable.setStroke(Math.round(strokeWidth), strokeColor);
                } else {
                    if (i == 0) {
                        gradientDrawable.setColor(primaryColor);
                        gradientDrawable.setStroke(Math.round(strokeWidth), strokeColor);
                    } else {
                        gradientDrawable.setColor(secondaryColor);
                        gradientDrawable.setStroke(Math.round(secondaryStrokeWidth), secondaryStrokeColor);
                    }
                }

                if (!useCornerRadii) {
                    gradientDrawable.setCornerRadius(cornerRadius);
                } else {
                    // setCornerRadii takes x/y pairs in the order top-left, top-right,
                    // bottom-right, bottom-left, so each corner's radius fills two slots.
                    float[] radii = new float[8];
                    radii[0] = radii[1] = topLeftRadius;
                    radii[2] = radii[3] = topRightRadius;
                    radii[4] = radii[5] = bottomRightRadius;
                    radii[6] = radii[7] = bottomLeftRadius;
                    gradientDrawable.setCornerRadii(radii);
                }

                // Drawable padding can only be set from Android Q; below Q the apply methods pad
                // the view instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    gradientDrawable.setPadding(Math.round(paddingLeft), Math.round(paddingTop), Math.round(paddingRight), Math.round(paddingBottom));
                }
                // A shape of 0, the default, keeps each child's existing shape;
                // GradientDrawable.RECTANGLE is also 0, so passing it has the same effect.
                if (shape != 0) {
                    gradientDrawable.setShape(shape);
                }
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return drawable;
    }


    /**
     * getDimension returns pixels, so the value is converted back to dp for use with the dp-based
     * setters.
     */
    public float getDimensionDp(int dimen) {
        return DisplayUtils.pxToDp(context.getResources().getDimension(dimen), context);
    }

    public DrawableBuilder clear() {
        resetState();
        return this;
    }

    public DrawableBuilder solidColorRes(int colorRes) {
        return solidColor(context.getColor(colorRes));
    }

    /**
     * A blank hex string is ignored and the current colors stay; an invalid one throws
     * IllegalArgumentException from Color.parseColor. The other hex setters follow the same rule.
     */
    public DrawableBuilder solidColorHex(String hexColor) {
        if (StringUtil.isBlank(hexColor)) {
            return this;
        }
        return solidColor(Color.parseColor(hexColor));
    }

    /**
     * Uses one color for both the first child and the later ones and turns gradient mode off; a
     * later gradient call turns it back on.
     */
    public DrawableBuilder solidColor(int color) {
        primaryColor = color;
        secondaryColor = color;
        useGradient = false;
        return this;
    }

    /**
     * Switches to per-corner radii, each converted from dp; a later cornerRadiusPx call switches
     * back to a single radius for all corners.
     */
    public DrawableBuilder cornerRadii(
            float topLeft, float topRight, float bottomLeft, float bottomRight) {
        useCornerRadii = true;
        topLeftRadius = DisplayUtils.dpToPx(topLeft, context);
        topRightRadius = DisplayUtils.dpToPx(topRight, context);
        bottomLeftRadius = DisplayUtils.dpToPx(bottomLeft, context);
        bottomRightRadius = DisplayUtils.dpToPx(bottomRight, context);
        return this;
    }

    public DrawableBuilder gradientColorsHex(String[] colorsHex, GradientDrawable.Orientation orientation) {
        // An empty array is ignored. An
        // invalid hex string throws IllegalArgumentException.
        if (colorsHex == null || colorsHex.length == 0) {
            return this;
        }
        int[] colors = new int[colorsHex.length];
        for (int i = 0; i < colorsHex.length; i++) {
            colors[i] = Color.parseColor(colorsHex[i]);
        }
        return gradient(colors, orientation);
    }

    public DrawableBuilder gradient(int[] colors, GradientDrawable.Orientation orientation) {
        gradientColors = colors;
        useGradient = true;
        gradientOrientation = orientation;
        return this;
    }

    /**
     * Each view gets its own freshly built drawable. Below Android Q, when no padding was set, the
     * view's current padding is read and written back unchanged; when padding was set, the view
     * receives it.
     */
    public void applyToViews(View... views) {
        for (View view : views) {
            view.setBackground(buildDrawable());
            if (!hasPadding) {
                paddingLeft = view.getPaddingLeft();
                paddingRight = view.getPaddingRight();
                paddingTop = view.getPaddingTop();
                paddingBottom = view.getPaddingBottom();
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                view.setPadding(
                        Math.round(paddingLeft),
                        Math.round(paddingTop),
                        Math.round(paddingRight),
                        Math.round(paddingBottom));
            }
        }
    }

    public DrawableBuilder cornerRadius(float radius) {
        return padding(radius, radius, radius, radius);
    }

    /**
     * Arguments run top, bottom, left, right, unlike View.setPadding's left, top, right, bottom.
     * hasPadding is false only when the four values sum to zero, and the apply methods then keep
     * each view's own padding. Example: padding(4, 4, 8, 8) at density 2 stores 8, 8, 16 and 16
     * px.
     */
    public DrawableBuilder padding(float top, float bottom, float left, float right) {
        if (top + bottom + left + right == 0) {
            hasPadding = false;
        } else {
            hasPadding = true;
        }
        paddingTop = DisplayUtils.dpToPx(top, context);
        paddingBottom = DisplayUtils.dpToPx(bottom, context);
        paddingLeft = DisplayUtils.dpToPx(left, context);
        paddingRight = DisplayUtils.dpToPx(right, context);
        return this;
    }

    public DrawableBuilder colorPairHex(String colorHex1, String colorHex2) {
        if (StringUtil.isBlank(colorHex1) || StringUtil.isBlank(colorHex2)) {
            return this;
        }
        return colorPair(Color.parseColor(colorHex1), Color.parseColor(colorHex2));
    }

    /**
     * normalColor goes to child 0 and pressedColor to every later child; gradient mode is switched
     * off.
     */
    public DrawableBuilder colorPair(int normalColor, int pressedColor) {
        this.primaryColor = normalColor;
        this.secondaryColor = pressedColor;
        useGradient = false;
        return this;
    }

    public DrawableBuilder secondaryStrokeHex(float strokeWidth, String secondaryStrokeColorHex) {
        if (StringUtil.isBlank(secondaryStrokeColorHex)) {
            return this;
        }
        return secondaryStroke(strokeWidth, Color.parseColor(secondaryStrokeColorHex));
    }

    /**
     * The secondary stroke styles the children after the first, and only when gradient mode is
     * off.
     */
    public DrawableBuilder secondaryStroke(float strokeWidth, int secondaryStrokeColor) {
        secondaryStrokeWidth = DisplayUtils.dpToPx(strokeWidth, context);
        this.secondaryStrokeColor = secondaryStrokeColor;
        return this;
    }

    /**
     * radius is converted from dp and applies to all four corners; for example, 4 dp at density 3
     * gives 12 px.
     */
    public DrawableBuilder cornerRadiusPx(float radius) {
        useCornerRadii = false;
        cornerRadius = DisplayUtils.dpToPx(radius, context);
        return this;
    }

    public DrawableBuilder shape(int shape) {
        this.shape = shape;
        return this;
    }

    public DrawableBuilder strokeHex(float strokeWidth, String hexColor) {
        if (StringUtil.isBlank(hexColor)) {
            return this;
        }
        return stroke(strokeWidth, Color.parseColor(hexColor));
    }

    /**
     * The primary stroke styles child 0, or every child in gradient mode.
     */
    public DrawableBuilder stroke(float strokeWidth, int strokeColor) {
        this.strokeWidth = DisplayUtils.dpToPx(strokeWidth, context);
        this.strokeColor = strokeColor;
        return this;
    }

    /**
     * Does the same as one pass of applyToViews, for a single view.
     */
    public void applyTo(View view) {
        view.setBackground(buildDrawable());
        if (!hasPadding) {
            paddingLeft = view.getPaddingLeft();
            paddingRight = view.getPaddingRight();
            paddingTop = view.getPaddingTop();
            paddingBottom = view.getPaddingBottom();
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            view.setPadding(Math.round(paddingLeft), Math.round(paddingTop), Math.round(paddingRight), Math.round(paddingBottom));
        }
    }
}
