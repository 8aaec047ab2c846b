/*
 * Shows the front image of the card whose layout id is in SchoolApp's shared user info JSON,
 * downloading it with Glide from the server's binary path. onCreate sets the layout, then
 * initialize binds the image view before loading into it and installs a title bar whose back
 * arrow, like the back key, finishes the activity.
 */
package tw.com.gartavan.app.scss12.schapp.models.card_people;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import app.core.NavigationBarFragment;
import app.core.SchoolApp;

import base.BaseActivity;

import tw.com.gartavan.app.scss12.schteaapp.R;

public class CardPeopleLandCardViewActivity extends BaseActivity {
    private ImageView cardImage;

    private void loadCardImage() {
        // layoutfront comes from the record CardPeoplePaymentActivity stores with setUserInfo; the
        // URL is the target base, then oauth_download/service/binary/, then that id.
        String layoutfront = SchoolApp.getInstance().getUserInfo().optString("layoutfront");
        String url = SchoolApp.getInstance().getTargetUrlBase().concat("oauth_download/service/binary/").concat(layoutfront);
        Glide.with(this)
                .load(url)
                .placeholder(R.drawable.icon_card_default)
                .into(cardImage);
    }

    private void initialize() {
        // bindViews must run first, because loadCardImage hands cardImage to Glide as its target.
        bindViews();
        loadCardImage();
        setupToolbar();
    }

    private void onBackClicked(View view) {
        goBack();
    }

    private void bindViews() {
        cardImage = (ImageView) findViewById(R.id.cardImage);
    }

    private void setupToolbar() {
        NavigationBarFragment titleFragment = NavigationBarFragment.newInstance(this);
        View.OnClickListener listener_b = view -> onBackClicked(view);

        ImageView btn_b = titleFragment.createImageView(
                R.drawable.icon_chevron_left, null, null, -1, listener_b
        );

        titleFragment.addLeftView(btn_b);
        titleFragment.setTitle("線上補發卡");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, titleFragment);
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, titleFragment);
            ft.commit();
        }
    }

    public void goBack() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().addActivity(this);
        setContentView(R.layout.models_card_people_land_card_view);
        initialize();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back key event is handled and consumed, so a held key finishes the
        // activity once.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
