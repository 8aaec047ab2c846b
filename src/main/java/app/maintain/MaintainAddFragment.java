/*
 * A form fragment for filing a maintenance report, hosted only by MaintainActivity. onAttach
 * caches the activity, the session, the current user and the image helpers before onCreateView
 * wires the views. The user picks a type from the activity's list, which sets libId. They then
 * fill in item, count, place and email and may attach a photo from the camera or the gallery;
 * onActivityResult records it in imagePath and shows a preview. validateAndSubmit checks the
 * fields in order. Once all pass, submitDamage builds the JSON body, keeps it in requestJson and
 * sends it through WebApi, and the activity is told the report was submitted.
 */
package app.maintain;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import data.AnnouncementCache;
import data.SchoolCache;
import app.session.SessionManager;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

import app.core.Logger;
import app.core.SchoolApp;
import app.download.FileUtil;
import app.net.WebApi;

import model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.maintain.MaintainActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageCapture;
import tw.com.gartavan.app.scss12.schteaapp.R;

public class MaintainAddFragment
        extends Fragment {

    /**
     * A static flag shared by every instance, set at the end of onActivityResult once an image
     * result has been handled.
     */
    public static boolean imagePicked = false;
    private MaintainActivity activity;
    /**
     * Keeps only the simple class name, e.g. "app.maintain.MaintainAddFragment" becomes
     * "MaintainAddFragment".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private ImageCapture imagePicker;
    private FileUtil fileChooser;
    private AlleTextView typeView, dutyTypeView, pictureButton;
    private ImageView pictureView;
    private EditText reasonInput, countInput, placeInput, emailInput;
    /**
     * Stays empty until a type is chosen in the type dialog, and is sent as "lib_id".
     */
    private String libId = "";

    public JSONObject requestJson;
    private UserInfo user;

    /**
     * Set when the camera is opened and read back in onActivityResult, so it must survive until
     * the camera result arrives.
     */
    private File photoFile = null;
    public String imagePath; // 照片
    private SchoolApp appSession;

    public void showMessageDialog(String msg) {
        // The dialog cannot be cancelled by tapping outside it, and its confirm button only closes
        // it.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(R.string.notice);
        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(
                    DialogInterface dialog
                    , int which) {
            }
        });
        alertDialogBuilder.show();
    }

    public void validateAndSubmit() {

        String count = countInput.getText().toString();
        // An empty count becomes "0", so parseInt below does not fail on empty text and the count
        // check rejects it.
        if (count.isEmpty()) {
            count = "0";
        }


        // Checks run in order and only the first failing one shows its message; the type counts as
        // unchosen while the view still shows the prompt text.
        if (getString(R.string.maintain_select_type).equals(typeView.getText().toString())) {
            showMessageDialog(getString(R.string.maintain_select_type));
        } else if (reasonInput.getText().length() == 0) {
            showMessageDialog(getString(R.string.maintain_input_item));
        } else if ((Integer.parseInt(count)) <= 0) {
            showMessageDialog(getString(R.string.maintain_input_count));
        } else if (placeInput.getText().length() == 0) {
            showMessageDialog(getString(R.string.maintain_input_place));
        } else {
            // onDamageSubmitted runs as soon as submitDamage returns, because submitDamage catches
            // its own exceptions and only queues the request.
            submitDamage();
            activity.onDamageSubmitted();
        }

    }

    protected void submitDamage() {
        JSONObject bodyJson = new JSONObject();
        try {
            SchoolCache schoolCache = SchoolCache.getInstance(activity);
            // The school id comes from the user's school code, and the unit name comes from that
            // school id. A null user from a failed lookup in onAttach throws here, and the catch
            // below then skips the request.
            String schoolID = schoolCache.getSchoolId(user.getSchoolCode());
            AnnouncementCache authSubjectCache = AnnouncementCache.getInstance(activity);
            String apUnit = authSubjectCache.getUnitName(schoolID);

            bodyJson.put("damage", reasonInput.getText());
            bodyJson.put("damage_count", countInput.getText());
            bodyJson.put("damage_place", placeInput.getText());
            bodyJson.put("damage_unit", getString(R.string.maintain_unit));
            bodyJson.put("ap_unit", apUnit);
            bodyJson.put("ap_mail", emailInput.getText());
            bodyJson.put("lib_id", libId);
            // Both notification flags are always sent as "1".
            bodyJson.put("send_mail", "1");
            bodyJson.put("send_msg_urgent", "1");

            // The last body sent stays readable through this public field.
            requestJson = bodyJson;

            WebApi engineerMaintenance = new WebApi(activity);
            engineerMaintenance.addMaintain(appSession.getTargetUrlBase(), bodyJson, appSession.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.debug(tag, "data = " + data);
        if (requestCode == 9973) {
            // Results for this request code go to the file chooser; a null selection returns
            // before the preview is changed.
            fileChooser.handleActivityResult(requestCode, resultCode, data);
            File[] files = fileChooser.getSelectedFiles();
            if (files == null) {
                return;
            } else {
                // When several files are selected, only the last path is kept; with two files,
                // imagePath ends up as the second one.
                for (int i = 0; i < files.length; i++) {
                    imagePath = files[i].getAbsolutePath();
                }
            }
        } else if (requestCode == 9981 && resultCode == Activity.RESULT_OK) {
            Logger.debug(tag, "photoFile = " + photoFile);
            if (photoFile != null) {
                imagePicker.processPhoto(photoFile);
                imagePath = photoFile.getAbsolutePath();
            }
        }
        // The preview replaces the button and Glide loads whatever imagePath currently holds.
        imagePicked = true;
        pictureButton.setVisibility(View.GONE);
        pictureView.setVisibility(View.VISIBLE);
        Glide.with(this).load(imagePath).into(pictureView);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is not a MaintainActivity.
        this.activity = (MaintainActivity) activity;
        appSession = SchoolApp.getInstance();
        imagePicker = new ImageCapture(activity);
        fileChooser = new FileUtil(activity);

        // 取得目前選取 User
        try {
            // If the session lookup fails, the error is printed and user stays null.
            SessionManager sessionManager = SessionManager.getInstance(this.activity);
            user = sessionManager.getCurrentUser();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater
            , ViewGroup container
            , Bundle savedInstanceState) {

        View addView = inflater.inflate(R.layout.models_maintain_add_frg, container, false);

        typeView = addView.findViewById(R.id.maintain_type);
        dutyTypeView = addView.findViewById(R.id.maintain_type_duty);

        pictureButton = addView.findViewById(R.id.btn_maintain_picture);
        pictureView = addView.findViewById(R.id.maintain_picture);

        reasonInput = addView.findViewById(R.id.maintain_reason);
        countInput = addView.findViewById(R.id.maintain_num);
        placeInput = addView.findViewById(R.id.maintain_place);
        emailInput = addView.findViewById(R.id.maintain_email);

        typeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder
                        .setTitle(R.string.select)
                        .setSingleChoiceItems(MaintainActivity.typeNames, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog
                                    , int which) {
                                dialog.dismiss();
                                try {
                                    // "no" becomes the lib_id sent with the report and "name"
                                    // replaces the prompt text, which marks the type as chosen for
                                    // validateAndSubmit.
                                    libId = activity.typeList.getJSONObject(which).optString("no");
                                    Logger.debug("INFO", "type_choose = " + libId);
                                    String name = activity.typeList.getJSONObject(which).optString("name");
                                    typeView.setText(name);
                                    // A JSONException from the type list or from getTodayColor is
                                    // printed and leaves the remaining steps of this click undone.
                                    typeView.setTextColor(getTodayColor());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
        });

        pictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setTitle("請選擇照片來源")
                        .setSingleChoiceItems(new String[]{"相機", "圖片庫"}, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog
                                    , int which) {
                                dialog.dismiss();
                                switch (which) {
                                    case 0:
                                        // The camera helper returns the target file, which is kept
                                        // for the matching onActivityResult.
                                        photoFile = imagePicker.openCamera();
                                        break;
                                    case 1:
                                        // The gallery path filters to image types and reports back
                                        // through onActivityResult with the chooser's request
                                        // code.
                                        fileChooser.openChooser("image/*");
                                        break;
                                    default:
                                        break;
                                }
                            }
                        })
                        .setNeutralButton("取消", null)
                        .show();
            }
        });

        pictureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the preview opens the same source dialog again, so the user can replace
                // the photo.
                pictureButton.performClick();
            }
        });

        return addView;
    }

    private int getTodayColor() throws JSONException {
        Calendar calendar = new GregorianCalendar();
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives an index 0 to
        // 6. For example, Wednesday is 4, which reads menu item 3, so the menu array needs at
        // least seven entries.
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        JSONObject menuItem = appSession.getMenuItems().getJSONObject(dayOfWeek);
        // Color.parseColor throws IllegalArgumentException if "background" is missing or is not a
        // color string it recognizes.
        return Color.parseColor(menuItem.optString("background"));
    }
}
