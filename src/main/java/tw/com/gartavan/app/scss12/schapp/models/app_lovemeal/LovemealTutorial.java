/*
 * Shows a fixed meal-voucher tutorial screen. onCreate inflates the layout, then initialize adds
 * the title-bar fragment, looks up the views, paints rounded white card backgrounds and marks two
 * characters near the end of the tutorial text as colored, underlined and clickable. It then fills
 * the grid with four fixed store keys. styleViews and setupLinks both rebuild the text from what
 * the view holds at that moment, so the spans from the first pass carry into the second. The
 * title-bar back callback closes the activity.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_lovemeal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.ApiCallback4;
import app.core.FragmentFactory;
import app.core.SchoolApp;

import app.util.DrawableBuilder;

import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * 餐食券領取說明頁面 - Tutorial page for collecting meal vouchers
 */
public class LovemealTutorial extends AppCompatActivity implements ApiCallback4 {

    private final String logTag = "LovemealTutorial";

    private LinearLayout storeLayout;
    private LinearLayout tutorialLayout;
    private TextView tutorialText;
    private GridView gridView;

    private FragmentFactory fragmentFactory;
    private SchoolApp presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lovemeal_tutorial);

        initialize();
    }

    private void initialize() {
        // The app-wide presenter is read later by the clickable span for its rapid-click check.
        this.presenter = SchoolApp.getInstance();
        setupFragment();
        // bindViews must run before styleViews, setupLinks and setupStoreGrid, because all three
        // dereference the bound view fields.
        bindViews();
        styleViews();
        setupLinks();
        setupStoreGrid();
    }

    private void styleViews() {
        DrawableBuilder.getInstance(this)
                .solidColorHex("#ffffff")
                .cornerRadiusPx(5)
                .applyTo(tutorialLayout);
        // Each card gets its own builder chain, and the store card passes four separate radii of
        // which only the first two are nonzero.
        DrawableBuilder.getInstance(this)
                .solidColorHex("#ffffff")
                .cornerRadii(25, 25, 0, 0)
                .applyTo(storeLayout);
        // A transparent selector means pressing a grid cell draws no highlight behind it.
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

        // Building from the view's current text keeps any spans already on it when that text is a
        // Spanned.
        SpannableStringBuilder ssb = new SpannableStringBuilder(tutorialText.getText());
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#2d68fa"));
        // The range runs from length-14 up to length-12, exclusive. That covers two characters:
        // for a 30-character text, start 16 and end 18 mark indices 16 and 17. A text shorter than
        // 14 characters gives a negative start, and setSpan throws.
        ssb.setSpan(colorSpan, tutorialText.length() - 14, tutorialText.length() - 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new UnderlineSpan(), tutorialText.length() - 14, tutorialText.length() - 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tutorialText.setText(ssb);
    }

    private void setupStoreGrid() {
        String[] storeName = {"seven_eleven","family_mart","hi_life","ok_mart"};
        StoreAdapter storeAdapter = new StoreAdapter(this, storeName);
        gridView.setAdapter(storeAdapter);
    }


    private void bindViews() {
        tutorialLayout = findViewById(R.id.tutorialLayout);
        storeLayout = findViewById(R.id.storeLayout);
        tutorialText = findViewById(R.id.tutorialText);
        gridView = findViewById(R.id.gridView);
    }

    private void setupLinks() {
        // This starts from the text styleViews already set, so the color and underline stay, and
        // the clickable span covers the same two characters.
        SpannableStringBuilder ssb = new SpannableStringBuilder(tutorialText.getText());
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // When the presenter reports a rapid click, the tap is dropped.
                if(presenter.isRapidClick()){
                    return;
                }
            }
        }, tutorialText.length() - 14, tutorialText.length() - 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // ClickableSpan only receives touches when the TextView uses LinkMovementMethod. The white
        // highlight keeps a pressed link from showing a colored background.
        tutorialText.setMovementMethod(LinkMovementMethod.getInstance());
        tutorialText.setHighlightColor(Color.parseColor("#ffffff"));
        tutorialText.setText(ssb);
    }


    private void setupFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // If the container is empty, the title fragment is added. If it already holds one, for
        // example a fragment restored with the activity, it is replaced and the change is pushed
        // on the back stack.
        Fragment exist = fm.findFragmentById(R.id.modeltopLayout);
        fragmentFactory = FragmentFactory.newInstance("餐食券領取說明", 1);
        if (exist == null) {
            ft.add(R.id.modeltopLayout, fragmentFactory);
            // commitAllowingStateLoss commits even after the activity state is saved, so the
            // transaction may be lost on restore instead of throwing.
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, fragmentFactory);
            ft.addToBackStack(FragmentFactory.class.getSimpleName());
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onTopBarBack() {
        this.finish();
    }

    @Override
    public void onTopBarAction() {

    }

    @Override
    public void onTopBarSecondaryAction() {

    }

    /**
     * Maps each store key to a grid cell showing a logo and a label. The key array sets the cell
     * count, which is four here.
     */
    public class StoreAdapter extends BaseAdapter {
        private String[] storeName;
        private final LayoutInflater inflater;
        public StoreAdapter(Context context, String[] storeName){
            this.inflater = LayoutInflater.from(context);
            this.storeName = storeName;
        }

        @Override
        public int getCount() {
            return storeName.length;
        }

        /**
         * Cells are bound by position inside getView, so no item object or stable id is provided.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            StoreViewHolder holder;

            // Inflates a cell only when no recycled view is offered, and caches its child lookups
            // in the view tag so recycled cells skip findViewById.
            if(convertView == null){
                holder = new StoreViewHolder();
                convertView = inflater.inflate(R.layout.activity_lovemeal_tutorial_items, parent, false);
                holder.layout = convertView.findViewById(R.id.layout);
                holder.storeText = convertView.findViewById(R.id.storeText);
                holder.storePic = convertView.findViewById(R.id.storePic);

                convertView.setTag(holder);
            }else{
                holder = (StoreViewHolder) convertView.getTag();
            }

            String storeId = storeName[position];

            // The key picks the icon and the label. A key outside the four cases leaves whatever
            // the recycled cell last showed.
            switch(storeId){
                case "seven_eleven"://7-11
                    holder.storePic.setImageResource(R.drawable.icon_lovemeal_tutorial_store_seven_eleven);
                    holder.storeText.setText("統一超商");
                    break;
                case "family_mart":
                    holder.storePic.setImageResource(R.drawable.icon_lovemeal_tutorial_store_family_mart);
                    holder.storeText.setText("全家超商");
                    break;
                case "hi_life":
                    holder.storePic.setImageResource(R.drawable.icon_lovemeal_tutorial_store_hi_life);
                    holder.storeText.setText("萊爾富超商");
                    break;
                case "ok_mart"://OK超商
                    holder.storePic.setImageResource(R.drawable.icon_lovemeal_tutorial_store_ok_mart);
                    holder.storeText.setText("OK超商");
                    break;
            }

            return convertView;
        }

        class StoreViewHolder{
            LinearLayout layout;
            ImageView storePic;
            TextView storeText;
        }
    }

}
