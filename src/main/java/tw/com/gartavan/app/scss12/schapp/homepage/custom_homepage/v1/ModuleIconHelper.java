/*
 * Chooses drawables for homepage modules: a fixed icon per known shortcut title, and an alternate
 * version of any icon found by a naming suffix.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v1;

import android.content.Context;

import tw.com.gartavan.app.scss12.schteaapp.R;

public class ModuleIconHelper {


    /**
     * The four known titles get their own icons; any other title gets the default models icon.
     */
    static int getHotKeyIcon(String moduleName) {
        int src;
        switch (moduleName) {
            case "線上打卡":
                src = R.drawable.icon_hotkey_punch;
                break;
            case "教師請假":
                src = R.drawable.icon_hotkey_tea_leave;
                break;
            case "學生請假":
                src = R.drawable.icon_hotkey_std_leave;
                break;
            case "設備報修":
                src = R.drawable.icon_hotkey_maintain;
                break;
            default:
                src = R.drawable.icon_models_blue;

        }
        return src;
    }

    /**
     * Adds "_module_v1" to the resource's entry name, so "icon_a" becomes "icon_a_module_v1". When
     * no drawable has that name, getIdentifier returns 0 and the original id is kept.
     */
    static int resolveModuleIcon(Context context, int iconRes) {
        String originalName = context.getResources().getResourceEntryName(iconRes); // 原始名稱
        String newName = originalName + "_module_v1"; // 新的名稱

        int resId = context.getResources().getIdentifier(newName, "drawable", context.getPackageName());
        return resId != 0 ? resId : iconRes; // 如果找不到新圖示，就用原本的
    }
}
