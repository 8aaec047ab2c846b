/*
 * Builds a home screen of cards and shortcut buttons. refreshCardContent turns the inherited
 * cardDataByName map of per-program data lists into card JSON objects, trims each list, sorts them
 * by order and hands them to the CardsAdapter. refreshPunchCardView rebuilds a row of shortcut
 * buttons from the app's home items, filtered by user role and by which programs exist. reloadData
 * runs the inherited loaders and then shows the beacon sign-in card, advertisements and a daily
 * popup according to module flags. Views are bound in onViewCreated, and the refresh methods write
 * to those views.
 */
package app.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.Logger;
import app.beacon.BeaconMonitor;
import data.PreferenceHelper;
import app.homepage.HomepageCardsFragmentBase;
import model.ProgramItem;
import app.util.DateUtil;
import app.util.DrawableBuilder;
import app.util.ModuleLogger;
import app.variant.AppVariant;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.youth.banner.Banner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

import tw.com.gartavan.app.scss12.schapp.models.absent.BLESignActivity;
import tw.com.gartavan.app.scss12.schapp.models.absent.StdLeaveApplyActivity;
import tw.com.gartavan.app.scss12.schapp.models.absent.StdLeaveSelectClsStdActivity;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent.LeaveAgentApply;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent_new.NewLeaveAgentActivity;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent_new.NewLeavePunch;
import tw.com.gartavan.app.scss12.schapp.models.maintain.MaintainActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * 首頁卡片列表Fragment
 */
public class HomepageCardsFragment extends HomepageCardsFragmentBase {

	/**
	 * The log tag is the simple class name, taken as the text after the last dot of the full name.
	 * With no dot, lastIndexOf returns -1 and the whole name is kept.
	 */
	private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

	private LinearLayout cardContainer2;
	private RecyclerView cardsRecyclerView;
	private CardsAdapter cardsAdapter;
	private AlleTextView noDataText;
	/**
	 * These are the card objects shown by the adapter. refreshCardContent replaces this list on
	 * every call and passes the new list through setData.
	 */
	private ArrayList<JSONObject> cards = new ArrayList<>();

	private LinearLayout hotKeyLayout;

	/**
	 * 開啟快捷功能對應頁面
	 */
	private void openFeatureActivity(String txt, String prog_name_en) {
		// The shortcut label picks the target screen. An unmatched label returns early, so nothing
		// is logged or started. Module usage is logged only after a label matches.
		Intent intent = new Intent();
		switch (txt) {
			case "學生請假":
				// Parents go straight to the apply screen, while school staff first go to a class
				// and student picker.
				if (userSession.getRole().equals("par")) {
					intent.setClass(context, StdLeaveApplyActivity.class);
				} else if (userSession.getRole().equals("sch")) {
					intent.setClass(context, StdLeaveSelectClsStdActivity.class);
				}
				break;
			case "教師請假":
				// When canApplyLeave holds for this user, the newer leave screen opens in apply
				// mode. Otherwise the older apply screen opens.
				if (appSettings.canApplyLeave(context, userSession.getUserId())) {
					intent.putExtra("action", "apply");
					intent.setClass(context, NewLeaveAgentActivity.class);
				} else {
					intent.setClass(context, LeaveAgentApply.class);
				}
				break;
			case "線上打卡":
				intent.setClass(context, NewLeavePunch.class);
				break;
            case "設備報修":
                intent.setClass(context, MaintainActivity.class);
                intent.putExtra("model", "add");
                break;
			default:
				return;
		}
		ModuleLogger.getInstance().logModule(prog_name_en, txt);
		startActivity(intent);
	}

	/**
	 * 開啟 ibeacon簽到
	 */
	private void openBeaconSign(View view) {
		Intent intent = new Intent(context, BLESignActivity.class);
		// Beacon location data, when present, is passed as its string form under "maxBeacon".
		if (beaconLocationData != null)
			intent.putExtra("maxBeacon", beaconLocationData.toString());

		startActivity(intent);
	}

	@Override
	protected void refreshCardContent() throws JSONException {

		// A new list is built each time, so cards from an earlier refresh never carry over.
		cards = new ArrayList<>();
		for (Map.Entry<String, JSONArray> entry : cardDataByName.entrySet()) {
			JSONObject card = new JSONObject();
			String progNameEn = entry.getKey();
			JSONArray dataList = entry.getValue();
			// bottomCount caps how many entries of the program's list the card keeps. For example,
			// five entries give three kept for most programs and all five for web-leave_agent2,
			// and two entries give two kept.
			int bottomCount = 0;
			card.put("prog_name_en", progNameEn);
			card.put("list_size", dataList.length());

			JSONArray filteredDataList = new JSONArray();
			if (progNameEn.equals("web-leave_agent2")) {
				bottomCount = dataList.length();
			} else if (progNameEn.equals("web-msg_hub")) {
				bottomCount = 3;
				// For the message hub, the card's count becomes the first entry's
				// role_unread_count instead of the list length. An empty list keeps a count of 0.
				if (dataList.length() > 0) {
					card.put("list_size", dataList.getJSONObject(0).getInt("role_unread_count"));
				}
			} else {
				bottomCount = 3;
			}

			for (int i = 0; i < bottomCount; i++) {
				if (dataList.length() > i) {
					filteredDataList.put(dataList.getJSONObject(i));
				}
			}
			card.put("dataList", filteredDataList);

			// The order comes from the program's cardsByName entry, and programs without an entry
			// default to 1. An entry lacking "order" yields 0 through optInt, so that card sorts
			// first.
			JSONObject cardObj = cardsByName.get(progNameEn);
			if (cardObj != null) {
				card.put("order", cardObj.optInt("order"));
			} else {
				card.put("order", 1);
			}

			cards.add(card);
		}

		// The sort is ascending, so order 1 comes before order 2. Collections.sort is stable, so
		// cards with equal order keep the map's iteration order.
		Collections.sort(cards, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject o1, JSONObject o2) {
				int order1 = o1.optInt("order");
				int order2 = o2.optInt("order");
				return order1 - order2;
			}
		});

		// The empty-state text depends on the source map, not on the filtered lists, so a program
		// with an empty list still hides it.
		if (this.cardDataByName.size() > 0) {
			noDataText.setVisibility(View.GONE);
		} else {
			noDataText.setVisibility(View.VISIBLE);
		}

		cardsAdapter.setData(cards);
	}

	@Override
	protected void refreshPunchCardView() throws JSONException {
		//1.重新載入首頁項目
		appSettings.refreshHomeItems();

		//2.取得首頁項目
		List<JSONObject> homeItems  = appSettings.getHomeItems();

		ArrayList<JSONObject> keepItems = new ArrayList<JSONObject>();

		LayoutInflater inflater = LayoutInflater.from(context);
		// Width 0 with weight 1 gives every shortcut an equal share of the row's width.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

		// The row is cleared first so that repeated refreshes do not stack duplicate buttons.
		hotKeyLayout.removeAllViews();
		for (int i = 0; i < homeItems.size(); i++) {
			JSONObject item = homeItems.get(i);
			String modelName = item.getString("modelName");
			String prog_name_en = item.getString("prog_name_en");

			// The role check is a substring match on the item's role string.
			if (item.getString("role").contains(userSession.getRole())) {
				// The leave shortcut appears if either leave program exists. When staff attendance
				// exists, its key is the one logged on tap.
				if (prog_name_en.equals("web-leave_agent")) {
					ProgramItem programItem1 = PreferenceHelper.getInstance().getProgram("web-leave_agent");
					ProgramItem programItem2 = PreferenceHelper.getInstance().getProgram("app-staff-attendance");
					if (programItem2 != null) {
						prog_name_en = "app-staff-attendance";
					}

					if (programItem1 != null || programItem2 != null) {

					} else {
						continue;
					}
				} else {
					// Every other shortcut appears only when its program is present in
					// PreferenceHelper.
					ProgramItem programItem = PreferenceHelper.getInstance().getProgram(prog_name_en);
					if (programItem != null) {

					} else {
						continue;
					}
				}

				int image = item.getInt("image");
				View view = inflater.inflate(R.layout.activity_homepage_item, null);
				LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout);
				AlleTextView textView = (AlleTextView) view.findViewById(com.youth.banner.R.id.text);
				ImageView imageView = (ImageView) view.findViewById(R.id.pic);

				layout.setLayoutParams(params);

				textView.setText(modelName);
				imageView.setImageResource(image);

				// An effectively final copy lets the anonymous listener capture the key, which may
				// have been reassigned above.
				String finalProg_name_en = prog_name_en;
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openFeatureActivity(modelName, finalProg_name_en);
					}
				});

				// A one-pixel black divider goes before every shown item whose index in homeItems
				// is above 0.
				if (i > 0) {
					AlleTextView line = new AlleTextView(context);
					LinearLayout.LayoutParams params_line = new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT);
					line.setLayoutParams(params_line);
					line.setBackgroundColor(Color.BLACK);
					hotKeyLayout.addView(line);
				}
				hotKeyLayout.addView(view);
			}
		}
	}

	/**
	 * The instance is built with no arguments bundle.
	 */
	public static HomepageCardsFragmentBase newInstance() {
		HomepageCardsFragment f = new HomepageCardsFragment();
		return f;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		Logger.info(tag, "onAttach");
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_homepage_cards, container, false);

		Logger.info(tag, "onCreateView");

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(tag, "onPause");
	}

	@Override
	public void onResume() {
		super.onResume();

		Logger.info(tag, "onResume");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Logger.info(tag, "onViewCreated");

		// Views are bound before super.onViewCreated, so the inherited view fields are set by the
		// time the base code runs.
		bindViews(view);

		super.onViewCreated(view, savedInstanceState);

		// The package name decides between a vertical gradient background and a solid colour.
		if (context.getPackageName().equals("tw.com.ischool.ntpc")) {
			String[] colors = {"#3F8BAD", "#0B2767"};
			DrawableBuilder
					.getInstance(context)
					.gradientColorsHex(colors, GradientDrawable.Orientation.BOTTOM_TOP)
					.applyTo(cardContainer2);
		}
		else {
			cardContainer2.setBackgroundColor(Color.parseColor("#0B2767"));
		}

		// The adapter starts with the current cards list, and later refreshes swap its data
		// through setData.
		cardsAdapter = new CardsAdapter(context, cards);
		cardsRecyclerView.setLayoutManager(new LinearLayoutManager(context));
		cardsRecyclerView.setAdapter(cardsAdapter);

		// The banner and the beacon card start hidden. reloadData shows the beacon card when the
		// flag and role allow it.
		banner.setVisibility(View.GONE);
		topCard.setVisibility(View.GONE);

		setIbeaconClickListener();
		applyIbeaconStyle();
	}

	private void bindViews(View view) {
		cardContainer2 = (LinearLayout) view.findViewById(R.id.cardContainerView);
		banner = (Banner) view.findViewById(R.id.adBanner);

		hotKeyLayout = (LinearLayout) view.findViewById(R.id.hotKeyLayout);

		cardsRecyclerView = (RecyclerView) view.findViewById(R.id.cardsRecyclerView);
		noDataText = (AlleTextView) view.findViewById(R.id.nodata);
		topCard = (CardView) view.findViewById(R.id.ibeaconCardview);
		bottomCard = (CardView) view.findViewById(R.id.ibeaconBtnCardview);
		cardContainer = (ConstraintLayout) view.findViewById(R.id.ibeaconConstrainLayout);
		headerImage = (ImageView) view.findViewById(R.id.ibeaconTitleImage);
		loadingGif = (GifImageView) view.findViewById(R.id.ibeaconGif);
		locationText = (AlleTextView) view.findViewById(R.id.ibeaconLocationText);
	}

	@Override
	protected void reloadData() {
		Log.d(tag, "onModuleDataLoaded");

		// Nothing loads while the fragment is detached.
		if (attached == false) {
			Log.d(tag, "CardsFragment not attached");
			return;
		}

		// Card data is loaded first, then the cards are refreshed, then punch-card data is
		// requested.
		loadCardList();
		refreshCards();
		requestPunchCard();
		// For variant 3, the beacon, advertisement and popup handling are all skipped.
		if (AppVariant.matchesAnyVariant(3)) {

		} else {
			// The flag value is cast to String, and "-1" disables beacon sign-in. Only the sch and
			// std roles get the card and a configured BeaconMonitor.
			String ibeacon = (String) appSettings.getModuleFlags().get("ibeacon_punchin");
			if (ibeacon != null) {
				if (!"-1".equals(ibeacon)) {
					if (userSession.getRole().equals("sch") || userSession.getRole().equals("std")) {
						topCard.setVisibility(View.VISIBLE);
						beaconScanner = BeaconMonitor.getInstance(this);
						beaconScanner.configure3();
					}
				}
			}

			if (appSettings.getModuleFlags().containsKey("advertisement")) {
				requestAdvertisement(null);
			}

			if (appSettings.getModuleFlags().containsKey("popup_banner")) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				String point_date = prefs.getString("popup_date", "");

				// If the stored popup_date equals today's DateUtil.formatDate(8) string, the popup
				// is suppressed. Otherwise requestAdvertisement("1") runs, while the plain
				// advertisement request above passes null.
				if (point_date.equals(DateUtil.formatDate(8))) {
					Logger.info(tag, "今日不再顯示");
				} else {
					requestAdvertisement("1");
				}

			}
		}
	}
	
	private void setIbeaconClickListener() {
		// Tapping the beacon card opens the beacon sign-in screen.
		topCard.setOnClickListener(view -> {
			openBeaconSign(view);
		});
	}

	private void applyIbeaconStyle() {
		// Students get the orange icon, background and animation, and every other role gets the
		// blue set.
		if (userSession.getRole().equals("std")) {
			headerImage.setImageResource(R.drawable.icon_map_marker_white);
			// Glide loads the background asynchronously and sets it on cardContainer once it is
			// ready. Glide.with(this) ties the request to this fragment's lifecycle.
			Glide.with(this).load(R.drawable.icon_ibeacon_bg_orange)
					.into(new CustomTarget<Drawable>() {
				@Override
				public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
					cardContainer.setBackground(resource);
				}

				@Override
				public void onLoadCleared(Drawable placeholder) {

				}
			});
			loadingGif.setImageResource(R.drawable.animation_click_orange);
		} else {
			headerImage.setImageResource(R.drawable.icon_map_marker_orange);
			Glide.with(this).load(R.drawable.icon_ibeacon_bg_blue).into(new CustomTarget<Drawable>() {
				@Override
				public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
					cardContainer.setBackground(resource);
				}

				@Override
				public void onLoadCleared(Drawable placeholder) {

				}
			});
			loadingGif.setImageResource(R.drawable.animation_click_blue);
		}

	}
}
