/*
 * Drives the custom homepage screen. It builds the tab menu for the signed-in user's role, swaps
 * the content area and header when a tab is chosen, and shows a role-switch dialog backed by a
 * RecyclerView adapter. onCreate binds views, creates the tab fragments and sizes the background
 * image, while the base activity calls back into buildMenuItems, refreshRoleUi, setTabVisibility
 * and initSubclassViews. State is shared across these methods: tab positions index into menuItems,
 * and the dialog, its adapter and the confirm button all read and write roleItems and
 * selectedIndex. Network replies come back through onSuccess, keyed by the api label given when
 * the request was sent, and the app's font scale is forced while this screen is resumed and handed
 * back to the system value on pause and destroy.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v1;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import data.ClassRepository;
import data.DomainRegistry;
import data.PreferenceHelper;
import app.session.SessionManager;
import data.StudentRepository;

import app.homepage.MainBaseActivity;

import app.channel.AppChannelFragment;

import app.bigdata.BigDataFragment;
import app.bigdata.StatisticFragment;

import app.core.Logger;
import app.core.MenuActionListener;
import app.core.NavigationBarFragment;
import app.core.SchoolApp;
import app.core.SwitchTabFragment;

import app.dialog.CustomerServiceDialog;

import app.net.AuthApi;

import app.setting.SettingFragment;

import app.util.DisplayUtils;
import app.util.DrawableBuilder;

import app.variant.AppVariant;

import model.ClassInfo;
import model.DomainInfo;
import model.StudentInfo;

import search.SchoolSearchFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.schapp.account.AccountLoginActivity;
import tw.com.gartavan.app.scss12.schapp.account.QrcodeCheckActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.guide.GuideActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting.SettingActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.StdInfoActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.AvatarLoader;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageCapture;
import tw.com.gartavan.app.scss12.schteaapp.R;

import java.util.ArrayList;
import java.util.List;

public class HomepageActivityV1 extends MainBaseActivity implements MenuActionListener {
    /**
     * Simple class name used as the log tag, taken from after the last dot of the full name; e.g.
     * "a.b.HomepageActivityV1" becomes "HomepageActivityV1". A name with no dot gives lastIndexOf
     * -1, so the whole name is kept.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    /**
     * Container that holds the header bar fragment built in initSubclassViews; it is also measured
     * to size bgPic, and it is made invisible on the setting tab.
     */
    private View modelTopLayout;
    /**
     * Spacer that onTabSelect hides on every switch and then shows again only for the apps, cards
     * and setting tabs.
     */
    private AlleTextView spaceView;

    private RelativeLayout topBg;
    private LinearLayout userdataLayout;
    private LinearLayout guestLayout;
    private LinearLayout eduPointSumLayout;

    private AlleTextView posNameText;
    private RoundedImageView picView;
    private AlleTextView nameText;
    private AlleTextView roleText;
    private AlleTextView gotoRegister;
    private AlleTextView dayText;

    private AlleTextView eduPointAllPointText;

    private ImageView bgPic;

    private ConstraintLayout informationLayout;

    private LinearLayout settingLayout;
    private AlleTextView versionText;
    private AlleTextView consumerText;
    private AlleTextView consumerPhoneText;
    private AlleTextView consumerMailText;

    /**
     * -1 means no row is chosen. showRoleDialog points it at the current role's row, a tap on a
     * row moves it, and the confirm button passes it to switchRole. When no row matches the
     * current caIndex, it keeps whatever value it had from the last opening.
     */
    private int selectedIndex = -1;  //紀錄選取的index
    private DrawableBuilder shapeBuilder;

    /**
     * Spacing values read once in onCreate through the shape builder and reused for corner radii
     * and padding; they must be read before styleRoleText or the role adapter run, or those would
     * see 0.
     */
    private float marginQuarter;
    private float marginHalf;
    private float margin;
    private float marginPlusHalf;
    private float marginDouble;

    private SettingFragment settingFragment;

    /**
     * Font scale the system had at creation, put back on pause and destroy so the shared resources
     * do not keep this screen's scale.
     */
    private float systemFontScale;
    /**
     * Scale forced while this screen is in front; at 1.0, text here does not follow the user's
     * system font size setting.
     */
    private float appFontScale = 1.0f;

    /**
     * Handler for the header bar icon; opens the same role dialog as the side menu's switch_role
     * action.
     */
    private void onSwitchRoleClick(View view) {
        showRoleDialog();
    }

    /**
     * Starts the QR code screen only when ImageCapture.checkPermission returns true; otherwise
     * this handler starts nothing.
     */
    private void onQrcodeClick(View view) {
        if (ImageCapture.checkPermission(HomepageActivityV1.this)) {
            Intent locationIntent = new Intent(HomepageActivityV1.this, QrcodeCheckActivity.class);
            startActivity(locationIntent);
        }
    }

    /**
     * Builds a new helper on each tap and lets it show the customer service dialog over this
     * activity.
     */
    private void onEarphoneClick(View view) {
        CustomerServiceDialog serviceDialog = new CustomerServiceDialog();
        serviceDialog.showCustomerServiceDialog(HomepageActivityV1.this);
    }

    /**
     * Writes the scale into the resource configuration and recomputes scaledDensity as fontScale
     * times density, so sp-sized text follows it. For example, density 3.0 and scale 1.0 give
     * scaledDensity 3.0 whatever the system font size is. onCreate, onResume, onPause and
     * onDestroy switch between appFontScale and systemFontScale through this method.
     */
    private void applyFontScale(float scale) {
        Configuration configuration = getResources().getConfiguration();

        configuration.fontScale = scale;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        getBaseContext().getResources().updateConfiguration(configuration, metrics);
    }

    /**
     * Gives the header role badge a white rounded outline and padding, both based on marginHalf,
     * so it has to run after onCreate has read the margins.
     */
    private void styleRoleText() {
        shapeBuilder.clear()
                .cornerRadiusPx(marginHalf)
                .strokeHex(1, "#ffffff")
                .secondaryStrokeHex(1, "#ffffff")
                .padding(0, 0, marginHalf, marginHalf)
                .applyTo(roleText);
    }

    /**
     * Hides the points box when the stored "app-edu-point" preference is exactly "0" or the build
     * does not match variant 3. Any other value, including null, leaves it shown on a matching
     * build, and then a request for this month's total is sent; the reply fills
     * eduPointAllPointText in onSuccess.
     */
    private void updateEduPointVisibility() {
        if ("0".equals(PreferenceHelper.getInstance().getString("app-edu-point"))
                || !AppVariant.matchesAnyVariant(3)) {
            eduPointSumLayout.setVisibility(View.GONE);
            return;
        }

        eduPointSumLayout.setVisibility(View.VISIBLE);
        requestBonus("this_month");
    }

    /**
     * Looks up the views from homepage_main_v1, so it has to run after setContentView;
     * drawerLayout, rootLayout and contentContainer are inherited fields that are filled here too.
     */
    private void bindViews() {
        modelTopLayout = findViewById(R.id.modeltopLayout);
        drawerLayout = findViewById(R.id.drawer_layout);

        rootLayout = findViewById(R.id.bg);
        contentContainer = findViewById(R.id.container);

        spaceView = findViewById(R.id.spaceView);

        topBg = findViewById(R.id.topBg);
        picView = findViewById(R.id.picView);
        userdataLayout = findViewById(R.id.userdataLayout);
        guestLayout = findViewById(R.id.guestLayout);

        nameText = findViewById(R.id.nameText);
        roleText = findViewById(R.id.roleText);
        dayText = findViewById(R.id.dayText);
        posNameText = findViewById(R.id.posenameText);
        gotoRegister = findViewById(R.id.gotoRegister);

        eduPointSumLayout = findViewById(R.id.edu_point_sum_point_layout);
        eduPointAllPointText = findViewById(R.id.tv_edu_point_all_point);

        bgPic = findViewById(R.id.bgPic);

        informationLayout = findViewById(R.id.informationLayout);

        settingLayout = findViewById(R.id.settingLayout);
        versionText = findViewById(R.id.versionText);
        consumerText = findViewById(R.id.consumerText);
        consumerPhoneText = findViewById(R.id.consumerPhoneText);
        consumerMailText = findViewById(R.id.consumerMailText);
    }

    /**
     * Fills the setting tab's contact and version area. It runs each time that tab is opened, so
     * the texts and the mail click listener are set again on each visit. The contact lines are
     * replaced only for one package name; other builds keep the layout's own texts.
     */
    private void bindContactInfo() {
        if (getPackageName().equals("tw.com.ischool.ntpc")) {
            consumerText.setText("週一至週五 08:30-12:00 13:30-17:00");
            consumerPhoneText.setText("(02)55550000 分機100");
            consumerMailText.setText("appservice@support.example");
        }

        // Shows versionTitle, or the region name when the title is blank, followed by a fixed note
        // about the minimum Android version.
        versionText.setText("目前版本 " + (StringUtil.isBlank(versionTitle) ? appSettings.getRegion() : versionTitle)
                + "\n為提供順暢的使用體驗，敬請使用Android7以上版本");

        consumerMailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the older android.text.ClipboardManager; its setText puts the e-mail
                // address currently shown onto the clipboard.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(consumerMailText.getText());

                Toast.makeText(HomepageActivityV1.this, "客服Email已複製到剪貼簿", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Login button for guests. A second tap inside the app's rapid-click window is dropped, so
     * only one login screen opens.
     */
    private void bindLoginClick() {
        gotoRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 連續點擊無效
                if (SchoolApp.getInstance().isRapidClick()) {
                    return;
                }

                // 登入/註冊按鈕按下
                Intent intent = new Intent(HomepageActivityV1.this, AccountLoginActivity.class);
                // Tells the login screen that it was opened from the homepage.
                intent.putExtra("from_homepage", true);
                startActivity(intent);
            }
        });
    }

    /**
     * Posts {"method": method} to the bonus select endpoint with the stored auth code.
     * "select_bonus" is the label that onSuccess matches to read the reply. A JSONException while
     * building the body skips the request and is only printed.
     */
    private void requestBonus(String method) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("method", method);

            AuthApi authapi = new AuthApi(HomepageActivityV1.this);
            authapi.postRequestWithCount("select_bonus",
                    appSettings.getTargetUrlBase(),
                    "web-edu-point/service/oauth_data/bonus/select",
                    obj,
                    appSettings.getAuthCode(),
                    1
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the tab list in display order. The order matters because onTabSelect and onMenuAction
     * look entries up by position. For example, a "par" user on a non-debug build without the
     * statistic modules gets apps, cards and eduannpush at positions 0, 1 and 2.
     */
    @Override
    protected List<JSONObject> buildMenuItems() {
        menuItems = new ArrayList<>();
        // True only when the role is "sch" and the school flag is set; both statistic tabs need it
        // unless debugFlag is on.
        boolean schFlag = userInfo.getRole().equals("sch") && appSettings.hasSchoolFlag();

        try {
            String userRole = userInfo.getRole();

            menuItems.add(createMenuItem("apps", "首頁", R.drawable.icon_homepage_v1, R.drawable.icon_homepage_selected_v1, R.drawable.icon_homepage_white));

            // crd and tourist users get no cards tab, and debug builds also drop it; every path
            // adds the broadcast tab with its unread count.
            if (userRole.equals("crd") || userRole.equals("tourist") || appSettings.debugFlag) {
                menuItems.add(buildMenuItem("eduannpush", "教育放送臺", R.drawable.icon_station_v1, R.drawable.icon_station_selected_v1, R.drawable.icon_station_white, unreadCount));
            } else {
                menuItems.add(createMenuItem("cards", "校務大小事", R.drawable.icon_models_v1, R.drawable.icon_models_selected_v1, R.drawable.icon_models_white));
                menuItems.add(buildMenuItem("eduannpush", "教育放送臺", R.drawable.icon_station_v1, R.drawable.icon_station_selected_v1, R.drawable.icon_station_white, unreadCount));
            }

            // Because && binds tighter than ||, debugFlag alone is enough. Otherwise the module
            // must exist, schFlag must hold and the user id must differ from one fixed id.
            if (appSettings.debugFlag || appSettings.getModuleMap().containsKey("app-statistic") && schFlag && !userInfo.getIdno().equals("X0000000")) {
                menuItems.add(createMenuItem("statistic", "統計", R.drawable.icon_stat_grey, R.drawable.icon_stat_blue, R.drawable.icon_stat_white));
            }

            // Same pattern without the id check: either debugFlag, or the module together with
            // schFlag.
            if (appSettings.debugFlag || appSettings.getModuleMap().containsKey("app-statistic-new") && schFlag) {
                menuItems.add(createMenuItem("statistic_new", "大數據", R.drawable.icon_stat_grey, R.drawable.icon_stat_blue, R.drawable.icon_stat_white));
            }

            // 設定功能放於最後
            if (getPackageName().equals("tw.com.ischool.ntpc")) {
                // The setting tab is added only for one package name, and it stays the last entry.
                menuItems.add(createMenuItem("setting", "設定", R.drawable.icon_setting_v1, R.drawable.icon_setting_selected_v1, R.drawable.icon_setting_white));
            }
        } catch (JSONException e) {
            // A JSONException stops further items from being added, but the items added so far are
            // still stored and returned.
            e.printStackTrace();
        }

        appSettings.setMenuExtras(menuItems);

        return menuItems;
    }

    @Override
    protected void refreshRoleUi() {
        try {
            roleText.setVisibility(View.VISIBLE);
            nameText.setText(userInfo.getName());

            String role = userInfo.getRole();

            // Starts from the default picture. The sch and sol branches, and the par and std
            // branches when a student record is found, then load a real photo; crd and tourist
            // keep this one.
            picView.setImageResource(R.drawable.icon_account_default);

            // The theme colour is applied first and then replaced by a transparent colour for one
            // package name, so that build never shows the theme colour here.
            int bgColor = SessionManager.getInstance(this).getThemeColor();
            topBg.setBackgroundColor(bgColor);

            if (getPackageName().equals("tw.com.ischool.ntpc")) {
                topBg.setBackgroundColor(Color.parseColor("#00000000"));
            }

            // Each branch that sets posNameText also passes the same text to
            // menuFragment.setPosName, so the header and the side menu stay in step. The whole
            // body sits inside a catch of Exception, so a failure part way through, such as a null
            // role, leaves the rest of the header unchanged and is only printed.
            if (role.equals("sch")) {
                roleText.setText("教師");

                String posName = userInfo.getPosName();
                // Only the first domain whose caIndex matches is used. A non-empty pro class name
                // is added in brackets; e.g. position "A" and class "B" give "A(B)". An empty list
                // leaves the position name unchanged.
                List<DomainInfo> domainList = DomainRegistry.getInstance(this).findByCaIndex(userInfo.getCaIndex());
                if (domainList.size() > 0) {
                    DomainInfo domain = domainList.get(0);

                    if (!domain.getProClassName().isEmpty()) {
                        posName = String.format("%s(%s)", posName, domain.getProClassName());
                    }
                }

                posNameText.setText(posName);
                menuFragment.setPosName(posName);
                AvatarLoader.loadPhotoForCurrentUser(picView);
            } else if (role.equals("sol")) {
                // sol users show their stored position name directly, with no domain lookup.
                roleText.setText("志工");

                posNameText.setText(userInfo.getPosName());
                menuFragment.setPosName(userInfo.getPosName());
                AvatarLoader.loadPhotoForCurrentUser(picView);
            } else if (role.equals("par")) {
                roleText.setText("家長");
                // par users see the student they selected. That data exists only once rolesLoaded
                // is set, so before that a loading message is shown.
                String userId = userInfo.getSelectedStudentId();
                String clsName = "";

                if (rolesLoaded) {
                    StudentRepository studentRepo = StudentRepository.getInstance(this);
                    StudentInfo student = studentRepo.findById(userId);

                    if (student != null) {
                        String clsId = student.getClassId();
                        String schNo = student.getSchNo();
                        String no = student.getSeatNo();

                        ClassRepository classRepo = ClassRepository.getInstance(this);
                        // Classes are keyed by the school number followed by the class id, e.g.
                        // "014" and "301" give "014301".
                        ClassInfo classInfo = classRepo.findClass(schNo.concat(clsId));

                        if (classInfo != null) {
                            clsName = classInfo.getClassName();

                            // The class name and seat number run together, followed by the
                            // student's name, and a null class name prints as empty. For example,
                            // "301", seat "12" and name "N" give "30112號 N".
                            String desc = String.format("%s%s號 %s",
                                    classInfo.getClassName() != null ? classInfo.getClassName() : "", no, student.getName()
                            );

                            // For three package names, the student number is added on a second
                            // line.
                            if (getPackageName().equals("tw.com.ischool.ntpc") || getPackageName().equals("tw.com.gartavan.app.scss12.schteaapp") || getPackageName().equals("tw.com.gartavan.app.scss12.schapp")) {
                                desc += String.format("\n學號" + "%s", student.getStudentNo());
                            }

                            posNameText.setText(desc);
                            menuFragment.setPosName(desc);

                        } else {
                            // Without class data, only the seat number and the name are shown.
                            String pos = String.format("%s號 %s", no, student.getName());

                            if (getPackageName().equals("tw.com.ischool.ntpc") || getPackageName().equals("tw.com.gartavan.app.scss12.schteaapp") || getPackageName().equals("tw.com.gartavan.app.scss12.schapp")) {
                                pos += String.format("\n學號" + "%s", student.getStudentNo());
                            }

                            posNameText.setText(pos);
                            menuFragment.setPosName(pos);
                        }

                        // The par header photo is the selected student's picture.
                        AvatarLoader.showStdPhoto(picView, null, student.getPic());

                        // Copied into a final local because the anonymous listener below can only
                        // capture effectively final variables, and clsName is reassigned above.
                        String finalClsName = clsName;
                        picView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The student detail screen opens only when the module map has
                                // "stdbasicmgt_direct"; otherwise a tap does nothing.
                                if (SchoolApp.getInstance().getModuleMap().containsKey("stdbasicmgt_direct")) {
                                    Intent intent = new Intent(HomepageActivityV1.this, StdInfoActivity.class);
                                    intent.putExtra("idno", student.getIdno());
                                    intent.putExtra("classname", finalClsName);
                                    intent.putExtra("no", student.getSeatNo());
                                    intent.putExtra("name", student.getName());
                                    startActivity(intent);
                                }
                            }
                        });

                        userdataLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // A tap on the user data area acts as a tap on the photo, so both
                                // go through the same module check.
                                picView.performClick();
                            }
                        });
                    } else {
                        // Shown when rolesLoaded is set but no student matches the selected id.
                        posNameText.setText("暫無學生資料");
                        menuFragment.setPosName("暫無學生資料");
                    }
                } else {
                    posNameText.setText("學生資料載入中");
                    menuFragment.setPosName("學生資料載入中");
                }
            } else if (role.equals("std")) {
                roleText.setText("學生");

                if (rolesLoaded) {
                    StudentRepository studentRepo = StudentRepository.getInstance(this);
                    // std users look up their own record by getStudentId and use the same school
                    // number plus class id key as the par branch.
                    StudentInfo studentInfo = studentRepo.findById(userInfo.getStudentId());

                    if (studentInfo != null) {
                        String clsId = studentInfo.getClassId();
                        String schNo = studentInfo.getSchNo();
                        String no = studentInfo.getSeatNo();

                        ClassRepository clsRepo = ClassRepository.getInstance(this);
                        ClassInfo class_ = clsRepo.findClass(schNo.concat(clsId));

                        // When the class lookup fails, this branch does not rewrite the position
                        // text, so it keeps what it showed before.
                        if (class_ != null) {
                            String desc = String.format("%s %s號",
                                    class_.getClassName(), no
                            );

                            if (getPackageName().equals("tw.com.ischool.ntpc") || getPackageName().equals("tw.com.gartavan.app.scss12.schteaapp") || getPackageName().equals("tw.com.gartavan.app.scss12.schapp")) {
                                desc += String.format("\n學號" + "%s", studentInfo.getStudentNo());
                            }

                            posNameText.setText(desc);
                            menuFragment.setPosName(desc);
                        }

                        // Loaded whenever the student record exists, even if the class lookup
                        // failed.
                        AvatarLoader.loadPhotoForCurrentUser(picView);
                    }
                } else {
                    posNameText.setText("學生資料載入中");
                    menuFragment.setPosName("學生資料載入中");
                }

            } else if (role.equals("crd")) {
                // crd users show their stored position name; tourist users get no header text from
                // this method.
                roleText.setText("民眾");
                posNameText.setText(userInfo.getPosName());

                menuFragment.setPosName(userInfo.getPosName());
            } else if (role.equals("tourist")) {

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the header parts for the given visibility. tourist users see the guest layout with the
     * login button and never the photo or user data. Other roles see the photo and user data, and
     * the guest layout is set INVISIBLE so it still takes up its space.
     */
    @Override
    protected void setTabVisibility(int visibility) {
        String eduId = userInfo.getRole();

        if (eduId.equals("tourist")) {
            topBg.setVisibility(visibility);
            picView.setVisibility(View.GONE);
            guestLayout.setVisibility(visibility);
            userdataLayout.setVisibility(View.GONE);
        } else {
            topBg.setVisibility(visibility);
            picView.setVisibility(visibility);
            guestLayout.setVisibility(View.INVISIBLE);
            userdataLayout.setVisibility(visibility);
        }

    }

    /**
     * Handles side menu and tab actions by type. An unknown type does nothing apart from the
     * drawer check at the end.
     */
    @Override
    public void onMenuAction(String actionType, JSONObject menuItem, int position) {
        switch (actionType) {
            case "switch_role":
                showRoleDialog();
                break;
            case "guide":
                Intent guideIntent = new Intent(HomepageActivityV1.this, GuideActivity.class);
                startActivity(guideIntent);
                break;
            // Logout runs only after confirmation, through refreshSession(true); the neutral
            // button has a null listener and just closes the dialog.
            case "logout":
                AlertDialog.Builder logoutDialog = new AlertDialog.Builder(HomepageActivityV1.this);
                logoutDialog.setTitle(R.string.notice)
                        .setMessage("確認登出?")
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                refreshSession(true);
                            }
                        })
                        .setNeutralButton(R.string.cancel, null).show();
                break;
            case "setting":
                // The setting menu entry opens a separate activity that carries the version
                // strings, while the setting tab shows a fragment instead.
                Intent intent = new Intent(HomepageActivityV1.this, SettingActivity.class);
                intent.putExtra("versionTitle", versionTitle);
                intent.putExtra("versionContent", versionContent);
                startActivity(intent);

                break;
            case "about":
                AlertDialog.Builder aboutDialog = new AlertDialog.Builder(HomepageActivityV1.this);
                // A blank title falls back to the region name, and blank content falls back to a
                // fixed placeholder message.
                aboutDialog.setTitle(StringUtil.isBlank(versionTitle) ? appSettings.getRegion() : versionTitle);
                aboutDialog.setMessage(StringUtil.isBlank(versionContent) ? "尚無此版本資訊" : versionContent);
                aboutDialog.setPositiveButton("確定", null);
                AlertDialog alertDialog = aboutDialog.create();
                alertDialog.show();
                break;

            case "prog":
                // Program entries open through the apps grid fragment, which receives the menu
                // item together with activityLauncher.
                appsGridFragment.openProgramWithCallback(menuItem, activityLauncher);
                break;
            case "tab":
                // Moves the tab bar highlight and then runs onTabSelect so the content follows;
                // calling only one of them would leave the two out of step.
                switchTabFragment.selectTab(position);
                onTabSelect(position);
                break;
        }

        // Runs after every action type and closes the drawer only if it is open.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    /**
     * position indexes menuItems, so it has to match the order buildMenuItems used; an index past
     * the end throws. Tags without a case below get only the shared resets that follow plus
     * whatever super.onTabSelect does.
     */
    @Override
    public void onTabSelect(int position) {
        super.onTabSelect(position);

        JSONObject tabItem = menuItems.get(position);
        String tag = tabItem.optString("tag");

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.container);

        // Each switch first restores the header and hides the setting panel and the spacer, so no
        // earlier tab's state carries over; the matching case then turns on what it needs.
        modelTopLayout.setVisibility(View.VISIBLE);

        settingLayout.setVisibility(View.GONE);

        spaceView.setVisibility(View.GONE);

        // 調整margin
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) contentContainer.getLayoutParams();
        // For tabs other than apps and cards, the container's top margin is set to 0; for those
        // two tabs the margin is left as it is.
        if (!("apps".equals(tag))) {
            if (!("cards".equals(tag))) {
                layoutParams.topMargin = 0;
            }
        }

        switch (tag) {
            case "apps":
                rootLayout.setBackgroundColor(Color.TRANSPARENT);

                spaceView.setVisibility(View.VISIBLE);

                // Each visit to the apps tab decides the points box again, which can send a fresh
                // total request.
                updateEduPointVisibility();
                break;
            case "cards":
                rootLayout.setBackgroundColor(Color.TRANSPARENT);

                spaceView.setVisibility(View.VISIBLE);

                break;
            // The setting tab hides the header parts and shows the contact panel above the setting
            // fragment.
            case "setting":
                settingLayout.setVisibility(View.VISIBLE);

                spaceView.setVisibility(View.VISIBLE);

                modelTopLayout.setVisibility(View.INVISIBLE);
                picView.setVisibility(View.INVISIBLE);
                userdataLayout.setVisibility(View.INVISIBLE);
                guestLayout.setVisibility(View.INVISIBLE);

                bindContactInfo();

                rootLayout.setBackgroundColor(Color.TRANSPARENT);

                contentContainer.setVisibility(View.VISIBLE);

                Bundle bundle = new Bundle();
                bundle.putString("versionTitle", versionTitle);
                bundle.putString("versionContent", versionContent);
                Logger.log(className, "Bundle = " + bundle);

                // The version strings are handed over as a fragment result under the key "result".
                // FragmentManager holds a result until a listener for that key is set, so a
                // listener registered after the fragment attaches can still receive it.
                fragmentManager.setFragmentResult("result", bundle);

                // An empty container needs add, and otherwise replace swaps out the current
                // fragment. The same settingFragment instance created in onCreate is reused each
                // time.
                if (currentFragment == null) {
                    fragmentTransaction.add(R.id.container, settingFragment);
                    fragmentTransaction.commit();
                } else {
                    fragmentTransaction.replace(R.id.container, settingFragment);
                    fragmentTransaction.commit();
                }
                break;
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onFail(String api, String endpoint, JSONObject response) {
        super.onFail(api, endpoint, response);
    }

    @Override
    protected SwitchTabFragment createSwitchTabFragment(String[] tabs, int resSelected, int resUnselected) {
        return SwitchTabFragment.newInstance(tabs, resSelected, resUnselected, 4);
    }

    /**
     * After the base handling, a "select_bonus" reply shows bonus_total in the points box; optInt
     * gives 0 when the field is missing or not a number. Other api labels need no extra work here.
     */
    @Override
    public void onSuccess(String api, String endpoint, JSONObject response, JSONArray resultList) throws JSONException {
        super.onSuccess(api, endpoint, response, resultList);

        switch (api) {
            case "select_bonus":
                int bonusTotal = response.optInt("bonus_total");

                eduPointAllPointText.setText(String.valueOf(bonusTotal));

                break;
        }
    }

    @Override
    public void onFailure(JSONObject oauthData, String errorMessage) {
        super.onFailure(oauthData, errorMessage);
    }

    /**
     * The order of steps matters. The font scale is saved and replaced before super.onCreate so
     * resources loaded during creation use it, views are bound after setContentView, margins are
     * read before styleRoleText, and the fragments are created after bindViews because two of them
     * take contentContainer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        systemFontScale = getResources().getConfiguration().fontScale;
        applyFontScale(appFontScale);

        super.onCreate(savedInstanceState);
        currentInstance = this;
        NavigationBarFragment.newInstance(this).reset();
        setContentView(R.layout.homepage_main_v1);

        shapeBuilder = DrawableBuilder.getInstance(this);

        marginQuarter = shapeBuilder.getDimensionDp(R.dimen.margin_quarter);
        marginHalf = shapeBuilder.getDimensionDp(R.dimen.margin_half);
        margin = shapeBuilder.getDimensionDp(R.dimen.margin);
        marginPlusHalf = shapeBuilder.getDimensionDp(R.dimen.margin_plus_half);
        marginDouble = shapeBuilder.getDimensionDp(R.dimen.margin_double);

        bindViews();

        appsGridFragment = AppsFragment.newInstance(contentContainer);
        cardsFragment = HomeCardsFragment.newInstance(contentContainer);
        eduPushFragment = AppChannelFragment.newInstance();
        schoolSearchFragment = SchoolSearchFragment.newInstance();
        statisticFragment = StatisticFragment.newInstance();
        statisticNewFragment = BigDataFragment.newInstance();
        settingFragment = SettingFragment.newInstance();

        styleRoleText();
        bindLoginClick();

        // The user cannot open the drawer with a swipe; it stays closed unless code opens it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Sizes the background image from the header and the information panel. The listener is
        // never removed, so it runs on every layout pass.
        informationLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // measure(0, 0) passes UNSPECIFIED specs, so the header reports its natural
                // height.
                modelTopLayout.measure(0, 0);

                int _informationLayout_height = informationLayout.getHeight();
                int _modelTopLayout_height = modelTopLayout.getMeasuredHeight();
                // The height is the header height plus one and a half times the information panel
                // height, e.g. 120 + 200 × 1.5 = 420 px.
                int height = (int) (_modelTopLayout_height + (_informationLayout_height * 1.5));

                // Writing only when the value changes keeps repeated layout passes from setting
                // the same height again and filling the log.
                if (bgPic.getLayoutParams().height != height) {
                    bgPic.getLayoutParams().height = height;

                    Logger.log(className, "bgPic_height = " + bgPic.getLayoutParams().height);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Puts the system scale back after the base teardown, so the shared resources do not keep
        // this screen's scale.
        applyFontScale(systemFontScale);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Puts the system scale back whenever this screen leaves the front; onResume applies the
        // app scale again.
        applyFontScale(systemFontScale);
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyFontScale(appFontScale);
    }

    /**
     * Rebuilds roleItems from every stored domain on each call, marks the current one, and shows
     * the dialog whose adapter reads that list.
     */
    protected void showRoleDialog() {
        roleItems = new ArrayList<>();
        String curCa = userInfo.getCaIndex();

        List<DomainInfo> domainList = DomainRegistry.getInstance(this).getAll();
        for (DomainInfo domainInfo : domainList) {
            JSONObject item = new JSONObject();

            try {
                item.put("idno", userInfo.getIdno());
                item.put("posid", domainInfo.getPosId());
                item.put("posname", domainInfo.getPosName());
                item.put("ca_index", domainInfo.getCaIndex());
                item.put("name", domainInfo.getName());
                item.put("schno", domainInfo.getSchNo());
                item.put("schname", domainInfo.getSchName());
                item.put("seyear", domainInfo.getSeYear());
                item.put("sesem", domainInfo.getSeSem());
                item.put("school_type", domainInfo.getSchoolType());
                item.put("role", domainInfo.getRole());
                item.put("stdname", domainInfo.getStdName());
                // loginChk is true for each row whose caIndex equals the current one.
                item.put("loginChk", curCa.equals(domainInfo.getCaIndex()));
                item.put("isHeader", false);
                item.put("type", "role");
                item.put("stdid", domainInfo.getStdId());
                item.put("stdclsname", domainInfo.getStdClsName());
                item.put("stdseatno", domainInfo.getStdSeatNo());
                item.put("domain", domainInfo.getDomain());
                item.put("domain_prefix", domainInfo.getDomainPrefix());
                item.put("pic", domainInfo.getPic());

                item.put("pro_classname", domainInfo.getProClassName());

                item.put("userid", domainInfo.getUserId());
            } catch (JSONException e) {
                // A JSONException leaves the row partly filled, but it is still added to the list.
                e.printStackTrace();
            }

            roleItems.add(item);

            // If several rows share the current caIndex, the last one wins. If none does,
            // selectedIndex keeps its previous value, which is -1 on first use.
            if (curCa.equals(domainInfo.getCaIndex())) {
                selectedIndex = roleItems.size() - 1;
            }
        }

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_role_manager_v1, null);

        // set dialog
        noticeDialog = new AlertDialog.Builder(this).create();
        // A transparent window background lets the rounded shape set on the inner layout show
        // through.
        noticeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final int dialogPadding = (int) DisplayUtils.dpToPx(50, this);

        // Adds 50 dp of space above and below the content inside the dialog.
        noticeDialog.setView(view, 0, dialogPadding, 0, dialogPadding);
        noticeDialog.show();
        // set dialog layout params
        final int dialogWidth = (int) (appSettings.getScreenWidth() * 0.85);
        noticeDialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout layout = view.findViewById(R.id.layout);


        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        AlleTextView cancelBtn = view.findViewById(R.id.cancelBtn);
        AlleTextView confirmBtn = view.findViewById(R.id.confirmBtn);

        shapeBuilder.clear()
                .solidColorHex("#eceff4")
                .cornerRadiusPx(marginDouble)
                .applyTo(layout);

        RoleAdapter roleAdapter = new RoleAdapter(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(roleAdapter);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                noticeDialog.dismiss();
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the selected row to switchRole, which can be -1 if no row was chosen or
                // matched; the cancel button only dismisses.
                switchRole(selectedIndex);
                noticeDialog.dismiss();
            }
        });
    }

    @Override
    public void onSuccess(JSONArray response, String status, JSONObject result) {
        super.onSuccess(response, status, result);
    }

    /**
     * Builds the header bar for the current role and places it in the modeltopLayout container.
     * Every role gets the customer service icon. sch, sol, std and par also get role switching,
     * and variant 3 adds the QR code icon for sch, sol and std. The left side holds the title
     * text.
     */
    @Override
    protected void initSubclassViews() {
        bottomBar = NavigationBarFragment.newInstance(this);

        float margin = getResources().getDimension(R.dimen.margin);

        bottomBar.setMargins(margin, margin);
        bottomBar.setBackgroundColor(Color.TRANSPARENT);

        View.OnClickListener onSwitchRoleClick = view -> onSwitchRoleClick(view);
        View.OnClickListener onQrcodeClick = view -> onQrcodeClick(view);
        View.OnClickListener onEarphoneClick = view -> onEarphoneClick(view);

        // All three icons use one square size taken from pic_size.
        float picSize = getResources().getDimension(R.dimen.pic_size);

        ImageView switchRoleIcon = bottomBar.createImageView(R.drawable.icon_switch_role2, picSize, picSize, null, onSwitchRoleClick);
        ImageView qrcodeIcon = bottomBar.createImageView(R.drawable.icon_qrcode_w2, picSize, picSize, null, onQrcodeClick);
        ImageView earphoneIcon = bottomBar.createImageView(R.drawable.icon_switch_earphone, picSize, picSize, null, onEarphoneClick);

        String title = "";
        String role = userInfo.getRole();

        if (role.equals("sch") || role.equals("sol") || role.equals("std")) {
            // For sch, sol, std and par, the title is the user's own title, and the side menu
            // shows the same text.
            title = userInfo.getTitle();

            menuFragment.setTitleText(title);

            if (AppVariant.matchesAnyVariant(3)) {
                bottomBar.addRightView(earphoneIcon);
                bottomBar.addRightView(qrcodeIcon, getResources().getDimension(R.dimen.margin));
                bottomBar.addRightView(switchRoleIcon, getResources().getDimension(R.dimen.margin));
            } else {
                bottomBar.addRightView(earphoneIcon);
                bottomBar.addRightView(switchRoleIcon, getResources().getDimension(R.dimen.margin));
            }
        } else if (role.equals("par")) {
            title = userInfo.getTitle();
            menuFragment.setTitleText(title);

            bottomBar.addRightView(earphoneIcon);
            bottomBar.addRightView(switchRoleIcon, getResources().getDimension(R.dimen.margin));
        } else if (role.equals("crd")) {    //民眾
            // crd and tourist use a fixed bar title; for tourist users, the side menu gets a
            // different text from the bar title.
            title = "新北校園通";
            menuFragment.setTitleText(title);

            bottomBar.addRightView(earphoneIcon);
        } else if (role.equals("tourist")) {
            title = "新北校園通";
            menuFragment.setTitleText("訪客身分僅能查看部分功能");

            bottomBar.addRightView(earphoneIcon);
        } else {
            // Any other role gets only the customer service icon and an empty title.
            bottomBar.addRightView(earphoneIcon);
        }

        TextView titleTextView = bottomBar.createTextView(title, getResources().getDimension(R.dimen.text_size_title), null, null);

        bottomBar.addLeftView(titleTextView, getResources().getDimension(R.dimen.margin));

        FragmentManager navFm = getSupportFragmentManager();
        FragmentTransaction navFt = navFm.beginTransaction();
        Fragment navFragment = navFm.findFragmentById(R.id.modeltopLayout);

        // An empty container needs add; otherwise the previous bar is replaced, so repeated calls
        // do not stack bars.
        if (navFragment == null) {
            navFt.add(R.id.modeltopLayout, bottomBar);
            navFt.commit();
        } else {
            navFt.replace(R.id.modeltopLayout, bottomBar);
            navFt.commit();
        }
    }

    /**
     * Adapter for the role dialog. It reads roleItems, selectedIndex and shapeBuilder straight
     * from the activity instead of keeping its own copy, so the list it shows is the one
     * showRoleDialog last built.
     */
    public class RoleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;

        public RoleAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return roleItems.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Rows are the JSON objects built by showRoleDialog. Missing keys fall back to empty
            // strings, and a JSONException skips the rest of the binding for that row.
            JSONObject item = roleItems.get(position);
            RoleViewHolder roleViewHolder = (RoleViewHolder) holder;


            try {
                String role = item.has("role") ? item.getString("role") : "";
                String schName = item.has("schname") ? item.getString("schname") : "";
                String domain_prefix = item.optString("domain_prefix");
                String domain = item.optString("domain");
                String organization = "";
                String studentName = "";
                String studentNO = "";

                // Default badge colour, kept for par rows; std and sch rows replace it.
                String colorHex = "#f28e1a"; // orange


                boolean loginChk = item.has("loginChk") && item.getBoolean("loginChk");

                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) roleViewHolder.itemLayout.getLayoutParams();

                // Only the first row has no top gap, so spacing appears only between rows.
                if (position == 0) {
                    layoutParams.topMargin = 0;
                } else {
                    layoutParams.topMargin = Math.round(DisplayUtils.dpToPx(marginDouble, HomepageActivityV1.this));
                }

                // Rows are restyled on every bind, so a recycled view never keeps the look of the
                // row it showed before.
                if (position == selectedIndex) {
                    roleViewHolder.itemLayout.setSelected(true);

                    // 在此處添加自定義選定狀態的樣式設置和其他邏輯
                    shapeBuilder.clear()
                            .cornerRadiusPx(50)
                            .strokeHex(3, "#408ddd")
                            .secondaryStrokeHex(3, "#408ddd")
                            .padding(marginDouble, marginDouble, marginDouble, marginDouble)
                            .applyTo(roleViewHolder.itemLayout);
                } else {
                    roleViewHolder.itemLayout.setSelected(false);
                    // 在此處恢復非選定狀態的樣式設置和其他邏輯
                    shapeBuilder.clear()
                            .solidColorHex("#ffffff")
                            .cornerRadiusPx(50)
                            .padding(marginDouble, marginDouble, marginDouble, marginDouble)
                            .applyTo(roleViewHolder.itemLayout);
                }

                roleViewHolder.nameText.setText(userInfo.getName());

                // A non-empty domain prefix goes in brackets before the school name; e.g. prefix
                // "P" and school "S" give "(P) S".
                String showSchName = domain_prefix.length() > 0 ? String.format("(%s) %s", domain_prefix, schName) : schName;
                roleViewHolder.schText.setText(showSchName);
                roleViewHolder.roleText.setVisibility(View.VISIBLE);


                // Each branch sets the badge text, the second line and the photo. par rows show
                // class, seat number and student name; e.g. "301", "12" and "N" give "301 12號 N".
                if (role.equals("par")) {
                    if (item.has("stdname")) {
                        studentName = item.getString("stdname");
                    }

                    if (item.has("stdid")) {
                        studentNO = item.getString("stdid");
                    }

                    String stdseatno = item.optString("stdseatno");

                    // stdclsname 學生班級 + stdseatno 座號 + stdname 學生名稱
                    organization = String.format("%s %s號 %s"
                            , item.optString("stdclsname")
                            , stdseatno
                            , studentName);


                    roleViewHolder.clsText.setText(organization);
                    String schno = item.optString("schno");
                    // studentNO comes from "stdid" and is parsed as an int; a missing or
                    // non-numeric id becomes null and is passed on as null to the photo loader.
                    Integer stdUserId;

                    try {
                        stdUserId = Integer.parseInt(studentNO);
                    } catch (NumberFormatException e) {
                        stdUserId = null;
                    }

                    AvatarLoader.showStdPhotoForDomain(roleViewHolder.picView, domain, schno, stdUserId);
                    role = "家長";

                } else if (role.equals("std")) {
                    String schno = item.optString("schno");
                    String stdseatno = item.optString("stdseatno");
                    String stdclsname = item.optString("stdclsname");

                    Integer userid;

                    // A missing or non-numeric userid becomes null for the photo loader.
                    try {
                        userid = Integer.parseInt(item.optString("userid"));
                    } catch (NumberFormatException e) {
                        userid = null;
                    }

                    colorHex = "#35a747"; // green
                    role = "學生";
                    // stdclsname (班級) + stdseatno (座號)
                    organization = String.format("%s %s號", stdclsname, stdseatno);
                    roleViewHolder.clsText.setText(organization);
                    // std photos are looked up by domain, school number and user id.
                    AvatarLoader.showStdPhotoForDomain(roleViewHolder.picView, domain, schno, userid);
                } else if (role.equals("sol")) {
                    // sol rows hide the badge and show the position name on the second line.
                    roleViewHolder.roleText.setVisibility(View.GONE);
                    role = "";

                    String schno = item.optString("schno");
                    organization = item.has("posname") ? item.getString("posname") : "";
                    Integer userId;

                    try {
                        userId = Integer.parseInt(item.optString("userid"));
                    } catch (NumberFormatException e) {
                        userId = null;
                    }

                    roleViewHolder.clsText.setText(organization);
                    AvatarLoader.showSolidPhoto(roleViewHolder.picView, domain, schno, userId);
                } else {
                    // sch rows get a blue badge; any other remaining role hides the badge.
                    if (role.equals("sch")) {
                        role = "教師";
                        colorHex = "#0a7fbe";  // blue
                    } else {
                        role = "";
                        roleViewHolder.roleText.setVisibility(View.GONE);
                    }

                    String schno = item.optString("schno");
                    if (item.has("posname")) organization = item.getString("posname");
                    String pro_classname = item.optString("pro_classname");

                    // Same bracket rule as the header: a non-empty pro class name is added to the
                    // position name.
                    if (!pro_classname.isEmpty()) {
                        organization = String.format("%s(%s)", organization, pro_classname);
                    }

                    Integer userid;
                    try {
                        userid = Integer.parseInt(item.optString("userid"));
                    } catch (NumberFormatException e) {
                        userid = null;
                    }

                    roleViewHolder.clsText.setText(organization);
                    // This loader serves sch rows and every role not handled above.
                    AvatarLoader.showTeaPhotoForDomain(roleViewHolder.picView, domain, schno, userid);
                }

                roleViewHolder.roleText.setText(role);
                roleViewHolder.roleText.setTextColor(Color.parseColor(colorHex));

                // The badge border uses the same colour as its text.
                shapeBuilder.clear()
                        .cornerRadiusPx(marginQuarter)
                        .strokeHex(1, colorHex)
                        .secondaryStrokeHex(1, colorHex)
                        .padding(1, 1, marginHalf, marginHalf)
                        .applyTo(roleViewHolder.roleText);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates with attachToRoot false so that RecyclerView can attach the row itself.
            View view = inflater.inflate(R.layout.activity_role_manager_item_v1, parent, false);
            return new RoleViewHolder(view);
        }


        /**
         * Holds one row's views, looked up once for each created view.
         */
        class RoleViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout itemLayout;
            AlleTextView nameText;
            AlleTextView roleText;
            AlleTextView clsText;
            AlleTextView schText;
            RoundedImageView picView;


            RoleViewHolder(View itemView) {
                super(itemView);

                itemLayout = itemView.findViewById(R.id.layout);

                nameText = (AlleTextView) itemView.findViewById(R.id.nameText);
                roleText = (AlleTextView) itemView.findViewById(R.id.roleText);
                clsText = (AlleTextView) itemView.findViewById(R.id.clsText);
                schText = (AlleTextView) itemView.findViewById(R.id.schText);
                picView = (RoundedImageView) itemView.findViewById(R.id.picView);

                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getBindingAdapterPosition returns -1 (NO_POSITION) when the holder is
                        // not bound, which would clear the selection. notifyDataSetChanged rebinds
                        // every row, so the old highlight goes away and the new one appears.
                        selectedIndex = getBindingAdapterPosition();
                        notifyDataSetChanged();
                    }
                });
            }
        }
    }
}
