/*
 * Fragment screen that shows a user's subscribed articles, all channels or all issues in one
 * RecyclerView, with paging, a subscription dialog, an ad carousel and pending-count links. Every
 * request goes through AuthApi with the fragment as callback. onSuccess dispatches on the API
 * name, stores the reply in a JSONArray field and rebuilds displayList or dialogList, which the
 * inner adapters read directly. listType and currentPage decide what a page move or refresh asks
 * for, while subscribePage and channelPage keep each list's page across tab switches. onAttach
 * must run first, since it creates the adapters, progress dialog and result launcher.
 */
package app.channel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;
import com.youth.banner.Banner;
import com.youth.banner.adapter.BannerAdapter;
import com.youth.banner.indicator.CircleIndicator;

import contract.ActivityResultStarter;

import data.PreferenceHelper;
import app.session.SessionManager;

import app.core.Logger;
import app.core.ModelTabFragment;
import app.core.SchoolApp;
import app.core.TabListener;
import app.homepage.MainBaseActivity;
import app.qualatro.QualaTroUtil;
import app.net.AuthApi;
import app.callback.ApiCallback;
import app.util.DateUtil;
import app.util.DisplayUtils;
import app.util.DrawableBuilder;
import app.variant.AppVariant;

import java.util.ArrayList;
import java.util.List;

import model.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.schapp.account.AccountLoginActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel.AppChannelApplyActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel.AppChannelGroupListActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel.AppChannelListActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel.AppChannelReviewActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel.AppChannelSearchActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel.AppChannelPushUtils;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * Also a TabListener: the child tab bar reports taps through onTabSelect.
 */
public class AppChannelFragment extends Fragment implements ApiCallback, TabListener {
    private AppCompatActivity activity;
    private UserInfo userInfo;
    private AlleTextView allButton, regButton, pageText, subscribeText, subscribeButton, applyCountText, emptyText, reviewCountText;
    /** A channel manager's link to the saved push groups. */
    private AlleTextView groupListText;
    private ImageView leftPageButton, rightPageButton;
    private LinearLayout subscribeLayout, pageLayout, regLayout, noDataLayout, searchButton, searchButton2, bannerBgView;
    private RecyclerView recyclerView, dialogRecycler;
    private ArticleListAdapter articleAdapter;
    private ChannelListAdapter channelAdapter;
    private SubscribeDialogAdapter subscribeAdapter;
    /**
     * Last reply of each list request, kept whole: channelData from getchannel, issueData from
     * getissue, subscribeData from getSubscribe and allSubscribeList from
     * getSubscribeChannelandIssue. tagData is rebuilt by createTagArray.
     */
    private JSONArray subscribeData = new JSONArray(), channelData = new JSONArray(), issueData = new JSONArray(), tagData = new JSONArray(), allSubscribeList = new JSONArray();
    /**
     * displayList holds the rows that both ChannelListAdapter and ArticleListAdapter read, and
     * dialogList holds the rows that SubscribeDialogAdapter reads. Both lists are replaced with
     * new ones rather than cleared. The adapters reach the field on each call, so they see the new
     * list after the next notify.
     */
    private List<JSONObject> displayList = new ArrayList<>(), dialogList = new ArrayList<>();
    private ModelTabFragment contentFragment;
    private ProgressDialog progressDialog;
    /**
     * Kept so other code can tell whether the subscription dialog is up. Its lists refresh only
     * while it shows, and list requests skip the progress dialog over it.
     */
    private AlertDialog channelDialog;
    private Banner banner;
    private final int pageSize = 10;
    /**
     * currentPage is the page of whichever list is active. subscribePage and channelPage hold each
     * list's page while the other tab is active; switchTab saves and restores them. totalPage
     * comes from the last page_control reply.
     */
    private int channelPage = 1, subscribePage = 1, totalPage = 1, currentPage = 1;
    /**
     * Holds "subscribe", "channel" or "issue", as set by switchTab. It picks which request page
     * moves and refreshes send, and which show method rebuilds displayList.
     */
    private String listType = "subscribe";
    private int tabIndex = 0;
    /**
     * fromDialog tells onSuccess which list a subscribe-toggle reply indexes. channelSelected and
     * issueSelected mark the active tab of the subscription dialog; when both are false, a late
     * getSubscribeChannelandIssue reply is only stored.
     */
    private boolean fromDialog = false, channelSelected = false, issueSelected = false;
    private Context context;
    private final String[] colors = {"#442e81", "#e79d50", "#15bc89", "#831e98", "#268bd5"};
    private ActivityResultLauncher resultLauncher;//從其他view返回會觸發
    /**
     * Link of the last tapped ad that carries a link token. handleQrcodeResult appends a returned
     * uuid to it.
     */
    private String baseUrl = "";
    private AdBannerAdapter bannerAdapter;

    public static AppChannelFragment newInstance() {
        return new AppChannelFragment();
    }

    /**
     * Callback for activities started through resultLauncher. Only a return from
     * AppChannelDetailActivity with RESULT_OK re-reads the unread count and the subscribed list;
     * any other class name falls through the switch. The launcher is registered from onAttach,
     * since a fragment must register before it is created.
     */
    private ActivityResultLauncher createActivityResultLauncher() {
        return registerForActivityResult(new ActivityResultStarter(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                Logger.debug("AppChannelFragment", "ActivityResult = " + result.getResultCode());

                // The result intent's component names the returning activity. Example:
                // app.detail.AppChannelDetailActivity is cut after its last dot, giving
                // AppChannelDetailActivity. A name with no dot gives -1 + 1 = 0, so the whole name
                // is kept.
                String router = result.getData().getComponent().getClassName();
                String simpleClassName = router.substring(router.lastIndexOf(".") + 1, router.length());
                Logger.debug("AppChannelFragment", "simpleClassName = " + simpleClassName);

                switch (simpleClassName) {
                    case "AppChannelDetailActivity": {
                        int resultCode = result.getResultCode();

                        if (resultCode == Activity.RESULT_OK) {
                            requestUnreadCount();
                            requestSubscribeList();
                        }
                        break;
                    }
                }
            }
        });
    }

    /**
     * Handles the insert_qrcode_sso reply that an ad tap starts. The first non-blank of url, uuid
     * and error in the extra wins, in that order. A url opens through a view intent, a uuid is
     * appended to baseUrl and opened, and an error is shown as a message. With none of them, a
     * generic failure dialog appears.
     */
    private void handleQrcodeResult(JSONArray para, JSONObject apiExtra) {
        String qrcodeUrl = apiExtra.optString("url");
        String qrcodeUuid = apiExtra.optString("uuid");
        String qrcodeError = apiExtra.optString("error");

        if (!StringUtil.isBlank(qrcodeUrl)) {
            // Example: a url value U becomes "U&app=true", so the returned url is expected to
            // carry a query string already.
            String url = String.format("%s&app=true", qrcodeUrl);
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
        } else if (!StringUtil.isBlank(qrcodeUuid)) {
            // Example: with baseUrl L from the tapped ad and uuid X, the opened address is
            // "L&uuid=X&app=true".
            String url = String.format("%s&uuid=%s&app=true", baseUrl, qrcodeUuid);
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
        } else if (!StringUtil.isBlank(qrcodeError)) {
            new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.error)
                    .setMessage(qrcodeError)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } else {
            new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.error)
                    .setMessage("開啟失敗")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        }
    }

    /**
     * Called with the getAppChannelAD reply. An empty array hides the whole banner area. Otherwise
     * a new AdBannerAdapter is attached, the carousel is configured, and the rows are handed over
     * through setDatas.
     */
    private void showAdBanner(JSONArray para) {
        if (para.length() < 1) {
            bannerBgView.setVisibility(View.GONE);
            return;
        }

        bannerBgView.setVisibility(View.VISIBLE);
        bannerAdapter = new AdBannerAdapter(requireContext());

        banner.setStartPosition(0)
                .setAdapter(bannerAdapter, true)
                .addBannerLifecycleObserver(this)
                .setIndicator(new CircleIndicator(requireContext()))
                .setLoopTime(5000)
                .setBannerGalleryEffect(0, 5)
                .setIndicatorNormalColor(Color.parseColor("#e8e8e8"))
                .setIndicatorSelectedColor(Color.WHITE);
        // The height follows the screen width: 32 percent of the width plus 30 dp. Example: a 1080
        // px wide screen gives 345.6; if dpToPx returns 90, the sum of 435.6 is cast down to 435
        // px.
        banner.getLayoutParams().height = (int) (SchoolApp.getInstance().getScreenWidth() * 0.32 + DisplayUtils.dpToPx(30.0F, context));

        // Rows are copied into a list first. If any element is not an object, the exception skips
        // setDatas and the carousel is left with no pages.
        try {
            List<JSONObject> bannerList = new ArrayList<>();
            for (int i = 0; i < para.length(); i++) {
                bannerList.add(para.getJSONObject(i));
            }

            banner.setDatas(bannerList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run before setListeners, which attaches listeners to the fields filled here.
     */
    private void bindViews(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);
        noDataLayout = view.findViewById(R.id.nodataLayout);
        regLayout = view.findViewById(R.id.regLayout);
        allButton = view.findViewById(R.id.allBtn);
        regButton = view.findViewById(R.id.regBtn);
        searchButton = view.findViewById(R.id.searchBtn);
        searchButton2 = view.findViewById(R.id.searchBtn2);
        pageLayout = view.findViewById(R.id.pageLayout);
        pageText = view.findViewById(R.id.pageText);
        leftPageButton = view.findViewById(R.id.leftPageBtn);
        rightPageButton = view.findViewById(R.id.rightPageBtn);
        subscribeLayout = view.findViewById(R.id.subscribeLayout);
        subscribeText = view.findViewById(R.id.subscribeText);
        subscribeButton = view.findViewById(R.id.subscribeBtn);
        applyCountText = view.findViewById(R.id.applyCountText);
        reviewCountText = view.findViewById(R.id.reviewCountText);
        groupListText = view.findViewById(R.id.groupListText);
        bannerBgView = view.findViewById(R.id.bannerBgView);
        banner = view.findViewById(R.id.banner);
    }

    private void setListeners() {
        // This button is shown only outside AppVariant.matchesAnyVariant(3), where showTabFragment
        // has created contentFragment. It moves the tab bar to the channel tab and loads that
        // list.
        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                contentFragment.selectTab(1);
                switchTab(1);
            }
        });
        regButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each listener that opens a screen returns early while SchoolApp.isClickBlocked()
                // is true, so nothing opens.
                if (SchoolApp.getInstance().isClickBlocked()) return;

                Intent intent = new Intent(activity, AccountLoginActivity.class);
                intent.putExtra("from_homepage", true);
                startActivity(intent);
            }
        });
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SchoolApp.getInstance().isClickBlocked()) return;
                showSubscribeDialog();
            }
        });
        applyCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SchoolApp.getInstance().isClickBlocked()) return;

                Intent intent = new Intent(activity, AppChannelApplyActivity.class);
                // Request code 779 makes onActivityResult re-read the manager apply list when this
                // screen closes.
                startActivityForResult(intent, 779);
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SchoolApp.getInstance().isClickBlocked()) return;

                Intent intent = new Intent(activity, AppChannelSearchActivity.class);
                // Request code 732 makes onActivityResult run refreshAll on return.
                startActivityForResult(intent, 732);
            }
        });
        searchButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second search button, shown under AppVariant.matchesAnyVariant(3), reuses
                // the first one's listener, including its click check and request code.
                searchButton.performClick();
            }
        });
        reviewCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SchoolApp.getInstance().isClickBlocked()) return;

                Intent intent = new Intent(activity, AppChannelReviewActivity.class);
                // Request code 780 makes onActivityResult re-read the approve count on return.
                startActivityForResult(intent, 780);
            }
        });
        groupListText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SchoolApp.getInstance().isClickBlocked()) return;

                startActivity(new Intent(activity, AppChannelGroupListActivity.class));
            }
        });
        rightPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves forward only while pages remain. Only the subscribe and channel lists are
                // paged. On the issue tab, pageLayout stays hidden, because only getchannel and
                // getSubscribe replies show it.
                if (totalPage > currentPage) {
                    currentPage += 1;

                    switch (listType) {
                        case "subscribe":
                            requestSubscribeList();
                            break;
                        case "channel":
                            requestChannelList();
                            break;
                    }

                    // The label is set before the reply so it changes at once. onSuccess then
                    // overwrites it through updatePageControls with the page the server reports.
                    String pageString = String.format("第 %d 頁", currentPage);
                    pageText.setText(pageString);
                }
            }
        });
        leftPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves back only above page 1. The request and the label work as they do for the
                // right arrow.
                if (currentPage > 1) {
                    currentPage -= 1;

                    switch (listType) {
                        case "subscribe":
                            requestSubscribeList();
                            break;
                        case "channel":
                            requestChannelList();
                            break;
                    }

                    String pageString = String.format("第 %d 頁", currentPage);
                    pageText.setText(pageString);
                }
            }
        });
        pageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the page label opens a dialog to jump straight to a page.
                showPageInputDialog();
            }
        });
    }

    /**
     * Applies the page_control values from a reply. A total of 0 or 1 is stored as 1 and both
     * arrows hide. Otherwise the right arrow hides on the last page and the left arrow on page 1.
     * Example: page 3 of 5 shows both arrows, and page 5 of 5 shows only the left one.
     */
    private void updatePageControls() {
        if (totalPage <= 1) {
            totalPage = 1;
            rightPageButton.setVisibility(View.INVISIBLE);
            leftPageButton.setVisibility(View.INVISIBLE);
        } else {
            rightPageButton.setVisibility((currentPage == totalPage) ? View.INVISIBLE : View.VISIBLE);
            leftPageButton.setVisibility((currentPage == 1) ? View.INVISIBLE : View.VISIBLE);
        }

        pageText.setText(String.format("第 %d 頁", currentPage));
    }

    /**
     * Puts a new ModelTabFragment with the three tab titles into the tab container, starting at
     * the given position. It adds the fragment the first time and replaces the existing one after
     * that. contentFragment is assigned before the commit, so the layout listener in onCreateView
     * can size its tabs.
     */
    private void showTabFragment(int position) {
        // The tab bar is this fragment's child, so its taps come to onTabSelect here, not to the
        // homepage's own tab bar.
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment fragment = fm.findFragmentById(R.id.modeltabLayout);

        if (fragment == null) {
            contentFragment = ModelTabFragment.newInstance(createTagArray(), position);
            ft.add(R.id.modeltabLayout, contentFragment);
            ft.commit();
        } else {
            contentFragment = ModelTabFragment.newInstance(createTagArray(), position);
            ft.replace(R.id.modeltabLayout, contentFragment);
            ft.commit();
        }
    }

    /**
     * Builds one {"tagName": title} object per tab and also stores the array in tagData. The order
     * must match the positions in switchTab: 0 is subscribed messages, 1 is all channels, 2 is all
     * issues.
     */
    private JSONArray createTagArray() {
        tagData = new JSONArray();
        String[] itemTitle = {"我的訊息", "所有頻道", "所有議題"};
        for (int i = 0; i < itemTitle.length; i++) {
            JSONObject pmodel = new JSONObject();
            try {
                pmodel.put("tagName", itemTitle[i]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            tagData.put(pmodel);
        }

        return tagData;
    }

    /**
     * The confirm button checks and clamps the typed page, asks for that page of the active list
     * and closes the dialog. Cancel only closes it.
     */
    private void showPageInputDialog() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_edupmp_change_page, null);

        AlertDialog pageDialog = new AlertDialog.Builder(activity).create();
        pageDialog.setView(view);

        TextView titleText = view.findViewById(R.id.titleText);
        EditText pageEdit = view.findViewById(R.id.pageEdit);
        AlleTextView cancelBtn = view.findViewById(R.id.cancelBtn);
        AlleTextView confirmBtn = view.findViewById(R.id.confirmBtn);

        // The title states the allowed range, 1 to totalPage, and the field starts at the current
        // page.
        titleText.setText(String.format("請輸入您要前往的頁數(1 ~ %d)", totalPage));
        pageEdit.setText(String.valueOf(currentPage));

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String targetPageStr = pageEdit.getText().toString();
                if (targetPageStr.isEmpty()) {
                    Toast.makeText(activity, "請輸入頁數", Toast.LENGTH_LONG).show();
                    return;
                }

                // Entering the page already shown closes the dialog with no request. The check
                // compares text, so "03" on page 3 does not match; it then parses to 3 and the
                // page is fetched again.
                if (String.valueOf(currentPage).equals(targetPageStr)) {
                    pageDialog.dismiss();
                    return;
                }

                // Out-of-range numbers are clamped rather than rejected. Example: with totalPage
                // 4, typing 9 gives page 4 and typing 0 gives page 1.
                currentPage = Integer.parseInt(targetPageStr);

                if (currentPage > totalPage) {
                    currentPage = totalPage;
                }

                if (currentPage < 1) {
                    currentPage = 1;
                }

                switch (listType) {
                    case "subscribe":
                        requestSubscribeList();
                        break;
                    case "channel":
                        requestChannelList();
                        break;
                }

                String pageString = String.format("第 %d 頁", currentPage);
                pageText.setText(pageString);

                pageDialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageDialog.dismiss();
            }
        });

        pageDialog.show();
    }

    /**
     * Builds the subscription dialog, with a channel tab and an issue tab that each list only what
     * the user has subscribed to. Both tabs send the same getSubscribeChannelandIssue request, and
     * the reply is filtered by whichever flag is set. Closing the dialog by any means resets the
     * flags and runs refreshAll, so changes made inside show in the main list.
     */
    private void showSubscribeDialog() {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_ann_sub, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);

        channelDialog = builder.create();
        channelDialog.show();

        ImageView closeBtn = view.findViewById(R.id.closeBtn);
        AlleTextView channelBtn = view.findViewById(R.id.channelBtn);
        AlleTextView issueBtn = view.findViewById(R.id.issueBtn);

        // emptyText and dialogRecycler are fields because SubscribeDialogAdapter.refreshList
        // switches between them after each reply. The list stays hidden until a reply with rows
        // arrives.
        emptyText = view.findViewById(R.id.tv_nodata);
        dialogRecycler = view.findViewById(R.id.recyclerView);
        dialogRecycler.setVisibility(View.GONE);
        emptyText.setMinHeight(SchoolApp.getInstance().getScreenHeight());
        dialogRecycler.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter made in onAttach is reused each time the dialog opens.
        dialogRecycler.setAdapter(subscribeAdapter);

        channelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                channelSelected = true;
                issueSelected = false;
                channelBtn.setSelected(true);
                channelBtn.setTextColor(Color.parseColor("#6e71a8"));
                issueBtn.setSelected(false);
                issueBtn.setTextColor(Color.parseColor("#616161"));
                // The flags are set before the request, so onSuccess knows to filter the reply for
                // channels.
                requestSubscribeChannelAndIssue();
            }
        });

        issueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                channelSelected = false;
                issueSelected = true;
                issueBtn.setSelected(true);
                issueBtn.setTextColor(Color.parseColor("#6e71a8"));
                channelBtn.setSelected(false);
                channelBtn.setTextColor(Color.parseColor("#616161"));
                requestSubscribeChannelAndIssue();
            }
        });

        // The dialog opens on the channel tab: this click sets the flags, styles the buttons and
        // sends the first request.
        channelBtn.performClick();

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                channelDialog.dismiss();
            }
        });

        channelDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // The flags are cleared so that a reply arriving after the dialog closes is stored
                // but refreshes no list.
                channelSelected = false;
                issueSelected = false;
                refreshAll();
            }
        });

        // The window background is made transparent, so only the inflated layout draws. The dialog
        // takes 85 percent of each screen side, for example 918 by 1632 px on a 1080 by 1920
        // screen.
        channelDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        channelDialog.getWindow().setLayout((int) (SchoolApp.getInstance().getScreenWidth() * 0.85), (int) (SchoolApp.getInstance().getScreenHeight() * 0.85));
    }

    /**
     * Runs only while the dialog is up. Keeps the rows of allSubscribeList whose type is "channel"
     * and whose subscribe flag is true, so unsubscribed channels are left out.
     */
    private void refreshChannelSubscribeList() {
        if (channelDialog != null && channelDialog.isShowing()) {
            Logger.debug("AppChannelFragment", "subsribeChannelEvent");
            emptyText.setText("目前尚未訂閱任何頻道哦！");

            dialogList = new ArrayList<>();

            for (int i = 0; i < allSubscribeList.length(); i++) {
                try {
                    String type;
                    JSONObject data = allSubscribeList.getJSONObject(i);
                    type = data.optString("type");
                    boolean subscribe = data.optBoolean("subscribe");
                    if ("channel".equals(type) && subscribe) {
                        dialogList.add(allSubscribeList.getJSONObject(i));
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

            subscribeAdapter.refreshList();
        }
    }

    /**
     * Issue counterpart of refreshChannelSubscribeList. Each row's issue_name and issue_logo are
     * copied into channel_name and channel_logo, because SubscribeDialogAdapter binds only the
     * channel keys. The copy is made in place on the objects of allSubscribeList, for every row,
     * before the type check.
     */
    private void refreshIssueSubscribeList() {
        if (channelDialog != null && channelDialog.isShowing()) {
            Logger.debug("AppChannelFragment", "subsribeIssueEvent");
            emptyText.setText("目前尚未訂閱任何議題哦！");

            dialogList = new ArrayList<>();

            for (int i = 0; i < allSubscribeList.length(); i++) {
                try {
                    String type;
                    JSONObject data = allSubscribeList.getJSONObject(i);
                    data.put("channel_name", data.opt("issue_name"));
                    data.put("channel_logo", data.opt("issue_logo"));
                    type = data.optString("type");
                    boolean subscribe = data.optBoolean("subscribe");

                    if ("issue".equals(type) && subscribe) {
                        dialogList.add(data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            subscribeAdapter.refreshList();
        }
    }

    /**
     * Asks for ads of type "0" for the edu_annpush module. The getAppChannelAD reply goes to
     * showAdBanner.
     */
    private void requestAdBanner() {
        try {
            JSONObject paraobj = new JSONObject();
            paraobj.put("ad_type", "0");
            paraobj.put("ad_module", "edu_annpush");

            AuthApi authApi = new AuthApi(this);
            authApi.postRequestWithParam("getAppChannelAD",
                    SchoolApp.getInstance().getServerUrl(),
                    "web-app_program/service/oauth_data/advertisement/select",
                    paraobj,
                    SchoolApp.getInstance().getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles screens started with startActivityForResult. Code 732, used by search and by channel
     * rows, runs refreshAll; 779 re-reads the manager apply count; 780 re-reads the approve count.
     * The result code and data are not checked, so any return triggers the refresh.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug("AppChannelFragment", "requestCode = " + requestCode + " resultCode = " + resultCode + " data = " + data);

        if (requestCode == 732) {
            refreshAll();
        } else if (requestCode == 779) {
            requestManagerList();
        } else if (requestCode == 780) {
            requestApproveList();
        }
    }

    @Override
    public void onTabSelect(int position) {
        switchTab(position);
    }

    /**
     * Changes the active list. The page of the list being left is saved first. Then the new list's
     * saved page is restored, its adapter set and its first request sent. Example: leaving the
     * channel list on page 3 sets channelPage to 3, and coming back restores currentPage to 3. The
     * issue list has no saved page. pageLayout stays hidden until a reply with page_control shows
     * it again.
     */
    public void switchTab(int position) {
        switch (listType) {
            case "subscribe":
                subscribePage = currentPage;
                break;
            case "channel":
                channelPage = currentPage;
                break;
        }

        // Emptied so the swapped-in adapter starts with no rows until the reply arrives.
        displayList = new ArrayList<>();
        tabIndex = position;

        pageLayout.setVisibility(View.GONE);

        switch (position) {
            case 0:
                listType = "subscribe";
                currentPage = subscribePage;
                recyclerView.setAdapter(articleAdapter);
                requestSubscribeList();
                break;
            case 1:
                listType = "channel";
                currentPage = channelPage;
                recyclerView.setAdapter(channelAdapter);
                requestChannelList();
                break;
            case 2:
                listType = "issue";
                recyclerView.setAdapter(channelAdapter);
                requestIssueList();
                break;
        }
    }

    /**
     * First load. Under AppVariant.matchesAnyVariant(3) there is no tab bar, so only the
     * subscribed list is requested. Otherwise the tab at tabIndex is selected, which sends its own
     * list request. In both cases the unread count, manager applies, approve count and ad banner
     * are requested.
     */
    public void loadInitialData() {
        if (AppVariant.matchesAnyVariant(3)) {
            requestSubscribeList();
        } else {
            switchTab(tabIndex);
        }

        requestUnreadCount();
        requestManagerList();
        requestApproveList();
        requestAdBanner();
    }

    /**
     * Runs before onCreateView and sets up what it and the requests rely on. The host must be an
     * AppCompatActivity, or the cast fails. userInfo is read once here, so every tourist check
     * uses the user signed in when the fragment attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        activity = (AppCompatActivity) context;
        userInfo = SessionManager.getInstance(context).getUserInfo();

        progressDialog = new ProgressDialog(this.context);

        subscribeAdapter = new SubscribeDialogAdapter(activity);
        channelAdapter = new ChannelListAdapter(this.context);
        articleAdapter = new ArticleListAdapter(this.context);

        resultLauncher = createActivityResultLauncher();
    }

    /**
     * Rebuilds displayList from the stored reply of the active list. Any other listType does
     * nothing.
     */
    public void refreshCurrentList() {
        switch (listType) {
            case "subscribe":
                showSubscribeList();
                break;
            case "channel":
                showChannelList();
                break;
            case "issue":
                showIssueList();
                break;
        }
    }

    /**
     * Closes any progress dialog left open, then asks again for the active list, the unread count
     * and the ad banner. Manager and approve counts are not re-read here.
     */
    public void refreshAll() {
        progressDialog.dismiss();

        Logger.debug("AppChannelFragment", "list_type = " + listType);
        switch (listType) {
            case "subscribe":
                requestSubscribeList();
                break;
            case "channel":
                requestChannelList();
                break;
            case "issue":
                requestIssueList();
                break;
        }

        requestUnreadCount();
        requestAdBanner();
    }

    /**
     * Reads the getManager extra, where a missing key counts as 0. Example: reviewer_apply_count 2
     * and editor_apply_count 0 show the link with 0 editors and 2 reviewers, in that order in the
     * text.
     */
    public void updateApplyCount(JSONObject extra) {
        int reviewer_count = extra.optInt("reviewer_apply_count");
        int editor_count = extra.optInt("editor_apply_count");

        // The link to the apply screen shows only while applications wait for review.
        if (reviewer_count > 0 || editor_count > 0) {
            applyCountText.setVisibility(View.VISIBLE);
            String text = String.format("您有 %d位頻道小編 / %d位訊息審核人員 待審核 >", editor_count, reviewer_count);
            applyCountText.setText(text);
        } else {
            applyCountText.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates the layout and binds views and listeners. It then sets up the layout for
     * AppVariant.matchesAnyVariant(3) or the tab bar, and starts the first load before returning
     * the view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_msg, container, false);
        bindViews(view);
        setListeners();

        allButton.setText(R.string.show_all_channel);
        regButton.setText(R.string.regist_now);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(articleAdapter); //一開始進入現在有訂閱

        if (AppVariant.matchesAnyVariant(3)) {
            searchButton2.setVisibility(View.VISIBLE);
            // This variant has no tab bar: the all-channels button hides and the second search
            // button shows.
            allButton.setVisibility(View.GONE);
        } else {
// SearchBtn作為getMeasuredHeight值，TabView再去載入
            searchButton.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The listener removes itself on its first call, so the tab height is
                            // set once, from the first measured layout.
                            searchButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            int height = searchButton.getMeasuredHeight();

                            // Each of the three tabs gets a third of the screen width minus the
                            // search button's measured height. Example: width 1080 and height 120
                            // give (1080 - 120) / 3 = 320.
                            contentFragment.setTabHeight((SchoolApp.getInstance().getScreenWidth() - height) / 3);
                        }
                    });
            searchButton2.setVisibility(View.GONE);
            showTabFragment(tabIndex);
        }

        loadInitialData();
        AppChannelPushUtils.configure2();

        return view;
    }

    /**
     * Copies the channel reply into displayList. It hides the register, no-data and
     * subscription-summary areas, which belong to the subscribed list. Then it notifies the
     * channel adapter and scrolls to the top.
     */
    public void showChannelList() {
        displayList = new ArrayList<>();
        for (int i = 0; i < channelData.length(); i++) {
            JSONObject data = channelData.optJSONObject(i);
            displayList.add(data);
        }

        noDataLayout.setVisibility(View.GONE);
        regLayout.setVisibility(View.GONE);
        subscribeLayout.setVisibility(View.GONE);

        channelAdapter.notifyDataSetChanged();
        recyclerView.smoothScrollToPosition(0);
    }

    /**
     * Works like showChannelList for the issue reply. ChannelListAdapter reads the issue keys
     * because listType is "issue".
     */
    public void showIssueList() {
        displayList = new ArrayList<>();
        for (int i = 0; i < issueData.length(); i++) {
            JSONObject data = issueData.optJSONObject(i);
            displayList.add(data);
        }

        noDataLayout.setVisibility(View.GONE);
        regLayout.setVisibility(View.GONE);
        subscribeLayout.setVisibility(View.GONE);

        channelAdapter.notifyDataSetChanged();
        recyclerView.smoothScrollToPosition(0);
    }

    /**
     * Reads approve_count from the post_getEduAnnpush extra. The review link shows only when the
     * count is above 0.
     */
    public void updateApproveCount(JSONArray para, JSONObject extra) {
        int approveCount = extra.optInt("approve_count");

        if (approveCount > 0) {
            reviewCountText.setVisibility(View.VISIBLE);
            String text = String.format("您有 %d則訊息待審核 >", approveCount);
            reviewCountText.setText(text);
        } else {
            reviewCountText.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the subscribed-article rows. A tourist sees only the register prompt. Other users
     * see the subscription summary and, when no rows came back, the no-data view.
     */
    public void showSubscribeList() {
        displayList = new ArrayList<>();
        for (int i = 0; i < subscribeData.length(); i++) {
            JSONObject data = subscribeData.optJSONObject(i);
            displayList.add(data);
        }

        noDataLayout.setVisibility(View.GONE);
        regLayout.setVisibility(View.GONE);
        subscribeLayout.setVisibility(View.GONE);

        if (userInfo.getUserType().equals("tourist")) {
            regLayout.setVisibility(View.VISIBLE);
        } else {
            if (displayList.size() < 1) {
                noDataLayout.setVisibility(View.VISIBLE);
            }

            subscribeLayout.setVisibility(View.VISIBLE);
        }

        articleAdapter.notifyDataSetChanged();
        recyclerView.smoothScrollToPosition(0);
    }

    /**
     * Shared failure path for every request. The progress dialog closes and the reply's message is
     * shown, cut after the first colon. Example: "E12:Not allowed" shows "Not allowed". A message
     * with no colon gives -1 + 1 = 0 and is shown whole. With no message key, the unknown-error
     * string is used.
     */
    @Override
    public void onFail(String ApiName, String returnCode, JSONObject para) {
        Logger.debug("AppChannelFragment", "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + para);

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        try {
            String message = para.has("message") ? para.getString("message") : getString(R.string.unkoown_error);
            String text = message.substring(message.indexOf(":") + 1);

            new AlertDialog.Builder(context)
                    .setTitle(R.string.error)
                    .setMessage(text)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches each reply by the API name its request passed to AuthApi. Names with no case,
     * such as insert_record from recordAdClick, are ignored once the progress dialog closes.
     */
    @Override
    public void onSuccess(String ApiName, String returnCode, JSONObject apiExtra, JSONArray para) throws JSONException {
        Logger.debug("AppChannelFragment", "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + para.toString(4));
        Logger.debug("AppChannelFragment", "ApiName = " + ApiName + " returnCode = " + returnCode + " extra = " + apiExtra);

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        switch (ApiName) {
            case "getchannel":
                channelData = para;
                // The data is kept even after the user leaves the channel tab. Paging follows the
                // reply only while that tab is active, so a late reply cannot set another list's
                // page numbers. get_page and total_page fall back to 1 when missing.
                if (apiExtra.has("page_control") && listType.equals("channel")) {
                    pageLayout.setVisibility(View.VISIBLE);
                    JSONObject pageControl = apiExtra.optJSONObject("page_control");
                    currentPage = pageControl.optInt("get_page", 1);
                    totalPage = pageControl.optInt("total_page", 1);

                    updatePageControls();
                }

                // refreshCurrentList follows listType, so a reply for a list that is not shown is
                // stored but not displayed.
                refreshCurrentList();
                break;
            case "getissue":
                issueData = para;
                refreshCurrentList();
                break;
            case "getSubscribe":
                int channelCount = apiExtra.optInt("channel_count");
                int issueCount = apiExtra.optInt("issue_count");
                // The summary counts come from the extra; missing keys show as 0.
                String text = String.format("已訂閱 %d 個頻道 %d 個議題", channelCount, issueCount);
                subscribeText.setText(text);

                subscribeData = para;
                if (apiExtra.has("page_control") && listType.equals("subscribe")) {
                    pageLayout.setVisibility(View.VISIBLE);
                    JSONObject pageControl = apiExtra.optJSONObject("page_control");
                    currentPage = pageControl.optInt("get_page", 1);
                    totalPage = pageControl.optInt("total_page", 1);

                    updatePageControls();
                }

                refreshCurrentList();
                break;
            case "getAppChannelAD":
                showAdBanner(para);
                break;
            case "getManager":
                updateApplyCount(apiExtra);
                break;
            case "post_getEduAnnpush":
                updateApproveCount(para, apiExtra);
                break;
            case "insert_qrcode_sso":
                handleQrcodeResult(para, apiExtra);
                break;
            case "getUnreadCount":
                // Only the extra of this reply is used. It is handed to the home activity's
                // current instance to update its unread count.
                MainBaseActivity.currentInstance.updateUnreadCount(apiExtra);
                break;
            case "getSubscribeChannelandIssue":
                // The reply is stored first, then filtered for whichever dialog tab is selected.
                // With neither flag set, nothing is refreshed.
                allSubscribeList = para;

                if (channelSelected) {
                    refreshChannelSubscribeList();
                } else if (issueSelected) {
                    refreshIssueSubscribeList();
                }
                break;
            case "insertSubscribe":
            case "updateSubscribe":
                // Handles subscription toggles. returnCode holds the row index the tap passed in,
                // and a first row whose value is 1 counts as success. fromDialog picks dialogList
                // or displayList, and the row's subscribe flag is flipped locally instead of
                // reloading. Example: an insert for displayList row 2 sends "2"; a value of 1
                // turns that row's flag from false to true and redraws the channel list.
                if (para.length() > 0) {
                    int value = para.optJSONObject(0).optInt("value");
                    if (value == 1) {
                        if (fromDialog) {
                            JSONObject data = dialogList.get(Integer.valueOf(returnCode));
                            Logger.debug("AppChannelFragment", "dialogList_data = " + data.optBoolean("subscribe"));
                            if (data.optBoolean("subscribe")) {
                                data.put("subscribe", false);
                            } else {
                                data.put("subscribe", true);
                            }

                            subscribeAdapter.notifyDataSetChanged();
                        } else {
                            JSONObject data = displayList.get(Integer.valueOf(returnCode));
                            Logger.debug("AppChannelFragment", "list_data = " + data.optBoolean("subscribe"));

                            if (data.optBoolean("subscribe")) {
                                data.put("subscribe", false);
                            } else {
                                data.put("subscribe", true);
                            }

                            channelAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Asks for the messages waiting for approval; tourists send nothing. The reply arrives as
     * post_getEduAnnpush and sets the review link through updateApproveCount.
     */
    protected void requestApproveList() {
        try {
            JSONObject paraobj = new JSONObject();
            paraobj.put("method", "approve_list");

            if (userInfo.getUserType().equals("tourist")) return;

            AuthApi authApi = new AuthApi(this);
            authApi.postRequestWithParam("post_getEduAnnpush",
                    SchoolApp.getInstance().getServerUrl(),
                    "web-annpush/service/oauth_data/edu_annpush/select",
                    paraobj,
                    SchoolApp.getInstance().getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void requestManagerList() {
        try {
            JSONObject paraobj = new JSONObject();
            paraobj.put("method", "apply_list");

            String typeno = PreferenceHelper.getInstance(context).getString("app-annpush");
            // Only users whose stored "app-annpush" value is exactly "4" ask for the manager apply
            // list, so applyCountText is updated only for them; they also get the push groups' link.
            if (!typeno.equals("4")) return;
            groupListText.setVisibility(View.VISIBLE);

            // The reply arrives as getManager and goes to updateApplyCount.
            AuthApi authApi = new AuthApi(this);
            authApi.postRequestWithParam("getManager",
                    SchoolApp.getInstance().getServerUrl(),
                    "web-annpush/service/oauth_data/manager/select",
                    paraobj,
                    SchoolApp.getInstance().getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches one page of subscribed articles, 10 rows at a time. Tourists send nothing and see no
     * progress dialog. The reply arrives as getSubscribe.
     */
    protected void requestSubscribeList() {
        if (userInfo.getUserType().equals("tourist")) return;

        if (!progressDialog.isShowing()) {
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }

        try {
            JSONObject paraobj = new JSONObject();
            paraobj.put("method", "detail");
            paraobj.put("page_size", 10);
            // currentPage belongs to the subscribed list only while that list is active. When this
            // runs from another tab, for example from the result launcher after a detail screen,
            // the saved subscribePage is sent instead.
            paraobj.put("get_page", "subscribe".equals(listType) ? currentPage : subscribePage);

            // Tourists already returned before the progress dialog was shown, so no dialog is left
            // up for them.
            if (userInfo.getUserType().equals("tourist")) return;

            AuthApi authApi = new AuthApi(this);
            authApi.postRequestWithParam("getSubscribe",
                    SchoolApp.getInstance().getServerUrl(),
                    "web-annpush/service/oauth_data/subscribe/select",
                    paraobj,
                    SchoolApp.getInstance().getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the user's subscriptions for the dialog, with an empty method, on the same endpoint
     * as the article list. The reply arrives as getSubscribeChannelandIssue. No progress dialog is
     * shown, because only the dialog's own tab buttons call this.
     */
    protected void requestSubscribeChannelAndIssue() {
        try {
            JSONObject paraobj = new JSONObject();
            paraobj.put("method", "");

            AuthApi authApi = new AuthApi(this);
            authApi.postRequestWithParam("getSubscribeChannelandIssue",
                    SchoolApp.getInstance().getServerUrl(),
                    "web-annpush/service/oauth_data/subscribe/select",
                    paraobj,
                    SchoolApp.getInstance().getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for one row of page 1 on the subscribed-article endpoint. onSuccess uses only the extra
     * of this reply, so a single row is enough.
     */
    protected void requestUnreadCount() {
        if (!progressDialog.isShowing()) {
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }

        try {
            JSONObject paraobj = new JSONObject();
            paraobj.put("method", "detail");
            paraobj.put("page_size", 1);
            paraobj.put("get_page", 1);

            if (userInfo.getUserType().equals("tourist")) return;

            AuthApi authApi = new AuthApi(this);
            authApi.postRequestWithParam("getUnreadCount",
                    SchoolApp.getInstance().getServerUrl(),
                    "web-annpush/service/oauth_data/subscribe/select",
                    paraobj,
                    SchoolApp.getInstance().getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches a page of channels, 10 at a time, with time_order "1". The progress dialog is
     * skipped while the subscription dialog is showing, so it is not drawn over it. The reply
     * arrives as getchannel.
     */
    protected void requestChannelList() {
        if (!progressDialog.isShowing()) {
            if (channelDialog == null || !channelDialog.isShowing()) {
                progressDialog.setMessage("資料處理中");
                progressDialog.show();
            }
        }

        try {
            JSONObject paraobj = new JSONObject();
            paraobj.put("time_order", "1");
            paraobj.put("return_type", "webapi");
            paraobj.put("page_size", 10);
            // As in requestSubscribeList, currentPage is sent only while the channel list is
            // active; otherwise the saved channelPage is sent.
            paraobj.put("get_page", "channel".equals(listType) ? currentPage : channelPage);

            // The request parameters go in the query as Base64 of the JSON text: URL_SAFE uses '-'
            // and '_', and NO_WRAP leaves out the line breaks, which have no place in a URL.
            String url = "web-annpush/rest/oauth_data/channel/mylist?params=" + new String(Base64.encode(paraobj.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));

            AuthApi authApi = new AuthApi(this);

            // Tourists send the request without a token and with an empty parameter object.
            // Signed-in users send the token and the same parameters that are encoded in the URL.
            if (userInfo.getUserType().equals("tourist")) {
                authApi.getRequest("getchannel", SchoolApp.getInstance().getServerUrl(), url, new JSONObject(), 0);
            } else {
                authApi.getRequestWithParam("getchannel", SchoolApp.getInstance().getServerUrl(), url, paraobj, SchoolApp.getInstance().getToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like requestChannelList but for issues. It sends no page fields, so the reply is not
     * paged; it arrives as getissue.
     */
    protected void requestIssueList() {
        if (!progressDialog.isShowing()) {
            if (channelDialog == null || !channelDialog.isShowing()) {
                progressDialog.setMessage("資料處理中");
                progressDialog.show();
            }
        }

        try {
            JSONObject paraobj = new JSONObject();
            paraobj.put("time_order", "1");
            paraobj.put("return_type", "webapi");

            String url = "web-annpush/rest/oauth_data/issue/mylist?params=" + new String(Base64.encode(paraobj.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));

            AuthApi authApi = new AuthApi(this);

            if (userInfo.getUserType().equals("tourist")) {
                authApi.getRequest("getissue", SchoolApp.getInstance().getServerUrl(), url, new JSONObject(), 0);
            } else {
                authApi.getRequestWithParam("getissue", SchoolApp.getInstance().getServerUrl(), url, paraobj, SchoolApp.getInstance().getToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Subscribes to a channel or issue by its uuid. sub_type is "0" for "channel" and "1" for
     * anything else. returnCode carries the tapped row's index, which onSuccess reads back to find
     * the row to update.
     */
    protected void requestInsertSubscribe(String uuid, String returnCode, String sub_type) {
        try {
            JSONObject paraobj = new JSONObject();
            paraobj.put("sub_type", "channel".equals(sub_type) ? "0" : "1");
            paraobj.put("sub_uuid", uuid);
            paraobj.put("clsno", "");

            AuthApi authApi = new AuthApi(this);
            authApi.postRequestFull("insertSubscribe",
                    SchoolApp.getInstance().getServerUrl(),
                    "web-annpush/service/oauth_data/subscribe/insert",
                    paraobj,
                    SchoolApp.getInstance().getToken(),
                    returnCode,
                    1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs an ad tap with device and OS details under op_code advertisement_click. Its
     * insert_record reply has no case in onSuccess, so nothing happens on return.
     */
    protected void recordAdClick(String uuid) {
        try {
            JSONObject para = new JSONObject();
            para.put("op_code", "advertisement_click");

            JSONObject paraobj = new JSONObject();
            paraobj.put("uuid", uuid);
            para.put("op_data", paraobj);
            para.put("device_id", SchoolApp.getInstance().getAppDeviceId());
            para.put("ostype", "0");
            para.put("typeno", SchoolApp.getInstance().getDeviceType());
            para.put("osver", SchoolApp.getInstance().getOsVersion());

            AuthApi authApi = new AuthApi(this);
            authApi.postRequestWithParam("insert_record",
                    SchoolApp.getInstance().getServerUrl(),
                    "web-edu-point/service/oauth_data/record/insert",
                    para,
                    SchoolApp.getInstance().getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used for a row that is already subscribed. It sends the row's subscribe_uuid rather than its
     * uuid, and on success onSuccess flips the row's flag to false. returnCode carries the row
     * index, as in requestInsertSubscribe.
     */
    protected void requestUpdateSubscribe(String subuuid, String returnCode) {
        try {
            JSONObject paraobj = new JSONObject();
            paraobj.put("uuid", subuuid);

            AuthApi authApi = new AuthApi(this);
            authApi.postRequestFull("updateSubscribe",
                    SchoolApp.getInstance().getServerUrl(),
                    "web-annpush/service/oauth_data/subscribe/update",
                    paraobj,
                    SchoolApp.getInstance().getToken(),
                    returnCode,
                    1);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an ad's link token as the method, and adds event_uuid only when that method is
     * "app_adcode". The reply arrives as insert_qrcode_sso and goes to handleQrcodeResult.
     */
    private void postQrcodeSso(String method, String uuid) {
        try {
            JSONObject para = new JSONObject();
            para.put("method", method);

            if ("app_adcode".equals(method)) {
                para.put("event_uuid", uuid);
            }

            AuthApi authApi = new AuthApi(this);
            authApi.postRequestWithParam("insert_qrcode_sso",
                    SchoolApp.getInstance().getServerUrl(),
                    "web-app_program/service/oauth_data/qrcode_sso/insert",
                    para,
                    SchoolApp.getInstance().getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the rows of both the channel and the issue lists from displayList. Each row shows a
     * name, a logo, an unread badge, a follow star and the newest quick_list entry. Tapping a row
     * opens the channel screen.
     */
    public class ChannelListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public ChannelListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return displayList.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final JSONObject data = displayList.get(position);
            ChannelViewHolder viewHolder = (ChannelViewHolder) holder;

            boolean subscribed = data.optBoolean("subscribe");
            int unreadCount = data.optInt("unread_count");
            String channelName = data.optString("channel_name");
            String channelLogo = data.optString("channel_logo");
            boolean subscribeForce = data.optBoolean("subscribe_force");

            // Issue rows keep their name and logo under issue keys, so the same layout shows them
            // by reading those keys instead.
            if (listType.equals("issue")) {
                channelName = data.optString("issue_name");
                channelLogo = data.optString("issue_logo");
            }

            // The red rounded background for the unread badge is applied on every bind.
            DrawableBuilder.getInstance(context).solidColorHex("#ff0000")
                    .cornerRadiusPx(10.0F)
                    .padding(1.0F, 1.0F, 3.0F, 3.0F)
                    .applyTo(viewHolder.countText);

            viewHolder.titleText.setText(channelName);

            // The badge is hidden as INVISIBLE rather than GONE, so it still takes its space in
            // the row when the count is 0.
            if (unreadCount < 1) {
                viewHolder.countText.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.countText.setVisibility(View.VISIBLE);
                viewHolder.countText.setText(String.valueOf(unreadCount));
            }

            // The logo path is relative and is joined to the server URL. An empty path skips the
            // load.
            if (!channelLogo.isEmpty()) {
                Glide.with(AppChannelFragment.this)
                        .load(SchoolApp.getInstance().getServerUrl().concat(channelLogo))
                        .placeholder(R.drawable.icon_channel_default)
                        .into(viewHolder.channelImage);
            }

            // Forced subscriptions show a crown and cannot be toggled.
            if (subscribeForce) {
                viewHolder.followButton.setImageResource(R.drawable.icon_crown_yellow);
                viewHolder.followButton.setOnClickListener(null);
            } else {
                if (subscribed) {
                    viewHolder.followButton.setImageResource(R.drawable.icon_star_yellow2);
                } else {
                    viewHolder.followButton.setImageResource(R.drawable.icon_star_hollow_yellow);
                }

                // Rows with subscribe_force get no listener here. Their listener is cleared above,
                // so a recycled holder does not keep one set for an earlier non-forced row.
                viewHolder.followButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String type;
                        // The row is read again at tap time, using the position captured at bind.
                        // A row with a blank type sends nothing.
                        JSONObject data = displayList.get(position);
                        type = data.optString("type");

                        Logger.debug("AppChannelFragment", "data = " + data);
                        Logger.debug("AppChannelFragment", "sub_type = " + type);

                        if (!StringUtil.isBlank(type)) {
                            fromDialog = false;
                            if (data.optBoolean("subscribe")) {
                                requestUpdateSubscribe(data.optString("subscribe_uuid"), String.valueOf(position));
                            } else {
                                requestInsertSubscribe(data.optString("uuid"), String.valueOf(position), type);
                            }
                        }
                    }
                });
            }

            // A missing quick_list counts as empty. With entries, the first one gives the
            // preview's date and title. With none, a dash and a no-messages text are shown.
            JSONArray quickList;
            if (data.has("quick_list")) {
                quickList = data.optJSONArray("quick_list");
            } else {
                quickList = new JSONArray();
            }
            if (quickList.length() > 0) {
                JSONObject pModel = quickList.optJSONObject(0);

                if (pModel != null) {
                    String conTime = pModel.optString("con_time");
                    String simpleDateTime = DateUtil.formatDateTime(conTime, false, "33");
                    viewHolder.dateText.setText(simpleDateTime);

                    String title = pModel.optString("title");
                    viewHolder.contentText.setText(title);
                }
            } else {
                viewHolder.dateText.setText("--");
                viewHolder.contentText.setText("本頻道尚未發布任何訊息唷！");
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.fragment_msg_item, parent, false);
            ChannelViewHolder holder = new ChannelViewHolder(view);

            return holder;
        }

        class ChannelViewHolder extends RecyclerView.ViewHolder {
            AlleTextView titleText, dateText, contentText, countText;
            RoundedImageView channelImage;
            LinearLayout itemLayout, contentLayout;
            ImageView followButton;

            ChannelViewHolder(View itemView) {
                super(itemView);

                titleText = itemView.findViewById(R.id.titleText);
                contentText = itemView.findViewById(R.id.contentText);
                dateText = itemView.findViewById(R.id.dateText);
                countText = itemView.findViewById(R.id.countText);
                channelImage = itemView.findViewById(R.id.image);
                itemLayout = itemView.findViewById(R.id.layout);
                followButton = itemView.findViewById(R.id.followBtn);
                contentLayout = itemView.findViewById(R.id.contentLayout);

                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // A negative adapter position means the holder no longer maps to a
                            // row, so the tap is ignored.
                            if (getAdapterPosition() < 0) return;

                            JSONObject data = displayList.get(getAdapterPosition());

                            Intent intent = new Intent(activity, AppChannelListActivity.class);
                            JSONObject removeDate = new JSONObject(data.toString());
                            removeDate.remove("quick_list");
                            // The whole row JSON goes as the data extra. Request code 732 makes
                            // onActivityResult run refreshAll when the channel screen closes.
                            intent.putExtra("data", data.toString());
                            startActivityForResult(intent, 732);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Draws the subscribed-article rows from displayList: title, channel and issue names, date and
     * a cover image. Unread articles get a dot and a bold title. Tapping a row opens the detail
     * screen through resultLauncher, whose callback refreshes the lists on a RESULT_OK return.
     */
    public class ArticleListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public ArticleListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        /**
         * Wraps the row's JSON text under "data" and opens it with resultLauncher, so the return
         * goes to the launcher callback rather than to onActivityResult. A JSONException here is
         * rethrown unchecked.
         */
        private void openArticleDetail(int position) {
            if (SchoolApp.getInstance().isClickBlocked()) return;

            JSONObject data = displayList.get(position);
            JSONObject item = new JSONObject();

            try {
                item.put("data", data.toString());
                AppChannelPushUtils.openWithLauncher(resultLauncher, activity, item, false, 1111);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public int getItemCount() {
            return displayList.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject data = displayList.get(position);
            ArticleViewHolder viewHolder = (ArticleViewHolder) holder;

            String title = data.optString("title");
            String cover = data.optString("cover");
            // Cover paths are relative to the server URL. When the cover is empty, the channel
            // logo is loaded instead.
            String coverUrl = SchoolApp.getInstance().getServerUrl().concat(cover);
            String sdate = data.optString("sdate");
            String sdateFmt = DateUtil.formatDate(sdate);
            String channelName = data.optString("channel_name");
            String issueName = data.optString("issue_name");

            if (listType.equals("ann")) {
                viewHolder.channelLayout.setVisibility(View.GONE);
            }

            viewHolder.schText.setText(channelName);
            viewHolder.titleText.setText(title);
            viewHolder.dateText.setText(sdateFmt);
            viewHolder.issueText.setText(issueName);

            if (cover.isEmpty()) {
                String channelLogo = data.optString("channel_logo");

                Glide.with(context)
                        .load(SchoolApp.getInstance().getServerUrl().concat(channelLogo))
                        .placeholder(R.drawable.icon_channel_default)
                        .into(viewHolder.picView);
            } else {
                Glide.with(context)
                        .load(coverUrl)
                        .placeholder(R.drawable.icon_channel_default)
                        .into(viewHolder.picView);
            }

            String readtime = data.optString("readtime");

            // An empty readtime marks the article as unread. The title gets a leading space, that
            // one character is replaced by a pink dot one text line tall, and the title turns
            // bold. Read articles are set back to normal weight so recycled holders do not stay
            // bold.
            if (readtime.isEmpty()) {
                int lineHeight = viewHolder.titleText.getLineHeight();
                Drawable icon = ContextCompat.getDrawable(AppChannelFragment.this.requireContext(), R.drawable.pub_circle);
                icon.setTint(Color.parseColor("#fa8b9f"));
                icon.setBounds(0, 0, lineHeight, lineHeight);

                ImageSpan span = new ImageSpan(icon);
                // Example: the title "News" becomes " News", and the span covers index 0 to 1,
                // which is the added space.
                SpannableString spannableString = new SpannableString(" ".concat(title));
                spannableString.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                viewHolder.titleText.setText(spannableString);
                viewHolder.titleText.setTypeface(viewHolder.titleText.getTypeface(), Typeface.BOLD);
            } else {
                viewHolder.titleText.setTypeface(viewHolder.titleText.getTypeface(), Typeface.NORMAL);
                viewHolder.titleText.setText(title);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_app_channel_list_item, parent, false);
            ArticleViewHolder holder = new ArticleViewHolder(view);

            return holder;
        }

        class ArticleViewHolder extends RecyclerView.ViewHolder {
            AlleTextView channelText, titleText, schText, dateText, issueText;
            ImageView picView;
            ConstraintLayout itemLayout;
            LinearLayout channelLayout;
            CardView channelCardView;

            ArticleViewHolder(View itemView) {
                super(itemView);

                channelText = itemView.findViewById(R.id.channelText);
                titleText = itemView.findViewById(R.id.titleText);
                dateText = itemView.findViewById(R.id.dateText);
                issueText = itemView.findViewById(R.id.issueText);
                picView = itemView.findViewById(R.id.picView);
                itemLayout = itemView.findViewById(R.id.layout);
                channelLayout = itemView.findViewById(R.id.channelLayout);
                channelCardView = itemView.findViewById(R.id.channelCardView);
                schText = itemView.findViewById(R.id.schText);

                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openArticleDetail(getAdapterPosition());
                    }
                });
            }
        }
    }

    /**
     * Draws the subscription dialog's rows from dialogList. Each row shows a name, a logo and its
     * subscribed state. Its button toggles the subscription, and tapping the row closes the dialog
     * and opens the channel screen.
     */
    public class SubscribeDialogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public SubscribeDialogAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        /**
         * Shows the list when dialogList has rows and the empty text otherwise, then redraws. It
         * uses the dialog's views, so it must run only while the dialog exists, which its two
         * callers check.
         */
        public void refreshList() {
            if (dialogList.size() > 0) {
                emptyText.setVisibility(View.INVISIBLE);
                dialogRecycler.setVisibility(View.VISIBLE);
            } else {
                emptyText.setVisibility(View.VISIBLE);
                dialogRecycler.setVisibility(View.GONE);
            }

            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return dialogList.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            SubscribeViewHolder viewHolder = (SubscribeViewHolder) holder;

            JSONObject data = dialogList.get(position);

            boolean subscribe = data.optBoolean("subscribe");
            String channelName = data.optString("channel_name");
            String channelLogo = data.optString("channel_logo");
            boolean subscribeForce = data.optBoolean("subscribe_force");

            viewHolder.titleText.setText(channelName);

            // With no logo, the default drawable is loaded directly, so a recycled holder does not
            // keep another row's image.
            if (channelLogo.isEmpty()) {
                Glide.with(AppChannelFragment.this)
                        .load(R.drawable.icon_channel_default)
                        .into(viewHolder.headImage);
            } else {
                Glide.with(AppChannelFragment.this)
                        .load(SchoolApp.getInstance().getServerUrl().concat(channelLogo))
                        .placeholder(R.drawable.icon_channel_default)
                        .into(viewHolder.headImage);
            }

            // Forced subscriptions read as subscribed, show a crown and get no toggle listener.
            if (subscribeForce) {
                viewHolder.subscribeText.setText("已訂閱");
                viewHolder.subscribeText.setTextColor(Color.parseColor("#2d528d"));
                viewHolder.subscribeIcon.setImageResource(R.drawable.icon_crown_yellow);
            } else {
                if (subscribe) {
                    viewHolder.subscribeText.setText("已訂閱");
                    viewHolder.subscribeText.setTextColor(Color.parseColor("#2d528d"));
                    viewHolder.subscribeIcon.setImageResource(R.drawable.icon_star_yellow);
                } else {
                    viewHolder.subscribeText.setText("未訂閱");
                    viewHolder.subscribeText.setTextColor(Color.parseColor("#9b9b9b"));
                    viewHolder.subscribeIcon.setImageResource(R.drawable.icon_star_outline);
                }

                viewHolder.subscribeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            String type;
                            // Set before anything else so the toggle reply updates dialogList and
                            // redraws this adapter.
                            fromDialog = true;

                            JSONObject data = dialogList.get(position);
                            type = data.optString("type");

                            Logger.debug("AppChannelFragment", "data = " + data);
                            Logger.debug("AppChannelFragment", "sub_type = " + type);

                            // A row with a blank type sends no request.
                            if (StringUtil.isBlank(type)) return;

                            if (data.optBoolean("subscribe")) {
                                requestUpdateSubscribe(data.optString("subscribe_uuid"), String.valueOf(position));
                            } else {
                                requestInsertSubscribe(data.optString("uuid"), String.valueOf(position), type);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.dialog_ann_sub_item, parent, false);
            SubscribeViewHolder holder = new SubscribeViewHolder(view);

            return holder;
        }

        class SubscribeViewHolder extends RecyclerView.ViewHolder {
            AlleTextView titleText, subscribeText;
            LinearLayout subscribeButton;
            ConstraintLayout itemLayout;
            ImageView headImage, subscribeIcon;

            SubscribeViewHolder(View itemView) {
                super(itemView);

                titleText = itemView.findViewById(R.id.titleText);
                subscribeText = itemView.findViewById(R.id.subscribeText);
                itemLayout = itemView.findViewById(R.id.layout);
                headImage = itemView.findViewById(R.id.headshotPic);
                subscribeIcon = itemView.findViewById(R.id.subscribePic);
                subscribeButton = itemView.findViewById(R.id.subscribeBtn);

                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (getAdapterPosition() < 0) return;

                            // Closing the dialog first runs its dismiss listener, which clears the
                            // flags and calls refreshAll before the channel screen opens.
                            if (channelDialog != null && channelDialog.isShowing()) {
                                channelDialog.dismiss();
                            }

                            JSONObject data = dialogList.get(getAdapterPosition());

                            Intent intent = new Intent(activity, AppChannelListActivity.class);
                            JSONObject removeDate = new JSONObject(data.toString());
                            removeDate.remove("quick_list");
                            intent.putExtra("data", data.toString());
                            // Request code 732 makes onActivityResult run refreshAll when the
                            // channel screen closes.
                            startActivityForResult(intent, 732);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

        }
    }

    /**
     * Builds the pages of the ad carousel. It starts with an empty list and gets its rows from
     * setDatas in showAdBanner. Each page shows an image with an optional title and opens its link
     * when tapped.
     */
    public class AdBannerAdapter extends BannerAdapter<JSONObject, AdBannerAdapter.AdBannerViewHolder> {

        private final LayoutInflater inflater;

        public AdBannerAdapter(Context context) {
            super(new ArrayList<JSONObject>());
            inflater = LayoutInflater.from(context);
        }

        @Override
        public void onBindView(AdBannerViewHolder holder, final JSONObject data, int position, int size) {
            // The image URL is the server URL plus filepath, unless the row names a domain.
            // Example: domain D and filepath /a.png give D/a.png.
            String filepath = data.optString("filepath");
            String domain = data.optString("domain");
            String fileUrl = SchoolApp.getInstance().getServerUrl().concat(filepath);

            if (!domain.isEmpty()) {
                fileUrl = domain.concat(filepath);
            }

            String uuid = data.optString("uuid");
            String link = data.optString("link");
            String token = data.optString("link_token");
            String title = data.optString("title");

            if (StringUtil.isBlank(title)) {
                holder.titleText.setVisibility(View.GONE);
            } else {
                holder.titleText.setVisibility(View.VISIBLE);
                holder.titleText.setText(title);
            }

            Glide.with(AppChannelFragment.this)
                    .load(fileUrl)
                    .placeholder(R.drawable.icon_picture)
                    .into(holder.bannerImage);

            // Every tap is logged first. A link token sends an SSO request and saves the link as
            // baseUrl for the reply. Otherwise an "inapp" link goes to QualaTroUtil, and any other
            // non-empty link opens through a view intent. An empty link does nothing.
            holder.bannerImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    recordAdClick(data.optString("uuid"));
                    String linkToken = token;
                    String linkUuid = uuid;
                    String adLink = link;

                    if (!StringUtil.isBlank(linkToken)) {
                        baseUrl = adLink;
                        postQrcodeSso(linkToken, linkUuid);
                    } else {
                        if (!adLink.isEmpty()) {
                            if (adLink.contains("inapp")) {
                                JSONObject object = new JSONObject();
                                adLink = adLink.replace("inapp://", "");

                                try {
                                    String[] data = adLink.split("/");
                                    object.put("module", data[0]);
                                    object.put("action", data[1]);

                                    Intent intent = new Intent();

                                    // The intent is started only when QualaTroUtil reports that it
                                    // filled it.
                                    if (QualaTroUtil.handleQualaTroIntent(requireContext(), intent, object)) {
                                        startActivity(intent);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(adLink));
                                startActivity(intent);
                            }
                        }
                    }
                }
            });
        }

        @Override
        public AdBannerViewHolder onCreateHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_app_channel_ad_banner, parent, false);
            return new AdBannerViewHolder(view);
        }

        class AdBannerViewHolder extends RecyclerView.ViewHolder {
            TextView titleText;
            ImageView bannerImage;

            public AdBannerViewHolder(View view) {
                super(view);
                // The title view uses an id from the banner library's resources, so the item
                // layout must define the title under that id.
                titleText = view.findViewById(com.youth.banner.R.id.title);
                bannerImage = view.findViewById(R.id.img_pic);

                // A transparent background with 8 px corners is applied to the image once per
                // holder.
                DrawableBuilder.getInstance(view.getContext())
                        .solidColorHex("#00000000")
                        .cornerRadiusPx(8.0F)
                        .applyTo(bannerImage);
            }
        }
    }
}
