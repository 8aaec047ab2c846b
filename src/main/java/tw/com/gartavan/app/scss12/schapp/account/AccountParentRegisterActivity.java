/*
 * Shows the school's name, takes a phone number and hands it back to the caller on confirm.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.core.SchoolApp;
import base.BaseActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * A parent's registration at the school AccountLoginActivity passes (schno, schname). It returns
 * RESULT_OK with the registered phone as "account", which the login form then shows (request 101).
 */
public class AccountParentRegisterActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_parent_register);
        SchoolApp.getInstance().addActivity(this);

        AlleTextView schoolText = findViewById(R.id.schText);
        EditText phoneEdit = findViewById(R.id.phoneEdit);
        // Only schname is read; schno is not used here.
        schoolText.setText(getIntent().getStringExtra("schname"));

        findViewById(R.id.confirmBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // The text goes back exactly as typed, neither trimmed nor checked, so an empty
                // field returns an empty account.
                data.putExtra("account", phoneEdit.getText().toString());
                // The result must be set before finish to be delivered.
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
    }
}
