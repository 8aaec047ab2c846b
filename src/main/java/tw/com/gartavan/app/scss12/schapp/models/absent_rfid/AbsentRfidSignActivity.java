/*
 * Records a late sign-in for one student at a time, using a student number typed on an on-screen
 * number pad. Digits from NumKeyboardFragment reach the input field through onDigit, backspace and
 * clear. The lookup button resolves the number through StudentRepository and ClassRepository,
 * shows class, seat, name and a timestamp, and hides the pad. Confirm saves a sign record from the
 * looked-up number and that timestamp, cancel skips saving, and both reset the form for the next
 * student. The back key and the toolbar arrow open a password dialog instead of leaving directly.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent_rfid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.Logger;
import app.core.NumKeyboardFragment;
import app.core.NavigationBarFragment;
import app.core.NumKeyboardListener;
import app.core.SchoolApp;

import app.callback.UploadResultHandler;

import app.util.DateUtil;
import app.util.ValidationUtils;

import data.ClassRepository;
import app.session.SessionManager;
import data.SignRecordRepository;
import data.StudentRepository;

import model.ClassInfo;
import model.StudentInfo;
import model.UserInfo;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * NumKeyboardListener lets the pad created in setupKeyboard push keys into this screen, while the
 * UploadResultHandler callbacks only write to the log.
 */
public class AbsentRfidSignActivity extends BaseActivity implements UploadResultHandler, NumKeyboardListener {


    private SchoolApp session;
    /**
     * Keeps only the text after the last dot of the class name, so "a.b.AbsentRfidSignActivity"
     * gives "AbsentRfidSignActivity"; with no dot, lastIndexOf gives -1 and the whole name is
     * kept.
     */
    private final String logTag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    private AlleTextView confirmButton;
    private AlleTextView cancelButton;
    private AlleTextView lookupButton;

    private FrameLayout keyboardContainer;

    private EditText inputEdit;

    private LinearLayout resultLayout;

    private AlleTextView classNoText;
    private AlleTextView seatNoText;
    private AlleTextView studentNameText;
    private AlleTextView timeText;

    private LinearLayout errorLayout;
    private AlleTextView errorText;

    /**
     * Overwritten by every lookup, including empty and unmatched ones, and read later by confirm.
     */
    private String studentNo;
    /**
     * Replaced only when a lookup finds a student, and then saved alongside studentNo on confirm.
     */
    private String signToken;
    private UserInfo teacherAccount;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().addActivity(this);
        setContentView(R.layout.models_absent_rfid_sign);

        session = SchoolApp.getInstance();
        // The user is read once here, and showPasswordDialog compares the typed password against
        // it.
        teacherAccount = SessionManager.getInstance(this).getCurrentUser();
        setupToolbar();

        // Views must be bound before the listeners that use them are attached.
        bindViews();
        bindButtonListeners();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is intercepted; repeated key events fall through to the
        // default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            requestBack();
            return true;

        }
        return super.onKeyDown(keyCode, event);
    }

    private void focusInput() {
        // The field gets its input from NumKeyboardFragment, so the system soft keyboard is forced
        // hidden before focus returns.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        inputEdit.requestFocus();
    }

    private void onToolbarBackClick(View view) {
        requestBack();
    }

    /**
     * Only a true result stores the record; both paths then empty the field, hide the result and
     * bring back the pad that lookupStudent hid.
     */
    private void applySignResult(boolean isSuccess) {

        if (isSuccess) {
            SignRecordRepository.getInstance(this).addSignRecord(studentNo, signToken);
        }

        inputEdit.setText("");
        inputEdit.requestFocus();

        // INVISIBLE keeps the result area's space in the layout, while the pad was set to GONE.
        resultLayout.setVisibility(View.INVISIBLE);
        keyboardContainer.setVisibility(View.VISIBLE);

    }

    private void lookupStudent() {

        // 查詢學生，找到後顯示資訊
        // 找不到就顯示錯誤訊息
        // 重置錯誤訊息
        errorLayout.setVisibility(View.INVISIBLE);
        studentNo = inputEdit.getText().toString();

        // An empty field shows a prompt and skips the repository query.
        if (studentNo.length() < 1) {

            errorText.setText(R.string.absent_input_stdno);
            errorLayout.setVisibility(View.VISIBLE);
        } else {

            StudentInfo student = StudentRepository.getInstance(this).findByStdno(studentNo);
            boolean findStudent = (student != null);
            // For input "123" this is the number label, then "123", then the not-found suffix; it
            // is built up front but shown only when no student matches.
            String notFoundText = getString(R.string.absent_stdno) + studentNo + getString(R.string.absent_cant_find_student);
            ClassInfo studentClass;
            String classNo;
            String seatNo;
            String studentName;
            String todayDateWithTime14;
            String signTitle;

            if (findStudent) {
                // GONE frees the pad's space while the student details are on screen.
                keyboardContainer.setVisibility(View.GONE);

                // The student's class, by its key: grade followed by class number ("305").
                studentClass = ClassRepository.getInstance(this).getClassInfo(student.getGrade().concat(student.getClassNo()));
                classNo = studentClass.getClassNo();
                seatNo = String.format("%s%s", student.getSeatNo() ,getString(R.string.absent_seatno_unit));
                studentName = student.getName();
                // One timestamp serves both the displayed title and signToken, so a confirmed
                // record carries the time of the lookup, not of the confirm tap.
                todayDateWithTime14 = DateUtil.today(14);
                signTitle = DateUtil.formatDate(todayDateWithTime14, false, "8") + getString(R.string.absent_belated_sign);
                signToken = todayDateWithTime14;

                resultLayout.setVisibility(View.VISIBLE);
                classNoText.setText(classNo);
                seatNoText.setText(seatNo);
                studentNameText.setText(studentName);
                timeText.setText(signTitle);

            } else {
                errorText.setText(notFoundText);
                errorLayout.setVisibility(View.VISIBLE);

            }
        }
    }

    private void bindViews() {
        keyboardContainer = findViewById(R.id.keyboardLayout);

        errorLayout = findViewById(R.id.errorLayout);

        resultLayout = findViewById(R.id.result);
        AlleTextView todayDateTxt = findViewById(R.id.date);
        lookupButton = findViewById(R.id.send);
        classNoText = findViewById(R.id.classno);
        seatNoText = findViewById(R.id.no);
        studentNameText = findViewById(R.id.name);
        timeText = findViewById(com.youth.banner.R.id.time);
        cancelButton = findViewById(R.id.cancel);
        confirmButton = findViewById(R.id.confirm);
        errorText = findViewById(R.id.error);
        inputEdit = findViewById(R.id.input);

        // Set today info
        String today8Digit = DateUtil.today(8);
        String todayDateWithWeekday = DateUtil.formatDate(today8Digit, false, "7");
        String todayDateTxtVisibleText = todayDateWithWeekday + DateUtil.formatWithBrackets(today8Digit, "【", "】");
        todayDateTxt.setText(todayDateTxtVisibleText);

        inputEdit.requestFocus();
        // The field keeps focus and a cursor but never raises the system keyboard, since input
        // arrives only through the number pad.
        inputEdit.setShowSoftInputOnFocus(false);
        setupKeyboard();
    }

    /**
     * If the container already holds a fragment, for example one restored by the FragmentManager,
     * it is replaced; otherwise a new pad is added. Each call creates a fresh pad bound to this
     * activity.
     */
    private void setupKeyboard() {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment f = fm.findFragmentById(R.id.keyboardLayout);
        NumKeyboardFragment keyboard = new NumKeyboardFragment(this);
        if (f == null) {
            ft.add(R.id.keyboardLayout, keyboard);
            ft.commit();
        } else {
            ft.replace(R.id.keyboardLayout, keyboard);
            ft.commit();
        }

    }

    private void bindButtonListeners() {

        lookupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lookupStudent();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                applySignResult(false);
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applySignResult(true);

            }
        });

    }

    /**
     * The chevron on the left routes through requestBack, so the toolbar and the back key both
     * lead to the password dialog.
     */
    private void setupToolbar() {
        // Navigation Bar
        NavigationBarFragment n = NavigationBarFragment.newInstance(this);
        n.addLeftView(n.createImageView(R.drawable.icon_chevron_left, null, null, -1, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onToolbarBackClick(v);

            }
        }));

        n.setTitle(getString(R.string.absent_title_sign));

        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // As in setupKeyboard, an existing fragment in the top slot is replaced rather than
        // stacked.
        Fragment f = fm.findFragmentById(R.id.modeltopLayout);
        if (f == null) {
            ft.add(R.id.modeltopLayout, n);
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, n);
            ft.commit();
        }
    }


    public void requestBack() {
        showPasswordDialog();
    }

    @Override
    public void clear() {
        inputEdit.setText("");
    }

    @Override
    public void onDigit(String obj) {
        // Digits are always appended at the end, whatever the cursor position, and the cursor is
        // then moved back to the end.
        String newText = inputEdit.getText().toString() + obj;
        inputEdit.setText(newText);
        inputEdit.setSelection(newText.length());
    }

    @Override
    public void backspace() {
        String oldText = inputEdit.getText().toString();
        // Backspace on an empty field does nothing.
        if (oldText.length() < 1) {
            return;
        }
        String newText = oldText.substring(0, oldText.length() - 1);
        inputEdit.setText(newText);
        inputEdit.setSelection(newText.length());
    }

    // 輸入密碼才能離開此頁
    public void showPasswordDialog() {
        // Focus is cleared first so the dialog's password field can take it; focusInput restores
        // it afterwards.
        inputEdit.clearFocus();
        LayoutInflater inflater = LayoutInflater.from(this);
        View signView = inflater.inflate(R.layout.dialog_pwd_input, null);
        EditText pwdEdit = signView.findViewById(R.id.pwdEdit);
        new AlertDialog.Builder(this)
                .setTitle(R.string.notice)
                .setView(signView)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The typed text is MD5-hashed and compared as a string with
                        // getPassword(), so they match only when the stored value is in that same
                        // hashed form.
                        String inputPwd = ValidationUtils.md5(String.valueOf(pwdEdit.getText()));
                        // When session.debugFlag is set, the activity closes whatever password is
                        // typed.
                        if (teacherAccount.getPassword().equals(inputPwd) || session.debugFlag) {
                            Toast.makeText(AbsentRfidSignActivity.this, R.string.password_correct, Toast.LENGTH_SHORT).show();
                            AbsentRfidSignActivity.this.finish();
                        } else {
                            Toast.makeText(AbsentRfidSignActivity.this, R.string.password_error, Toast.LENGTH_SHORT).show();
                        }
                        // Runs on both outcomes; after a wrong password this returns the cursor to
                        // the student-number field.
                        focusInput();
                    }
                })
                .setNeutralButton("取消",null)
                .show();
    }

    @Override
    public void onSuccess(JSONArray response, String apiName, JSONObject para) {
        // The label says para, but the value logged is the response array.
        Logger.log(logTag, "ApiName = " + apiName + " para = " + response);
    }

    @Override
    public void onFailure(JSONObject o, String apiName) {
        Logger.log(logTag, "ApiName = " + apiName + " para = " + o);
    }


}
