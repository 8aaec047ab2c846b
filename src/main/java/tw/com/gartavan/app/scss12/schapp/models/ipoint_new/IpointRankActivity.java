/*
 * Shows a ranking list that arrives through the launching Intent. The "data" extra is parsed into
 * the activity JSON whose activity_name selects the header fragment, and the "rank_data" extra is
 * parsed into the array of ranked entries. onCreate sets the layout, passes the activity to
 * SchoolApp.addActivity and calls setupContent, which styles the type badge, installs the header
 * fragment, stamps each entry with its zero-based position as "rank" and hands the list to
 * RankAdapter. The adapter draws medal icons for the first three positions and a numbered label
 * for the rest, and the "show" extra picks the badge text.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.session.SessionManager;

import app.core.ApiCallback4;
import app.core.FragmentFactory;
import app.core.SchoolApp;

import model.UserInfo;

import base.BaseActivity;

import app.util.DrawableBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

public class IpointRankActivity extends BaseActivity implements ApiCallback4 {

  private SchoolApp sessionManager;
  private UserInfo accountStore;
  private ProgressDialog loadingDialog;
  private LayoutInflater inflater;

  /**
   * Starts empty, so if a JSONException stops parseIntent before this field is assigned, later
   * optString calls still have an object and return defaults.
   */
  private JSONObject activityData = new JSONObject();
  private JSONArray rankData = new JSONArray();
  /**
   * Values 2, 3 and 4 each select one badge text in setupContent; any other value, including the
   * default 0, hides the badge.
   */
  private int showMode = 0;

  private RecyclerView recyclerView;
  private RankAdapter rankAdapter;
  private AlleTextView noDataView;
  private TextView typeLabel;

  /**
   * Blank or missing extras become empty containers. Parsing runs in order, so malformed "data"
   * throws before "rank_data" is read, and rankData then keeps its empty value even if its extra
   * was valid.
   */
  private void parseIntent() {
    Intent getIntent = getIntent();
    String itemData = getIntent.getStringExtra("data");
    String rankDataStr = getIntent.getStringExtra("rank_data");
    showMode = getIntent.getIntExtra("show", 0);
    try {
      if (StringUtil.isBlank(itemData)) {
        activityData = new JSONObject();
      } else {
        activityData = new JSONObject(itemData);
      }

      if (StringUtil.isBlank(rankDataStr)) {
        rankData = new JSONArray();
      } else {
        rankData = new JSONArray(rankDataStr);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  private void setupContent() {
    sessionManager = SchoolApp.getInstance();
    accountStore = SessionManager.get(this).getUserInfo();
    loadingDialog = new ProgressDialog(this);
    inflater = LayoutInflater.from(this);

    // Order matters here: parseIntent fills activityData before showActivityFragment reads it, and
    // findViews must run before setupBadge styles typeLabel.
    parseIntent();
    findViews();
    setupBadge();
    setupExtras();
    showActivityFragment();

    ArrayList<JSONObject> data = new ArrayList<>();
    // With no entries, the no-data view replaces the list; the adapter below is still attached,
    // with zero items.
    if (rankData.length() == 0) {
      noDataView.setVisibility(View.VISIBLE);
      recyclerView.setVisibility(View.GONE);
    }

    for (int n = 0; n < rankData.length(); n++) {
      JSONObject item = rankData.optJSONObject(n);
      try {
        // Overwrites any existing "rank" key with the array index, which the adapter reads back.
        // For example, the third element gets 2 and is drawn with the copper icon.
        item.put("rank", n);
      } catch (Exception e) { e.printStackTrace(); }
      data.add(item);
    }

    rankAdapter = new RankAdapter(this, data);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.setAdapter(rankAdapter);

    switch (showMode) {
      case 2:
        typeLabel.setText("校排");
        break;
      case 3:
        typeLabel.setText("年排");
        break;
      case 4:
        typeLabel.setText("班排");
        break;
      default:
        typeLabel.setVisibility(View.GONE);
        break;
    }
  }

  /**
   * Gives the type badge a white fill, a 4 px corner radius and a 1 px black stroke.
   */
  private void setupBadge() {
    DrawableBuilder.getInstance(this)
        .solidColorHex("#ffffff")
        .cornerRadiusPx(4)
        .strokeHex(1, "#000000")
        .padding(4, 4, 8, 8)
        .applyTo(typeLabel);
  }

  private void findViews() {
    recyclerView = findViewById(R.id.recyclerView);
    noDataView = findViewById(R.id.nodata);
    typeLabel = findViewById(R.id.typeText);
  }

  private void setupExtras() {

  }


  /**
   * If the container is empty, a new header fragment is added. If the container already holds a
   * fragment, for example one the fragment manager restored, it is replaced rather than stacked.
   * Both paths build the fragment from activity_name.
   */
  private void showActivityFragment() {
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();

    Fragment tmpFrg = fm.findFragmentById(R.id.modeltopLayout);
    if (tmpFrg == null) {

      Fragment fragment = FragmentFactory.createFragment(activityData.optString("activity_name"), 4);
      ft.add(R.id.modeltopLayout, fragment);
      ft.commit();
    } else {
      Fragment fragment = FragmentFactory.createFragment(activityData.optString("activity_name"), 4);
      ft.replace(R.id.modeltopLayout, fragment);
      ft.commit();
    }
  }

  @Override
  public void onTopBarBack() {
    finish();
  }

  @Override
  public void onTopBarAction() {

  }

  @Override
  public void onTopBarSecondaryAction() {

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_ipoint_rank_new);
    SchoolApp.getInstance().addActivity(this);

    setupContent();
  }

  /**
   * Binds the JSONObjects built in setupContent and relies on each one carrying the "rank" key set
   * there.
   */
  public class RankAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final LayoutInflater inflater;
    private final List<JSONObject> items;

    public RankAdapter(Context context, List<JSONObject> items) {
      this.inflater = LayoutInflater.from(context);
      this.items = items;
    }

    @Override
    public int getItemCount() {
      return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      JSONObject rankObject = items.get(position);
      RankViewHolder rh = (RankViewHolder) holder;

      String permitName = rankObject.optString("permit_name");
      String permitSchno = rankObject.optString("permit_schno");
      String no = rankObject.optString("no");
      String classNo = rankObject.optString("classno");
      String year = rankObject.optString("year");
      int sum = rankObject.optInt("sum");
      int rank = rankObject.optInt("rank");

      // Visibility is reset on every bind because holders are recycled. A row that last showed a
      // number must get its image back when it shows a medal.
      rh.rankView.setVisibility(View.GONE);
      rh.rankImage.setVisibility(View.VISIBLE);
      switch (rank) {
        case 0:
          rh.rankImage.setImageResource(R.drawable.icon_ipoint_award_gold);
          break;
        case 1:
          rh.rankImage.setImageResource(R.drawable.icon_ipoint_award_silver);
          break;
        case 2:
          rh.rankImage.setImageResource(R.drawable.icon_ipoint_award_copper);
          break;
        default:
          rh.rankImage.setVisibility(View.GONE);
          rh.rankView.setVisibility(View.VISIBLE);
          // The shown number is one-based: rank 3 is displayed as "  4 . ".
          rh.rankView.setText(String.format("  %d . ", rank+1));
          break;
      }

      // The class line appears only when year, classno and no are all non-blank, for example year
      // 2, class 3, seat 15 giving "2年3班15號".
      if (!StringUtil.isBlank(year) && !StringUtil.isBlank(no) && !StringUtil.isBlank(classNo)) {
        rh.classView.setVisibility(View.VISIBLE);
        rh.classView.setText(String.format("%s年%s班%s號", year, classNo, no));
      } else {
        rh.classView.setVisibility(View.GONE);
      }
      rh.nameView.setText(permitName);
      // The sum goes through IpointHelper.formatPoint and then gets the 點 suffix.
      rh.pointView.setText(String.format("%s點", IpointHelper.formatPoint(sum)));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
      // There is only one view type, so every holder is a RankViewHolder, which is what makes the
      // cast in onBindViewHolder hold.
      View itemView = inflater.inflate(R.layout.item_rank_new, viewGroup, false);
      return new RankViewHolder(itemView);
    }

    class RankViewHolder extends RecyclerView.ViewHolder {

      AlleTextView nameView;
      AlleTextView classView;
      AlleTextView pointView;
      AlleTextView rankView;
      ImageView rankImage;

      RankViewHolder(View itemView) {
        super(itemView);

        nameView = itemView.findViewById(R.id.tv_name);
        classView = itemView.findViewById(R.id.tv_class);
        pointView = itemView.findViewById(R.id.tv_point);
        rankView = itemView.findViewById(R.id.tv_rank);
        rankImage = itemView.findViewById(R.id.img_rank);
      }
    }
  }
}
