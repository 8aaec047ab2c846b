/*
 * Edits the contact person a contractor company lists on a contract, and shows the contract's
 * other details read-only. onCreate sets the layout, builds the toolbar with back and save, then
 * runs initData. For an update, readIntent sends a "selectcontract" request, and the reply reaches
 * fillContract through either onSuccess callback, which fills the text views and the five edit
 * fields. Save checks the required fields and posts "insertcontract"; on success the activity
 * returns RESULT_OK and finishes. Both failure callbacks only extract and print the server's
 * message.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.contract;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.callback.ApiCallback;
import app.callback.UploadResultHandler;
import app.core.FragmentFactory;
import app.core.Logger;
import app.core.NavigationBarFragment;
import app.core.SchoolApp;
import app.session.SessionManager;
import app.net.AuthApi;
import app.util.DrawableBuilder;

import model.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * Implements two callback interfaces whose onSuccess methods route the same api names but take the
 * result array in different parameter positions.
 */
public class ContractCompEditActivity extends AppCompatActivity implements ApiCallback, UploadResultHandler {

    private TextView contractNameText ,deptNameText ,schoolEmailText ,durationText, moneyText,companyNameText;
    private EditText wrkNameEdit ,wrkTelEdit ,wrkExtEdit ,wrkMobileEdit ,wrkEmailEdit  ;

    private UserInfo userInfo;
    private SchoolApp schoolApp;

    /**
     * Starts as the intent's "id" extra and is replaced by the server's contract id once the
     * contract loads.
     */
    private int contractId ;
    /**
     * Filled from sch_idno and ltd_cno by fillContract; empty strings until a contract loads.
     */
    private String schoolIdNo="" ,companyNo="";
    /**
     * Decides whether the existing contract is fetched on start and whether contract_id goes with
     * the save.
     */
    private boolean isUpdate ;

    // Returns true (and shows the hint as an error) when the field is empty
    private boolean checkNotEmpty(EditText etext) {
        // Only a zero-length field counts as empty, so a single space passes.
        if (etext.getText().length() < 1) {
            // The field's hint becomes the error text, so every checked field needs a hint set.
            String hint = (String) etext.getHint();

            // A null listener on the button just dismisses the dialog.
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(hint).setPositiveButton(R.string.confirm, null).show();


            // True tells the caller to stop the save.
            return true;
        }

        return false;
    }

    private void readIntent(){
        // Without an "id" extra the id is 0.
        contractId = getIntent().getIntExtra("id",0) ;
        isUpdate = getIntent().getBooleanExtra("isUpdate",false) ;

        // A new record loads nothing, so its fields stay blank.
        if( isUpdate  )
            loadContract();
    }

    private void initData() {
        schoolApp = SchoolApp.getInstance();
        userInfo = SessionManager.from(this).getUserInfo();

        // loadContract only sends the request; fillContract writes to the views, so its reply must
        // be handled after bindViews has set them.
        readIntent();
        bindViews();
        styleInputs();
        setupListeners();
    }

    private void onBackClick(View v) {
        exitPage();
    }

    private void onSaveClick(View v) {
        save();
    }

    private void styleInputs(){

        // Runs after bindViews because it needs the bound edit fields.
        DrawableBuilder.getInstance(this)
                .solidColorHex("#ffffff")
                .cornerRadiusPx(5.0F)
                .strokeHex(1.0F,"#AAAAAA")
                .padding(10.0F,10.0F,10.0F,10.0F)
                .applyToViews(new View[]{wrkNameEdit,wrkTelEdit,wrkExtEdit,wrkMobileEdit,wrkEmailEdit});
    }

    private void fillContract(JSONArray para){
        // With no result a non-cancelable dialog appears whose button finishes the activity, so an
        // empty form is never left open.
        if( para.length() < 1 ){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage("找不到專案資料")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                                finish();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }else{
            try{
                JSONObject data =  para.getJSONObject(0) ;
                JSONObject contract = new JSONObject();
                // Without a "contract" key the empty object makes getInt("id") throw; the catch
                // below then leaves every view untouched.
                if( data.has("contract") )
                    contract = data.getJSONObject("contract") ;

                contractId = contract.getInt("id");
                String cnt_name = contract.has("cnt_name") ? contract.getString("cnt_name") :  "" ;
                String cnt_no = contract.has("cnt_no") ? contract.getString("cnt_no") :  "" ;
                // cnt_name "A" and cnt_no "B" give "A【B】".
                String contractName = String.format("%s【%s】",cnt_name,cnt_no);

                schoolIdNo = contract.has("sch_idno") ? contract.getString("sch_idno") :  "" ;
                String sch_mobile = contract.has("sch_mobile") ? contract.getString("sch_mobile") :  "" ;

                String sdate = contract.has("sdate") ? contract.getString("sdate") :  "" ;
                String edate = contract.has("edate") ? contract.getString("edate") :  "" ;

                // The formatted dates take precedence; if a *_format key is missing, that date
                // shows empty even when the raw date exists.
                sdate = contract.has("sdate_format") ? contract.getString("sdate_format") :  "" ;
                edate = contract.has("edate_format") ? contract.getString("edate_format") :  "" ;

                // "X" and "Y" give "X ~ Y".
                String duration = String.format("%s ~ %s",sdate , edate);

                companyNo = contract.has("ltd_cno") ? contract.getString("ltd_cno") :  "" ;
                String wrkName = contract.has("ltd_wrkname") ? contract.getString("ltd_wrkname") :  "" ;
                String wrkMobile = contract.has("ltd_wrkmobile") ? contract.getString("ltd_wrkmobile") :  "" ;
                String wrkEmail = contract.has("ltd_wrkemail") ? contract.getString("ltd_wrkemail") :  "" ;

                String wrkTel = contract.has("ltd_wrktel") ? contract.getString("ltd_wrktel") :  "" ;
                String wrkExt = contract.has("ltd_wrkext") ? contract.getString("ltd_wrkext") :  "" ;
                String schEmail = contract.has("sch_email") ? contract.getString("sch_email") :  "" ;
                int money = contract.has("money") ? contract.getInt("money") :  0 ;

                String buName = contract.has("sch_deptname") ? contract.getString("sch_deptname") :  "" ;
                String buChief = contract.has("sch_teaname") ? contract.getString("sch_teaname") :  "" ;
                String buTel = contract.has("sch_tel") ? contract.getString("sch_tel") :  "" ;
                String buExt = contract.has("sch_ext") ? contract.getString("sch_ext") :  "" ;
                // Fields "D", "T", "123", "45" give "D T 123轉45".
                String buInfo = String.format("%s %s %s轉%s",buName,buChief,buTel,buExt);

                companyNo = contract.has("ltd_cno") ? contract.getString("ltd_cno") :  "" ;
                String compName = contract.has("ltd_name") ? contract.getString("ltd_name") :  "" ;
                String compInfo = String.format("%s %s",compName,companyNo);

                // All views are written only after every value has been read, so an exception
                // during reading changes nothing on screen.
                contractNameText.setText(contractName);
                deptNameText.setText(buInfo);
                schoolEmailText.setText(schEmail);
                durationText.setText(duration);
                // A money of 5000 shows as 新台幣5000元.
                moneyText.setText(String.format("新台幣%d元",money));
                companyNameText.setText(compInfo);

                wrkNameEdit.setText(wrkName);
                wrkTelEdit.setText(wrkTel);
                wrkExtEdit.setText(wrkExt);
                wrkMobileEdit.setText(wrkMobile);
                wrkEmailEdit.setText(wrkEmail);


            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private void bindViews() {

        contractNameText = (TextView) findViewById(R.id.contNameText) ;
        deptNameText = (TextView) findViewById(R.id.buNameText) ;
        schoolEmailText = (TextView) findViewById(R.id.buMailText) ;
        durationText = (TextView) findViewById(R.id.durText) ;
        moneyText = (TextView) findViewById(R.id.moneyText) ;
        companyNameText = (TextView) findViewById(R.id.compNameText) ;

        wrkNameEdit = (EditText) findViewById(R.id.ltd_wrknameEdit) ;
        wrkTelEdit = (EditText) findViewById(R.id.ltd_wrktelEdit) ;
        wrkExtEdit = (EditText) findViewById(R.id.ltd_wrkextEdit) ;
        wrkMobileEdit = (EditText) findViewById(R.id.ltd_wrkmobileEdit) ;
        wrkEmailEdit = (EditText) findViewById(R.id.ltd_wrkemailEdit) ;
    }

    private void setupListeners() {

    }

    // ################## API ###############

    private void saveContract(){
        JSONObject para = new JSONObject();

        // Only name and mobile are required, and name is checked first, so when both are empty
        // only the name's dialog shows.
        if (checkNotEmpty(wrkNameEdit))
            return ;

        if (checkNotEmpty(wrkMobileEdit))
            return ;

        try {

            para.put("ltd_wrkname" , wrkNameEdit.getText().toString());
            para.put("ltd_wrktel" , wrkTelEdit.getText().toString());
            para.put("ltd_wrkext" , wrkExtEdit.getText().toString());
            para.put("ltd_wrkmobile" , wrkMobileEdit.getText().toString());
            para.put("ltd_wrkemail" , wrkEmailEdit.getText().toString());

            // contract_id is sent only for an update.
            if( isUpdate )
                para.put("contract_id" , contractId);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // "insertcontract" is the tag the success callbacks switch on to show the toast and close.
        new AuthApi(this).postRequestWithParam("insertcontract", schoolApp.getServerUrl(),"web-prtyfix/service/oauth_data/contract/insert" ,  para,schoolApp.getAuthCode());
    }


    private void loadContract(){
        JSONObject para = new JSONObject();
        try {
            para.put("contract_id" , contractId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The "selectcontract" tag routes the reply to fillContract.
        new AuthApi(this).postRequestWithParam("selectcontract",schoolApp.getServerUrl(), "web-prtyfix/service/oauth_data/contract/select", para, schoolApp.getAuthCode());
    }

    public void exitPage(){
        finish();
    }

    /**
     * Called by the toolbar's save item.
     */
    public void save(){
        saveContract();
    }

    @Override
    public void onFail(String apiName, String returnCode, JSONObject para) {
        Logger.debug("FixaplyNewActivity", "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para );
        try {
            String errMsg = "";
            // Falls back to the app's unknown-error string when the reply has no "message".
            if( para.has("message") )
                errMsg = para.getString("message");
            else
                errMsg = getString(R.string.unkoown_error);

            //取出JSON中錯誤訊息的文字
            errMsg = errMsg.substring(errMsg.indexOf(":") + 1 );
            // The text after the first colon is kept: "E01:timeout" gives "timeout", and with no
            // colon indexOf is -1, so substring(0) keeps the whole message. It goes only to
            // standard output; no dialog is shown.
            System.out.println("message = " + errMsg );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(String apiName, String returnCode, JSONObject para,JSONArray extra) {
        Logger.debug("FixaplyNewActivity","ApiName = "+apiName+" returnCode = "+ returnCode +" para = "+extra+" extra = "+para );

        // In this callback the result array arrives as extra; other api names are ignored.
        switch (apiName){
            case "selectcontract" :
                fillContract(extra);
                break;

            case "insertcontract" :
                Toast.makeText(this, "儲存成功", Toast.LENGTH_LONG).show();
                // RESULT_OK tells the starting activity a save went through.
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) {
        Log.i("FixaplyNewActivity", "ApiName = "+apiName+" para = "+para);

        // Same routing as the other onSuccess, with the array as the first parameter.
        switch (apiName) {
            case "selectcontract":
                fillContract(para);
                break;

            case "insertcontract":
                Toast.makeText(this, "儲存成功", Toast.LENGTH_LONG).show();
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    @Override
    public void onFailure(JSONObject para, String apiName) {
        Log.e("FixaplyNewActivity", "ApiName = "+apiName+" para = "+para);

        try {
            String errMsg = "";
            // Same message handling as onFail.
            if( para.has("message") )
                errMsg = para.getString("message");
            else
                errMsg = getString(R.string.unkoown_error);

            //取出JSON中錯誤訊息的文字
            errMsg = errMsg.substring(errMsg.indexOf(":") + 1 );
            System.out.println("message = " + errMsg );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setupToolbar() {

        // Builds the navigation bar: a back chevron on the left and a save item with icon and text
        // on the right.
        NavigationBarFragment navigationBarFragment = NavigationBarFragment.newInstance(this);

        View.OnClickListener btnListener = v -> onBackClick(v);
        View.OnClickListener saveListener = v -> onSaveClick(v);

        float iconSize = getResources().getDimension(R.dimen.pic_size);
        float textSizeTitle = getResources().getDimension(R.dimen.text_size_title);
        float innerPadding = getResources().getDimension(R.dimen.margin_plus_half);

        ImageView moreActionIcon = navigationBarFragment.createImageView(R.drawable.icon_chevron_left, null, null, Color.WHITE, btnListener);
        LinearLayout saveText = navigationBarFragment.createItemLayout(R.drawable.icon_content_save, iconSize, iconSize, Color.WHITE, "儲存", textSizeTitle, Color.WHITE, saveListener);

        navigationBarFragment.addLeftView(moreActionIcon);
        navigationBarFragment.addRightView(saveText, innerPadding);
        navigationBarFragment.setTitle("專案編輯");

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // The first call adds the bar; if the container already holds a fragment it is replaced
        // and the change pushed onto the back stack. commitAllowingStateLoss commits even after
        // state has been saved, without throwing.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, navigationBarFragment);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, navigationBarFragment);
            fragmentTransaction.addToBackStack(FragmentFactory.class.getSimpleName());
            fragmentTransaction.commitAllowingStateLoss();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, since setupToolbar and initData both look up views in it.
        setContentView(R.layout.activity_contract_comp_edit);
        // Registers the activity with SchoolApp.
        SchoolApp.getInstance().addActivity(this);
        setupToolbar();
        initData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeat count 0 finishes once even if back is held; returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
