/*
 * Runs a home screen whose top bar, drawer menu, profile header and role-switch dialog all change
 * with the signed-in user's role type. onCreate sets the layout, creates the content fragments and
 * looks up the header views. The superclass hooks (initSubclassViews, buildMenuItems,
 * refreshRoleUi, setTabVisibility) then fill them from the inherited userInfo and appSettings.
 * Drawer menu picks arrive in onMenuAction. showRoleDialog rebuilds the shared roleItems list
 * before RoleAdapter reads it, and a tap on a row calls switchRole and closes the shared
 * noticeDialog.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import data.ClassRepository;
import data.DomainRegistry;
import app.session.SessionManager;
import data.StudentRepository;

import app.homepage.MainBaseActivity;

import app.bigdata.BigDataFragment;
import app.bigdata.StatisticFragment;
import app.channel.AppChannelFragment;
import app.variant.AppVariant;
import app.view.HomepageCardsFragment;
import search.SchoolSearchFragment;

import java.util.ArrayList;
import java.util.List;

import app.core.SchoolApp;
import app.core.NavigationBarFragment;
import app.core.SwitchTabFragment;
import app.core.MenuActionListener;

import apps.AppsGridFragment;

import model.ClassInfo;
import model.DomainInfo;
import model.StudentInfo;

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

public class HomePageNewActivity extends MainBaseActivity implements MenuActionListener {

    //======================================================================================
    // SECTION 1: 欄位宣告
    //======================================================================================
    private final String tagName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    /**
     * Header views below are set once in initViews and written by refreshRoleUi and
     * setTabVisibility; they are null until onCreate has run initViews.
     */
    private AlleTextView roleText;
    private AlleTextView dayText;
    private AlleTextView posenameText;
    private AlleTextView nameText;
    private AlleTextView gotoRegister;

    private RoundedImageView picView;
    private RelativeLayout topBg;
    private LinearLayout guestLayout;
    private LinearLayout userdataLayout;

    //======================================================================================
    // SECTION 2: Getter 方法
    //======================================================================================
    static RoundedImageView getPicView(HomePageNewActivity activity) {
        // Static accessor for the avatar view; the user-data click listener in refreshRoleUi uses
        // it to forward a tap to the avatar's own click handler.
        return activity.picView;
    }

    //======================================================================================
    // SECTION 3: 事件監聽器 (Lambda)
    //======================================================================================
    // Lambda: 選單按鈕點擊
    private void onMenuClick(View v) {
        // Opens the inherited drawer from the start edge; onMenuAction closes it again after any
        // menu pick.
        drawerLayout.openDrawer(GravityCompat.START);
    }

    // Lambda: 角色切換按鈕點擊
    private void onSwitchRoleClick(View v) {
        showRoleDialog();
    }

    // Lambda: QR Code 按鈕點擊
    private void onQrcodeClick(View v) {
        // The QR screen opens only when ImageCapture.checkPermission returns true; otherwise this
        // method starts nothing.
        if (ImageCapture.checkPermission(this)){
            Intent webIntent = new Intent(this, QrcodeCheckActivity.class);
            startActivity(webIntent);
        }
    }

    //======================================================================================
    // SECTION 4: 生命週期方法
    //======================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 設定全域變數
        MainBaseActivity.currentInstance = this;

        // 設定佈局
        setContentView(R.layout.homepage_main_new);

        // 初始化 Fragments
        eduPushFragment = AppChannelFragment.newInstance();
        // These fragment fields are inherited and are only created here, not attached; each new
        // onCreate replaces them with fresh instances.
        appsGridFragment = AppsGridFragment.newInstance();
        cardsFragment = HomepageCardsFragment.newInstance();
        schoolSearchFragment = SchoolSearchFragment.newInstance();
        statisticFragment = StatisticFragment.newInstance();
        statisticNewFragment = BigDataFragment.newInstance();

        // 初始化元件
        initViews();

        // Must run after initViews, because it attaches a listener to gotoRegister, which
        // initViews looks up.
        setupGotoRegisterClick();
    }

    /**
     * The three lifecycle overrides below only pass through to the base class and add no behaviour
     * of their own.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    //======================================================================================
    // SECTION 5: 初始化方法
    //======================================================================================
    private void initViews() {
        // Each lookup casts to the widget type expected in homepage_main_new; a layout whose ids
        // carry other view types would throw ClassCastException here.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        rootLayout = (ConstraintLayout) findViewById(R.id.bg);
        contentContainer = (FrameLayout) findViewById(R.id.container);

        topBg = (RelativeLayout) findViewById(R.id.topBg);
        picView = (RoundedImageView) findViewById(R.id.picView);
        userdataLayout = (LinearLayout) findViewById(R.id.userdataLayout);
        guestLayout = (LinearLayout) findViewById(R.id.guestLayout);
        nameText = (AlleTextView) findViewById(R.id.nameText);
        roleText = (AlleTextView) findViewById(R.id.roleText);
        dayText = (AlleTextView) findViewById(R.id.dayText);
        posenameText = (AlleTextView) findViewById(R.id.posenameText);
        gotoRegister = (AlleTextView) findViewById(R.id.gotoRegister);
    }

    // 建立上方導覽列並依身分放置按鈕與標題
    @Override
    protected void initSubclassViews() {
        // Builds a new top bar each time this hook runs, fills it for the current role, then
        // attaches it in the modeltopLayout container.
        bottomBar = NavigationBarFragment.newInstance(this);
        float margin = getResources().getDimension(R.dimen.margin);
        bottomBar.setMargins(margin, margin);
        View.OnClickListener menuListener = v -> onMenuClick(v);
        View.OnClickListener switchRoleListener = v -> onSwitchRoleClick(v);
        View.OnClickListener qrcodeListener = v -> onQrcodeClick(v);
        float picSize = getResources().getDimension(R.dimen.pic_size);
        // All three buttons are created up front, but only the ones the role branch below adds are
        // placed on the bar.
        ImageView menuBtn = bottomBar.createImageView(R.drawable.icon_3bar, picSize, picSize, null, menuListener);
        ImageView switchRoleBtn = bottomBar.createImageView(R.drawable.icon_switch_role2, picSize, picSize, null, switchRoleListener);
        ImageView qrcodeBtn = bottomBar.createImageView(R.drawable.icon_qrcode_w2, picSize, picSize, null, qrcodeListener);
        // getRoleType must not be null here, since equals is called on it directly.
        String pos = userInfo.getRoleType();
        String title;
        // admin, sch, sol and std go to the else branch with the school name as title; par also
        // gets the school name but never the QR button; every other role gets a fixed or empty
        // title and only the menu button.
        if (!pos.equals("admin") && !pos.equals("sch") && !pos.equals("sol") && !pos.equals("std")) {
            if (pos.equals("par")) {
                title = userInfo.getSchoolName();
                // For par the drawer header also shows the school name, so bar title and drawer
                // header agree.
                menuFragment.setHeaderTitle(title);
                bottomBar.addLeftView(menuBtn);
                bottomBar.addRightView(switchRoleBtn);
            } else {
                // crd and tourist differ only in the drawer header text; neither gets a
                // switch-role button, so those users can switch role only through a menu action.
                boolean isCrd = pos.equals("crd");
                title = "新北校園通";
                if (isCrd) {
                    menuFragment.setHeaderTitle("新北校園通");
                    bottomBar.addLeftView(menuBtn);
                } else if (pos.equals("tourist")) {
                    menuFragment.setHeaderTitle("訪客身分僅能查看部分功能");
                    bottomBar.addLeftView(menuBtn);
                } else {
                    // Any unlisted role gets only the menu button, an empty title and no drawer
                    // header change.
                    bottomBar.addLeftView(menuBtn);
                    title = "";
                }
            }
        } else {
            title = userInfo.getSchoolName();
            menuFragment.setHeaderTitle(title);
            // For the variants listed in this check, the QR button comes before the switch-role
            // button, and the switch-role button gets an extra margin; all other variants show
            // only menu and switch-role buttons.
            if (AppVariant.matchesAnyVariant(3, 11, 1)) {
                bottomBar.addLeftView(menuBtn);
                bottomBar.addRightView(qrcodeBtn);
                bottomBar.addRightView(switchRoleBtn, getResources().getDimension(R.dimen.margin));
            } else {
                bottomBar.addLeftView(menuBtn);
                bottomBar.addRightView(switchRoleBtn);
            }
        }
        // The title text view always goes last on the left, after the menu button and separated
        // from it by a margin; for an unlisted role it is an empty text view.
        TextView titleView = bottomBar.createTextView(title, getResources().getDimension(R.dimen.text_size_title), null, null);
        bottomBar.addLeftView(titleView, getResources().getDimension(R.dimen.margin));
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Uses add when the container is empty and replace otherwise, so running this hook again
        // swaps the bar instead of stacking a second one.
        if (manager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, bottomBar);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, bottomBar);
            transaction.commit();
        }
    }

    //======================================================================================
    // SECTION 6: 事件處理方法
    //======================================================================================
    private void setupGotoRegisterClick() {
        gotoRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops taps that the app-wide rapid-click check flags, so a double tap does not
                // open two login screens.
                if (SchoolApp.getInstance().isRapidClick()) {
                    return;
                }
                Intent intent = new Intent(HomePageNewActivity.this, AccountLoginActivity.class);
                // Marks the login screen as opened from this home page through the from_homepage
                // extra.
                intent.putExtra("from_homepage", true);
                startActivity(intent);
            }
        });
    }

    @Override
    protected List<JSONObject> buildMenuItems() {
        // Always starts from a fresh list, so entries are never duplicated across calls, and the
        // same list is handed to appSettings before it is returned.
        menuItems = new ArrayList<>();
        // Statistics entries need a sch role plus the school flag; debugFlag alone can still
        // bypass this in the checks below.
        boolean hasStatRight = userInfo.getRoleType().equals("sch") && appSettings.hasSchoolFlag();
        try {
            String pos = userInfo.getRoleType();
            // On this one package name the apps grid is the first entry and is labelled as the
            // home page; every other package puts cards first and apps second.
            if (getPackageName().equals("tw.com.ischool.ntpc")) {
                menuItems.add(createMenuItem("apps", "首頁", R.drawable.icon_models_grey , R.drawable.icon_models_blue, R.drawable.icon_models_white));

                // Example on that package: a crd user with debug off gets apps then the broadcast
                // entry; a sch user gets apps, cards, then broadcast.
                if (pos.equals("crd") || pos.equals("tourist") || appSettings.debugFlag){
                    // The broadcast entry is built with buildMenuItem rather than createMenuItem
                    // and carries the inherited unreadCount, so it can show an unread badge.
                    menuItems.add(buildMenuItem("eduannpush", "教育放送臺", R.drawable.icon_station_grey, R.drawable.icon_station_blue, R.drawable.icon_station_white, unreadCount));
                } else {
                    menuItems.add(createMenuItem("cards", "校務大小事", R.drawable.icon_homepage_grey, R.drawable.icon_homepage_blue, R.drawable.icon_homepage_white));
                    menuItems.add(buildMenuItem("eduannpush", "教育放送臺", R.drawable.icon_station_grey, R.drawable.icon_station_blue, R.drawable.icon_station_white, unreadCount));
                }
            } else {
                menuItems.add(createMenuItem("cards", "首頁", R.drawable.icon_homepage_grey, R.drawable.icon_homepage_blue, R.drawable.icon_homepage_white));
                menuItems.add(createMenuItem("apps", "應用", R.drawable.icon_models_grey, R.drawable.icon_models_blue, R.drawable.icon_models_white ));

                // Off that package the broadcast entry appears only in debug mode or when the
                // server program list has app-annpush.
                if(appSettings.debugFlag || (appSettings.hasServerProgram("app-annpush"))){
                    menuItems.add(buildMenuItem("eduannpush","教育放送臺", R.drawable.icon_station_grey, R.drawable.icon_station_blue, R.drawable.icon_station_white, unreadCount));
                }
            }
            // The old statistics entry needs the app-statistic module key, the statistics right
            // and an idno different from the one listed here; debugFlag alone is enough to show
            // it.
            if (appSettings.debugFlag || (appSettings.getModuleMap().containsKey("app-statistic") && hasStatRight && !userInfo.getIdno().equals("Z0000001"))){
                menuItems.add(createMenuItem("statistic", "統計", R.drawable.icon_stat_grey, R.drawable.icon_stat_blue, R.drawable.icon_stat_white));
            }
            // The big-data entry uses the same icons as statistics and the same right, but no idno
            // exclusion.
            if (appSettings.debugFlag || (appSettings.getModuleMap().containsKey("app-statistic-new") && hasStatRight)) {
                menuItems.add(createMenuItem("statistic_new", "大數據", R.drawable.icon_stat_grey, R.drawable.icon_stat_blue, R.drawable.icon_stat_white));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        appSettings.setMenuExtras(menuItems);
        return menuItems;
    }

    @Override
    protected void refreshRoleUi() {
        try {
            // Every role resets the role label, name and avatar first, so a role that sets no
            // photo or label below shows the default icon and keeps no stale values from an
            // earlier role.
            roleText.setVisibility(View.VISIBLE);
            nameText.setText(userInfo.getName());
            String pos = userInfo.getRoleType();
            picView.setImageResource(R.drawable.icon_account_default);
            // The header background takes the theme colour stored in SessionManager each time the
            // UI refreshes.
            int bgColor = SessionManager.getInstance(this).getThemeColor();
            topBg.setBackgroundColor(bgColor);
            if (pos.equals("sch")) {
                roleText.setText("教師");
                String posename = userInfo.getPosName();
                // Only the first domain whose ca index matches is checked; a non-empty pro class
                // name is added in brackets, so position Teacher with class A1 gives Teacher(A1).
                List<DomainInfo> domainList = DomainRegistry.getInstance(this).findByCaIndex(userInfo.getCaIndex());
                if (domainList.size() > 0) {
                    DomainInfo domainInfo = domainList.get(0);
                    if (!domainInfo.getProClassName().isEmpty()){
                        posename = String.format("%s(%s)", posename, domainInfo.getProClassName());
                    }
                }
                posenameText.setText(posename);
                menuFragment.setSubtitle(posename);
                // Teachers and volunteers load their own photo; the par branch uses the child's
                // picture instead.
                AvatarLoader.loadPhotoForCurrentUser(picView);
            } else if (pos.equals("sol")) {
                roleText.setText("志工");
                posenameText.setText(userInfo.getPosName());
                menuFragment.setSubtitle(userInfo.getPosName());
                AvatarLoader.loadPhotoForCurrentUser(picView);
            } else if (pos.equals("par")) {
                roleText.setText("家長");
                String stdid = userInfo.getChildStdId();
                String stdInfoText = "";
                // rolesLoaded is an inherited flag; until it is true, the par and std branches
                // show a loading message instead of student data.
                if (rolesLoaded) {
                    StudentInfo studentInfo = StudentRepository.getInstance(this).findById(stdid);
                    if (studentInfo != null) {
                        String classno = studentInfo.getClassId();
                        String unitno = studentInfo.getSchNo();
                        String seatno = studentInfo.getSeatNo();
                        // The class key is the school number directly followed by the class id,
                        // with no separator.
                        ClassInfo classInfo = ClassRepository.getInstance(this).findClass(unitno.concat(classno));
                        String classname = "";
                        if (classInfo != null) {
                            String className = classInfo.getClassName();
                            // Class name and seat number are joined with no space, then the
                            // student name; class 301 and seat 05 give 30105 followed by the seat
                            // suffix and the name.
                            stdInfoText = String.format("%s%s號 %s", classInfo.getClassName() != null ? classInfo.getClassName() : "", seatno, studentInfo.getName());
                            // The student number line is added only for the three package names
                            // listed here; the no-class branch below repeats the same check.
                            if (getPackageName().equals("tw.com.ischool.ntpc") || getPackageName().equals("tw.com.gartavan.app.scss12.schteaapp") || getPackageName().equals("tw.com.gartavan.app.scss12.schapp")) {
                                stdInfoText = stdInfoText.concat(String.format("\n學號%s", studentInfo.getStudentNo()));
                            }
                            posenameText.setText(stdInfoText);
                            menuFragment.setSubtitle(stdInfoText);
                            // classname stays empty when no class record is found, and that empty
                            // value is what the detail screen receives.
                            classname = className;
                        } else {
                            stdInfoText = String.format("%s號 %s", seatno, studentInfo.getName());
                            if (getPackageName().equals("tw.com.ischool.ntpc") || getPackageName().equals("tw.com.gartavan.app.scss12.schteaapp") || getPackageName().equals("tw.com.gartavan.app.scss12.schapp")) {
                                stdInfoText = stdInfoText.concat(String.format("\n學號%s", studentInfo.getStudentNo()));
                            }
                            posenameText.setText(stdInfoText);
                            menuFragment.setSubtitle(stdInfoText);
                        }
                        AvatarLoader.showStdPhoto(picView, null, studentInfo.getPic());
                        // Copied into a final local so the anonymous click listener below can
                        // capture it.
                        final String finalClassname = classname;
                        // 頭像點擊
                        picView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The avatar opens the student detail screen only when the module
                                // map has stdbasicmgt_direct; otherwise the tap does nothing.
                                if (SchoolApp.getInstance().getModuleMap().containsKey("stdbasicmgt_direct")) {
                                    Intent studentIntent = new Intent(HomePageNewActivity.this, StdInfoActivity.class);
                                    studentIntent.putExtra("idno", studentInfo.getIdno());
                                    studentIntent.putExtra("classname", finalClassname);
                                    studentIntent.putExtra("no", studentInfo.getSeatNo());
                                    studentIntent.putExtra("name", studentInfo.getName());
                                    startActivity(studentIntent);
                                }
                            }
                        });
                        // 使用者資訊背景點擊
                        userdataLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Forwards the tap to the avatar, so the data area follows the
                                // same module check and passes the same extras.
                                getPicView(HomePageNewActivity.this).performClick();
                            }
                        });
                    } else {
                        // A par user whose child id is not in the repository gets a placeholder
                        // text and no avatar click handlers.
                        posenameText.setText("暫無學生資料");
                        menuFragment.setSubtitle("暫無學生資料");
                    }
                }
                else {
                    posenameText.setText("學生資料載入中");
                    menuFragment.setSubtitle("學生資料載入中");
                }
            } else if (pos.equals("std")) {
                roleText.setText("學生");
                String stdInfoText = "";
                if (rolesLoaded) {
                    // A student looks up their own record by stdId, while a parent looks it up by
                    // the child's id.
                    StudentInfo studentInfo = StudentRepository.getInstance(this).findById(userInfo.getStdId());
                    if (studentInfo != null) {
                        String classno = studentInfo.getClassId();
                        String unitno = studentInfo.getSchNo();
                        String seatno = studentInfo.getSeatNo();
                        ClassInfo classInfo = ClassRepository.getInstance(this).findClass(unitno.concat(classno));
                        // Without a class record no text is set here, so the posename view keeps
                        // whatever it held before; the photo still loads.
                        if (classInfo != null) {
                            stdInfoText = String.format("%s %s號", classInfo.getClassName(), seatno);
                            if (getPackageName().equals("tw.com.ischool.ntpc") || getPackageName().equals("tw.com.gartavan.app.scss12.schteaapp") || getPackageName().equals("tw.com.gartavan.app.scss12.schapp")) {
                                stdInfoText = stdInfoText.concat(String.format("\n學號%s", studentInfo.getStudentNo()));
                            }
                            posenameText.setText(stdInfoText);
                            menuFragment.setSubtitle(stdInfoText);
                        }
                        AvatarLoader.loadPhotoForCurrentUser(picView);
                    }
                } else {
                    posenameText.setText("學生資料載入中");
                    menuFragment.setSubtitle("學生資料載入中");
                }
            } else if (pos.equals("crd")) {
                roleText.setText("民眾");
                posenameText.setText(userInfo.getPosName());
                menuFragment.setSubtitle(userInfo.getPosName());
            } else if (pos.equals("tourist")) {
                // 訪客不顯示身分資訊
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setTabVisibility(int visibility) {
        // For tourists the avatar and user-data block are always GONE, and the guest block follows
        // the requested visibility.
        if (userInfo.getRoleType().equals("tourist")) {
            topBg.setVisibility(visibility);
            picView.setVisibility(View.GONE);
            guestLayout.setVisibility(visibility);
            userdataLayout.setVisibility(View.GONE);
        } else {
            topBg.setVisibility(visibility);
            picView.setVisibility(visibility);
            // Non-tourists hide the guest block with INVISIBLE, so it keeps its layout space, and
            // the other three views follow the requested visibility.
            guestLayout.setVisibility(View.INVISIBLE);
            userdataLayout.setVisibility(visibility);
        }
    }

    @Override
    public void onMenuAction(String action, JSONObject item, int position) {
        switch (action) {
            case "tab":
                // Selects the tab in the tab bar and then runs the inherited tab handler with the
                // same position, so the bar and the content stay in step.
                switchTabFragment.selectTab(position);
                onTabSelect(position);
                break;
            case "prog":
                // Programs open through the apps grid fragment with the inherited
                // activityLauncher, so results from the launched screen can come back.
                appsGridFragment.openProgramWithCallback(item, activityLauncher);
                break;
            case "setting":
                Intent settinIntent = new Intent(HomePageNewActivity.this, SettingActivity.class);
                settinIntent.putExtra("versionTitle", versionTitle);
                settinIntent.putExtra("versionContent", versionContent);
                startActivity(settinIntent);
                break;
            case "card":
                // The card action acts only for the one variant checked here; for any other
                // variant it does nothing apart from closing the drawer.
                if (AppVariant.matchesAnyVariant(10)){
                    Intent webIntent = new Intent(Intent.ACTION_VIEW);
                    webIntent.setData(Uri.parse("https://cardservice.example/module/card-apply/module/card-apply/ap/home"));
                    startActivity(webIntent);
                }
                break;
            case "guide":
                Intent intent = new Intent(HomePageNewActivity.this, GuideActivity.class);
                startActivity(intent);
                break;
            case "about":
                AlertDialog.Builder aboutBuilder = new AlertDialog.Builder(this);
                // A blank version title falls back to the region name, and blank version content
                // falls back to a fixed message.
                String dialogTitle = StringUtil.isBlank(versionTitle) ? appSettings.getRegion() : versionTitle;
                aboutBuilder.setTitle(dialogTitle);
                String dialogContent = StringUtil.isBlank(versionContent) ? "尚無此版本資訊" : versionContent;
                aboutBuilder.setMessage(dialogContent);
                aboutBuilder.setPositiveButton("確定", null);
                aboutBuilder.create().show();
                break;
            case "switch_role":
                showRoleDialog();
                break;
            case "logout":
                new AlertDialog.Builder(HomePageNewActivity.this)
                        .setTitle(R.string.notice)
                        .setMessage("確認登出?")
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Logout happens only after confirmation, through
                                // refreshSession(true); cancel just closes the dialog.
                                refreshSession(true);
                            }
                        })
                        .setNeutralButton(R.string.cancel, null)
                        .show();
                break;
        }
        // Runs after every action, including unknown ones, so the drawer never stays open once a
        // menu item has been handled.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    @Override
    protected SwitchTabFragment createSwitchTabFragment(String[] labels, int mode, int layout) {
        // Returns a plain SwitchTabFragment built from the given labels, mode and layout, with
        // nothing added.
        return SwitchTabFragment.newInstance(labels, mode, layout);
    }

    protected void showRoleDialog() {
        // roleItems is rebuilt before the adapter is created, since RoleAdapter reads this shared
        // list for its size and rows.
        roleItems = new ArrayList<>();
        String loginKey = userInfo.getCaIndex();
        // One row is made for every domain in the registry, in registry order; an empty registry
        // gives an empty list.
        List<DomainInfo> domainList = DomainRegistry.getInstance(this).getAll();
        for (DomainInfo domainInfo : domainList) {
            JSONObject object = new JSONObject();
            try {
                object.put("idno", userInfo.getIdno());
                object.put("posid", domainInfo.getPosId());
                object.put("posname", domainInfo.getPosName());
                object.put("ca_index", domainInfo.getCaIndex());
                object.put("name", domainInfo.getName());
                object.put("schno", domainInfo.getSchno());
                object.put("schname", domainInfo.getSchName());
                object.put("seyear", domainInfo.getSeYear());
                object.put("sesem", domainInfo.getSeSem());
                object.put("school_type", domainInfo.getSchoolType());
                object.put("role", domainInfo.getRole());
                object.put("stdname", domainInfo.getStdName());
                // Marks as current the row whose ca index matches the signed-in user's; the
                // adapter draws that row selected and shows its check icon.
                object.put("loginChk", loginKey.equals(domainInfo.getCaIndex()));
                object.put("isHeader", false);
                object.put("type", "role");
                object.put("stdid", domainInfo.getStdId());
                object.put("stdclsname", domainInfo.getStdClsName());
                object.put("stdseatno", domainInfo.getStdSeatNo());
                object.put("domain", domainInfo.getDomain());
                object.put("domain_prefix", domainInfo.getDomainPrefix());
                object.put("pic", domainInfo.getPic());
                object.put("pro_classname", domainInfo.getProClassName());
                object.put("userid", domainInfo.getUserId());
            } catch (JSONException e) {
                // If a put fails, the partly filled object is still added, so the row count always
                // equals the domain count.
                e.printStackTrace();
            }
            roleItems.add(object);
        }

        RecyclerView.Adapter<RecyclerView.ViewHolder> roleAdapter = new RoleAdapter(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_role_manager, null);
        // Kept in an inherited field because both the close button and each row's click handler
        // dismiss it.
        noticeDialog = new AlertDialog.Builder(this).create();
        noticeDialog.setView(dialogView);
        ImageView closeBtn = (ImageView) dialogView.findViewById(R.id.closeBtn);
        RecyclerView recyclerView = (RecyclerView) dialogView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(roleAdapter);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noticeDialog.dismiss();
            }
        });
        noticeDialog.show();
    }

    //======================================================================================
    // SECTION 7: 內部類別
    //======================================================================================
    public class RoleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;

        public RoleAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            // The count comes straight from the outer roleItems, so the adapter must not be used
            // before showRoleDialog has filled that list.
            return roleItems.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject data = roleItems.get(position);
            RoleViewHolder viewHolder = (RoleViewHolder) holder;
            try {
                // Keys are read with has checks or optString, so a missing value becomes an empty
                // string rather than an error.
                String role = data.has("role") ? data.getString("role") : "";
                String domain = data.optString("domain");
                String domainPrefix = data.optString("domain_prefix");
                String schoolName = data.has("schname") ? data.getString("schname") : "";
                boolean loginChk = (data.has("loginChk") && data.getBoolean("loginChk"));
                if (loginChk) {
                    viewHolder.itemLayout.setSelected(true);
                    viewHolder.checkIcon.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.itemLayout.setSelected(false);
                    viewHolder.checkIcon.setVisibility(View.GONE);
                }
                // The user's name is set first for every row; only par rows overwrite it with the
                // child's name.
                viewHolder.nameView.setText(userInfo.getName());
                // A non-empty prefix is put in brackets before the school name, so prefix B and
                // school X give (B) X.
                if (domainPrefix.length() > 0) {
                    schoolName = String.format("(%s) %s", domainPrefix, schoolName);
                }
                viewHolder.schView.setText(schoolName);
                if (role.equals("par")) {
                    String stdName = data.has("stdname") ? data.getString("stdname") : "";
                    String stdId = data.has("stdid") ? data.getString("stdid") : "";
                    String stdSeatno = data.optString("stdseatno");
                    String stdclsname = data.optString("stdclsname");
                    String schno = data.optString("schno");
                    String stdInfoText = String.format("%s %s號", stdclsname, stdSeatno);
                    // Parent rows show the child's name followed by the parent suffix, and the
                    // class and seat line describes the child.
                    stdName = String.format("%s家長", stdName);
                    viewHolder.nameView.setText(stdName);
                    viewHolder.clsView.setText(stdInfoText);
                    // A blank or non-numeric stdid leaves stdUserId null, and null is passed to
                    // the photo loader.
                    Integer stdUserId = null;
                    try {
                        stdUserId = Integer.parseInt(stdId);
                    } catch (NumberFormatException e) {
                    }
                    AvatarLoader.showStdPhotoForDomain(viewHolder.picView, domain, schno, stdUserId);
                } else if (role.equals("std")) {
                    String schno = data.optString("schno");
                    String seatno = data.optString("stdseatno");
                    String clsname = data.optString("stdclsname");
                    // Student rows pass their userid to the photo loader, not the stdid that
                    // parent rows use; a non-numeric id becomes null.
                    String id = data.optString("userid");
                    Integer userId = null;
                    try {
                        userId = Integer.parseInt(id);
                    } catch (NumberFormatException e) {
                    }
                    String clsInfoText = String.format("%s %s號", clsname, seatno);
                    viewHolder.clsView.setText(clsInfoText);
                    AvatarLoader.showStdPhotoForDomain(viewHolder.picView, domain, schno, userId);
                } else {
                    String schno = data.optString("schno");
                    // All other roles show the position name, plus the pro class name in brackets
                    // when present, and load a teacher photo.
                    String titleText = data.has("posname") ? data.getString("posname") : "";
                    String proName = data.optString("pro_classname");
                    if (!proName.isEmpty()) {
                        titleText = String.format("%s(%s)", titleText, proName);
                    }
                    String id = data.optString("userid");
                    Integer userId = null;
                    try {
                        userId = Integer.parseInt(id);
                    } catch (NumberFormatException e) {
                    }
                    viewHolder.clsView.setText(titleText);
                    AvatarLoader.showTeaPhotoForDomain(viewHolder.picView, domain, schno, userId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates with the parent but without attaching, so the RecyclerView itself adds the
            // row.
            View view = inflater.inflate(R.layout.activity_role_manager_item, parent, false);
            return new RoleViewHolder(view);
        }

        class RoleViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout itemLayout;
            RoundedImageView picView;
            AlleTextView nameView, schView, clsView;
            ImageView checkIcon;

            RoleViewHolder(View itemView) {
                super(itemView);
                // The ids must match activity_role_manager_item; a different view type at an id
                // fails here with ClassCastException.
                itemLayout = (RelativeLayout) itemView.findViewById(R.id.layout);
                nameView = (AlleTextView) itemView.findViewById(R.id.nameText);
                clsView = (AlleTextView) itemView.findViewById(R.id.clsText);
                schView = (AlleTextView) itemView.findViewById(R.id.schText);
                picView = (RoundedImageView) itemView.findViewById(R.id.picView);
                checkIcon = (ImageView) itemView.findViewById(com.youth.banner.R.id.icon);
                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read when the tap happens, so it matches the row the
                        // view is bound to right now; it is passed to the inherited switchRole
                        // before the dialog closes.
                        int position = getAdapterPosition();
                        switchRole(position);
                        noticeDialog.dismiss();
                    }
                });
            }
        }
    }
}
