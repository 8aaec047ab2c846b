/*
 * Reads styled attribute values (colors, tints, dimensions, drawables and text appearances) out of
 * a TypedArray or TintTypedArray and checks the device font scale. Each color and drawable
 * resolver first tries AppCompatResources when the attribute holds a resource id, and falls back
 * to the array's own getter when there is no id or that lookup returns null. The dimension
 * resolver follows theme-attribute references through the context's theme. The class keeps no
 * state; every method works only on its arguments.
 */
package app.attrs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.TintTypedArray;

import com.google.android.material.resources.TextAppearance;

public class AttrResolver {
    /**
     * A literal color in the attribute has no resource id, so getResourceId returns 0 and the
     * array's own getColorStateList handles it.
     */
    public static ColorStateList resolveColorStateList(Context context, TypedArray typedArray, int index){
        if (typedArray.hasValue(index)){
            int resourceId = typedArray.getResourceId(index,0);
            if (resourceId !=0) {
                ColorStateList csl = AppCompatResources.getColorStateList(context,resourceId);
                if (csl != null){
                    return csl;
                }
            }
        }
        return typedArray.getColorStateList(index);
    }

    /**
     * Same lookup order as resolveColorStateList, applied to a TintTypedArray.
     */
    public static ColorStateList resolveTintColorStateList(Context context, TintTypedArray tintType, int index){
        if (tintType.hasValue(index)){
            int resourceId = tintType.getResourceId(index,0);
            if (resourceId !=0){
                ColorStateList csl = AppCompatResources.getColorStateList(context,resourceId);
                if (csl != null){
                    return csl;
                }
            }
        }
        return tintType.getColorStateList(index);
    }

    public static int resolveDimensionPixelSize(Context context,TypedArray types, int index,int defaultValue){
        TypedValue value = new TypedValue();
        // A TYPE_ATTRIBUTE value is a reference to a theme attribute and value.data holds that
        // attribute's id, so it is looked up in a one-entry styled array from the current theme.
        if (types.getValue(index,value) && value.type == TypedValue.TYPE_ATTRIBUTE){
            TypedArray a2 = context.getTheme().obtainStyledAttributes(new int[]{
                    value.data
            });
            int dimension = a2.getDimensionPixelSize(0,defaultValue);
            // The temporary array is recycled before returning, so only the extracted pixel size
            // escapes.
            a2.recycle();
            return dimension;
        }else {
           return types.getDimensionPixelSize(index,defaultValue);
        }
    }

    public static Drawable resolveDrawable(Context context,TypedArray types,int index){
        if (types.hasValue(index)){
            int resourceId = types.getResourceId(index,0);
            if (resourceId != 0){
                Drawable drawable = AppCompatResources.getDrawable(context,resourceId);
                if (drawable != null){
                    return drawable;
                }
            }
        }
        return types.getDrawable(index);
    }
    /**
     * Returns index when the array has a value there, otherwise defaultIndex, so callers can fall
     * back to an alternate attribute.
     */
    static int getIndexOrDefault(TypedArray typedArray, int index, int defaultIndex){
        return typedArray.hasValue(index) ? index : defaultIndex;
    }

    /**
     * Returns null when the attribute is unset or has no resource id; callers must handle that.
     */
    public static TextAppearance resolveThemeWrapper(Context context,TypedArray typedArray,int index){
        if (typedArray.hasValue(index)){
            int resourceID = typedArray.getResourceId(index, 0);
            if (resourceID != 0){
                return new TextAppearance(context,resourceID);
            }
        }
        return null;
    }

    public static boolean isLargeFontScale(Context context) {
        float fontScale = context.getResources().getConfiguration().fontScale;
        // For example, a fontScale of 1.3 counts as large and 1.15 does not.
        return fontScale >= 1.3f;
    }

    public static boolean isExtraLargeFontScale(Context context) {
        float fontScale = context.getResources().getConfiguration().fontScale;
        // Any scale of 2.0 or more passes both this check and isLargeFontScale.
        return fontScale >= 2.0f;
    }

}
