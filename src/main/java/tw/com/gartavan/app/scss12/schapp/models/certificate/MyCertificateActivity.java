/*
 * Shows the user's digital ID card using only the session's UserInfo, with no network call.
 * onCreate first picks a default screen orientation by app variant, then builds the toolbar, and
 * fillCertificate fills in the text, photo and barcode. The app variant checked by
 * AppVariant.matchesAnyVariant(3) controls three things: the default orientation, whether a rotate
 * button is shown, and whether the layout keeps its title and background or is rearranged so that
 * the school name and barcode sit around two guidelines.
 */
package tw.com.gartavan.app.scss12.schapp.models.certificate;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.session.SessionManager;

import app.core.NavigationBarFragment;
import app.core.SchoolApp;

import model.UserInfo;

import base.BaseActivity;

import barcode.BarcodeBitmapFactory;

import app.variant.AppVariant;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.AvatarLoader;
import tw.com.gartavan.app.scss12.schteaapp.R;

public class MyCertificateActivity extends BaseActivity {

    private final String TAG = MyCertificateActivity.class.getSimpleName();

    private ImageView headImage;
    private ImageView barcodeImage;
    private ImageView backgroundImage;
    private AlleTextView titleText;
    private AlleTextView subtitleText;
    private AlleTextView nameText;
    private AlleTextView schoolNameText;

    /**
     * Both guidelines are used only by the rearranged layout in fillCertificate.
     */
    private Guideline topGuideline;
    private Guideline middleGuideline;
    private ConstraintLayout rootLayout;
    private UserInfo userInfo;

    private void onBackButtonClick(View view) {
        closeActivity();
    }

    private void onRotateButtonClick(View view) {
        toggleOrientation();
    }

    /**
     * Any orientation other than sensor portrait, including sensor landscape, switches to sensor
     * portrait, so repeated taps alternate between the two.
     */
    private void toggleOrientation() {
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    public void closeActivity() {
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_certificate);
        SchoolApp.getInstance().addActivity(this);

        SessionManager sessionManager = SessionManager.getInstance(this);
        userInfo = sessionManager.getCurrentUser();

        // The default is applied only while no orientation has been requested, so it does not
        // overwrite one that was already set.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            if (AppVariant.matchesAnyVariant(3)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }

        // 畫面元件
        bindViews();

        // 標題列
        setupToolbar();

        // 填充證件內容
        fillCertificate();
    }

    private void bindViews() {
        headImage = findViewById(R.id.headPic);
        barcodeImage = findViewById(R.id.barcodePic);
        backgroundImage = findViewById(R.id.bgImage);
        titleText = findViewById(R.id.titleText);
        subtitleText = findViewById(R.id.subtitleText);
        nameText = findViewById(R.id.nameText);
        schoolNameText = findViewById(R.id.schnameText);
        topGuideline = findViewById(R.id.horizontal_guideline_40);
        middleGuideline = findViewById(R.id.horizontal_guideline_50);
        rootLayout = findViewById(R.id.constrainLayout);
    }

    private void setupToolbar() {
        NavigationBarFragment fragment = NavigationBarFragment.newInstance(this);
        ImageView backImageView = fragment.createImageView(R.drawable.icon_chevron_left, null, null, Color.WHITE, this::onBackButtonClick);
        // Created in every case but attached only for variant 3, the only case where rotating is
        // offered.
        TextView rotateTextView = fragment.createTextView("旋轉", getResources().getDimension(R.dimen.text_size_title), Color.WHITE, this::onRotateButtonClick);
        fragment.setTitle("我的證件");
        fragment.addLeftView(backImageView);
        if (AppVariant.matchesAnyVariant(3)) {
            fragment.addRightView(rotateTextView, getResources().getDimension(R.dimen.margin));
        }

        FragmentManager manager = getSupportFragmentManager();

        FragmentTransaction transaction = manager.beginTransaction();

        // A fragment already present in the container is replaced rather than added a second time.
        if (manager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, fragment);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, fragment);
            transaction.commit();
        }
    }

    private void fillCertificate() {
        // "sch" gets the teacher title and "std" the student title; any other type falls through
        // to the generic card text.
        if (userInfo.getUserType().equals("sch")) {
            titleText.setText("新北市數位教師證");
            subtitleText.setText("Teacher Of New Taipei City");
        } else if (userInfo.getUserType().equals("std")) {
            titleText.setText("新北市數位學生證");
            subtitleText.setText("Student Of New Taipei City");
        } else {
            titleText.setText("新北市數位證");
            subtitleText.setText("New Taipei City");
        }
        // The display title and the name are joined with two spaces, e.g. "Teacher" and a name
        // give "Teacher  " followed by the name.
        nameText.setText(String.format("%s  %s", userInfo.getDisplayTitle(), userInfo.getDisplayName()));
        schoolNameText.setText(userInfo.getSchoolName());
        // Only "sch" and "std" users get a photo; for any other type headImage keeps whatever the
        // layout gives it.
        if (userInfo.getUserType().equals("sch")) {
            AvatarLoader.loadPhotoForCurrentUser(headImage);
        } else if (userInfo.getUserType().equals("std")) {
            // Throws NumberFormatException if the user number is not numeric.
            AvatarLoader.showStdPhoto(headImage, userInfo.getSchno(), Integer.valueOf(userInfo.getUserNo()));
        }

        BarcodeBitmapFactory barcodeFactory = new BarcodeBitmapFactory(this);
        Bitmap qrcode = barcodeFactory.createBarcode(userInfo.getBarcodeValue());
        barcodeImage.setImageBitmap(qrcode);

        // In every variant except 3 the decorative views are hidden and the remaining content is
        // moved up.
        if (!AppVariant.matchesAnyVariant(3)) {
            // 修改 Layout , 變更條碼位置和學校名稱位置
            titleText.setVisibility(View.GONE);
            subtitleText.setVisibility(View.GONE);
            backgroundImage.setVisibility(View.GONE);

            ConstraintSet set = new ConstraintSet();
            // Cloning copies every existing constraint, so the connections below change only these
            // three anchors and leave the rest of the layout as it was.
            set.clone(rootLayout);

            // The school name's bottom is pinned to the top guideline, and the barcode is
            // stretched between the two guidelines.
            set.connect(schoolNameText.getId(), ConstraintSet.BOTTOM, topGuideline.getId(), ConstraintSet.TOP);
            set.connect(barcodeImage.getId(), ConstraintSet.TOP, topGuideline.getId(), ConstraintSet.BOTTOM);
            set.connect(barcodeImage.getId(), ConstraintSet.BOTTOM, middleGuideline.getId(), ConstraintSet.TOP);

            // Nothing moves on screen until the modified set is applied back to the layout.
            set.applyTo(rootLayout);
        }
    }
}
