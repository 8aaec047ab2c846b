/*
 * Drives the property repair module's contract screens under Robolectric against a SchoolServer
 * started with prtyfix.json. Each check covers both what a screen shows and the para object it
 * sent. The server is started once for the class. Every test begins from a fresh process with a
 * logged-in teacher, and the static server is shared. So request checks read the last request for
 * an exact path through sent, or compare count before and after an action rather than taking
 * totals. The public home helper is also used by the statistic list tests.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.PrtyfixMainActivity;
import tw.com.gartavan.app.scss12.schteaapp.R;

/** Property repair contracts: the company contact, a category's equipment, a category's form. */
@RunWith(RobolectricTestRunner.class)
public class ContractTest {
    /**
     * Prefix of the module's service paths; contract/select, contract/insert, conlib/insert and
     * conlib/update/CU1 are appended to it to form the exact paths that sent and count match on.
     */
    static final String PF = "web-prtyfix/service/oauth_data/";
    /**
     * The equipment request for contract uuid CU1, which is the uuid both the home and the direct
     * intent hand the detail screen; count compares with equals, so any other uuid would not be
     * counted.
     */
    static final String EQIPS = "web-maintain/res/oauth_data/prty_api/getContractEqips/CU1";
    /**
     * Static so the one server serves every test of the class; each test reads its own effect
     * through before and after counts or the latest request.
     */
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class with the module's stub data; the missing-data test overrides
        // answers and reloads this file afterwards.
        server = AppRun.startServer("prtyfix.json");
    }

    @Before
    public void login() throws Exception {
        // A fresh process and a new teacher login before each test, so no screen or session state
        // carries from one test to the next.
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    /**
     * Returns the para object of the most recent request to an exact path; org.json's
     * getJSONObject throws if that request had no para, which fails the test.
     */
    private static JSONObject sent(String path) throws Exception {
        return server.last(path).params.getJSONObject("para");
    }

    /** From the start by the apps grid to the module's home, which lists the contracts and this month's statistics. */
    public static Activity home(SchoolServer server) throws Exception {
        // The three stub files are loaded here rather than in a Before method, so callers in other
        // test classes that pass their own server get the same data before the home opens.
        for (String file : new String[] {"settings.json", "start.json", "prtyfix.json"}) {
            server.load(java.nio.file.Paths.get("stubs/data", file));
        }
        // The apps grid is tapped by the module's label, and the intent it would start is checked
        // to name PrtyfixMainActivity before that screen is built from it.
        Intent open = AppRun.fromAppsGrid("財產報修");
        assertEquals(PrtyfixMainActivity.class.getName(), open.getComponent().getClassName());
        Activity home = Robolectric.buildActivity(PrtyfixMainActivity.class, open).setup().get();
        AppRun.settle();
        // The shown texts are the failure message, so a mismatch prints the whole screen. The
        // category line starts with a full-width space, so it must be matched with that space.
        assertTrue(texts(home).toString(), texts(home).containsAll(Arrays.asList("財產報修", "合約", "飲水機維護【C115-07】", "　飲水機",
                "本月報修統計", "冰溫熱飲水機 報修 2件")));
        return home;
    }

    @Test
    public void theCompanyContactOpensFromTheModulesHome() throws Exception {
        Activity home = home(server);
        // The home's own contract/select carries no contract_id, which shows the list request asks
        // for all contracts; the later contract_id 12 can therefore only come from the edit
        // screen.
        assertFalse(sent(PF + "contract/select").has("contract_id"));
        AppRun.tap(home, "飲水機維護【C115-07】");
        Activity edit = AppRun.nextScreen(home);
        assertEquals(ContractCompEditActivity.class, edit.getClass());
        // Tapping the contract title hands its id on, and the edit screen asks for that one
        // contract with id 12.
        assertEquals(12, sent(PF + "contract/select").getInt("contract_id"));
        assertTrue(texts(edit).toString(), texts(edit).containsAll(Arrays.asList("飲水機維護【C115-07】", "清泉公司 12345678", "張工程師")));

        // Saved, the contact reports it and the home asks for the contracts again.
        AppRun.tap(edit, "儲存");
        AppRun.settle();
        // loads is read after the save has settled, so the only request counted next is the reload
        // the home makes on receiving the result.
        int loads = count(PF + "contract/select");
        // The edit screen's intent goes back as the started intent, with whatever result code the
        // save set on the edit screen.
        shadowOf(home).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), null);
        AppRun.settle();
        // Exactly one more contract/select: the home reloads the contracts once per returned
        // result.
        assertEquals(loads + 1, count(PF + "contract/select"));
    }

    @Test
    public void aCategorysEquipmentOpensFromTheModulesHome() throws Exception {
        Activity home = home(server);
        AppRun.tap(home, "　飲水機");
        Activity detail = AppRun.nextScreen(home);
        assertEquals(ContractEquipDetailActivity.class, detail.getClass());
        // The mobile number the home passes on reaches the equipment request unchanged.
        assertEquals("0912345678", server.last(EQIPS).params.getString("mobile"));
        assertTrue(texts(detail).toString(), texts(detail).containsAll(Arrays.asList("飲水機維護【C115-07】", "冰溫熱飲水機【RO-300】", "示範國小")));
        detail.findViewById(R.id.delBtn).performClick();
        // Delete asks first; only the positive button leads to the conlib/update request checked
        // below.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        // The removal names the category through mlibno M1, the value the home handed the detail
        // screen.
        assertEquals("M1", sent(PF + "conlib/update/CU1").getString("mlibno"));

        // New equipment opens, and closed it reports no success.
        AppRun.tap(detail, "新增設備");
        Activity added = AppRun.nextScreen(detail);
        added.finish();
        // A screen finished without setting a result reports RESULT_CANCELED, so the detail screen
        // has no success to act on.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(added).getResultCode());
    }

    @Test
    public void theCompanyContactShowsTheContractAndIsSaved() throws Exception {
        // Opened directly with contract id 12 and isUpdate true, without going through the home.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContractCompEditActivity.class)
                .putExtra("id", 12).putExtra("isUpdate", true);
        Activity edit = Robolectric.buildActivity(ContractCompEditActivity.class, intent).setup().get();
        AppRun.settle();
        assertEquals(12, sent(PF + "contract/select").getInt("contract_id"));
        List<String> shown = texts(edit);
        // Contract fields, contact, contract period and amount all come from the single
        // contract/select answer.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("專案編輯", "飲水機維護【C115-07】", "總務處 李主任 02-2960-0001轉201",
                "general@school.example", "115/01/01 ~ 115/12/31", "新台幣250000元", "清泉公司 12345678", "張工程師", "0912-345-678")));

        // The name is needed: its hint tells so, and nothing is sent.
        EditText name = edit.findViewById(R.id.ltd_wrknameEdit);
        name.setText("");
        // saves is taken just before the tap, so an unchanged count proves the empty name stopped
        // the insert.
        int saves = count(PF + "contract/insert");
        AppRun.tap(edit, "儲存");
        // Here an empty name is told in an alert dialog, whereas the category form further down
        // tells it with a toast.
        assertEquals("請輸入聯絡人姓名", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(saves, count(PF + "contract/insert"));

        // Only name and mobile are typed. Tel 02-2222-3333, ext 15 and the email below must
        // therefore come from the loaded contract, which shows untouched fields are sent as
        // loaded.
        name.setText("林技師");
        ((EditText) edit.findViewById(R.id.ltd_wrkmobileEdit)).setText("0933-111-222");
        AppRun.tap(edit, "儲存");
        AppRun.settle();
        // Even with isUpdate true, the save goes to contract/insert and carries contract_id 12
        // from the intent.
        JSONObject saved = sent(PF + "contract/insert");
        assertEquals("林技師", saved.getString("ltd_wrkname"));
        assertEquals("0933-111-222", saved.getString("ltd_wrkmobile"));
        assertEquals("02-2222-3333", saved.getString("ltd_wrktel"));
        assertEquals("15", saved.getString("ltd_wrkext"));
        assertEquals("zhang@water.example", saved.getString("ltd_wrkemail"));
        assertEquals(12, saved.getInt("contract_id"));
        assertEquals("儲存成功", ShadowToast.getTextOfLatestToast());
        // A successful save shows its toast and then finishes the screen; the home's reload in the
        // first test hangs on this result.
        assertTrue(edit.isFinishing());
    }

    @Test
    public void aCategorysEquipmentIsEditedAndDeleted() throws Exception {
        // The extras the home would pass on, given directly: name and number for the title,
        // mlibno, status, contract uuid and mobile.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContractEquipDetailActivity.class)
                .putExtra("cnt_name", "飲水機維護").putExtra("cnt_no", "C115-07").putExtra("mlibno", "M1")
                .putExtra("cnt_status", "1").putExtra("contract_uuid", "CU1").putExtra("mobile", "0912345678");
        Activity detail = Robolectric.buildActivity(ContractEquipDetailActivity.class, intent).setup().get();
        AppRun.settle();
        assertEquals("0912345678", server.last(EQIPS).params.getString("mobile"));
        List<String> shown = texts(detail);
        // Each school's count appears as its own line, for example 7 and 5 units, next to the
        // category's total of 12 units.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("專案類別詳情", "飲水機維護【C115-07】", "冰溫熱飲水機【RO-300】",
                "12台", "3個工作天", "示範國小", "7 台", "示範國中", "5 台")));

        // Edit opens the category's form filled from the list; saving updates that category.
        detail.findViewById(R.id.editBtn).performClick();
        // The edit button only records a start, so the form is built by hand from the captured
        // intent.
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(ContractConlibNewActivity.class.getName(), next.getComponent().getClassName());
        Activity form = Robolectric.buildActivity(ContractConlibNewActivity.class, next).setup().get();
        AppRun.settle();
        assertEquals("飲水機", ((EditText) form.findViewById(R.id.mlibnameEdit)).getText().toString());
        // The spinner position equals the day count: the category's 3 working days select position
        // 3, and the save below sends day 3.
        assertEquals(3, ((Spinner) form.findViewById(R.id.daySpin)).getSelectedItemPosition());
        AppRun.tap(form, "儲存");
        AppRun.settle();
        JSONObject saved = sent(PF + "conlib/insert");
        // conlib_id 31 is present, so this save updates the existing category; the new-category
        // test below checks that the key is absent.
        assertEquals(31, saved.getInt("conlib_id"));
        assertEquals("C115-07", saved.getString("cnt_no"));
        assertEquals("飲水機", saved.getString("mlibname"));
        // Dates go out as yyyyMMdd and times as HHmm, so 20260101 and 1630 are the values filled
        // from the list.
        assertEquals("20260101", saved.getString("sdate"));
        assertEquals("1630", saved.getString("etime"));
        assertEquals("1", saved.getString("fixtype"));
        assertEquals(3, saved.getInt("day"));
        assertTrue(form.isFinishing());
        // Counted after the form finishes, so the next equipment request can only come from
        // receiving RESULT_OK.
        int loads = count(EQIPS);
        shadowOf(detail).receiveResult(next, Activity.RESULT_OK, null);
        AppRun.settle();
        assertEquals(loads + 1, count(EQIPS));

        // A group's 新增設備 hands the category on.
        AppRun.tap(detail, "新增設備");
        next = shadowOf(detail).getNextStartedActivity();
        assertEquals(ContractEquipNewActivity.class.getName(), next.getComponent().getClassName());
        // The category travels as a JSON string extra; its list's first entry must carry id 31,
        // the category shown.
        assertEquals(31, new JSONObject(next.getStringExtra("conlibData")).getJSONArray("list").getJSONObject(0).getInt("id"));

        // Delete asks first, then removes the category and reloads.
        detail.findViewById(R.id.delBtn).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The question names the category by its mlibname, so the message is checked in full.
        assertEquals("是否刪除 飲水機 品項", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        AppRun.settle();
        JSONObject removed = sent(PF + "conlib/update/CU1");
        assertEquals("remove", removed.getString("method"));
        assertEquals("M1", removed.getString("mlibno"));
        // loads + 2: one reload after the edit form's RESULT_OK and one after the removal. Both
        // settles above are needed before this count.
        assertEquals(loads + 2, count(EQIPS));
    }

    @Test
    public void aNewCategoryNeedsItsNameAndSendsThePickedValues() throws Exception {
        // Only cnt_no is given, so the form opens empty as a new category.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContractConlibNewActivity.class).putExtra("cnt_no", "C115-07");
        Activity form = Robolectric.buildActivity(ContractConlibNewActivity.class, intent).setup().get();
        // An empty name on the category form is told with a toast and sends nothing, as the
        // unchanged count shows.
        int saves = count(PF + "conlib/insert");
        AppRun.tap(form, "儲存");
        AppRun.settle();
        assertEquals("請輸入類別名稱", ShadowToast.getTextOfLatestToast());
        assertEquals(saves, count(PF + "conlib/insert"));

        ((EditText) form.findViewById(R.id.mlibnameEdit)).setText("冷氣");
        form.findViewById(R.id.sdateBtn).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 0 is January and the date goes out as sdate
        // 20270105.
        picker.updateDate(2027, 0, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        // Only the month and day ending is checked, since the year's display form is not asserted.
        assertTrue(texts(form).toString(), texts(form).stream().anyMatch(t -> t.endsWith("01/05")));
        ((RadioButton) form.findViewById(R.id.v2Radio)).setChecked(true);
        ((Spinner) form.findViewById(R.id.daySpin)).setSelection(7);
        AppRun.tap(form, "儲存");
        AppRun.settle();
        JSONObject saved = sent(PF + "conlib/insert");
        assertEquals("冷氣", saved.getString("mlibname"));
        assertEquals("20270105", saved.getString("sdate"));
        // The start time was never picked, so 0800 is the form's default.
        assertEquals("0800", saved.getString("stime"));
        // Checking v2Radio sends fixtype 2, and spinner position 7 sends day 7.
        assertEquals("2", saved.getString("fixtype"));
        assertEquals(7, saved.getInt("day"));
        // A new category sends no conlib_id; that absence is what marks the save as a new one, not
        // an update.
        assertFalse(saved.has("conlib_id"));
    }

    @Test
    public void aMissingContractOrEquipmentClosesTheScreen() throws Exception {
        // Both lists are answered empty, so each screen finds nothing for the id or uuid it was
        // given.
        server.answer(PF + "contract/select", "{\"result\":{\"list\":[]}}");
        server.answer(EQIPS, "{\"list\":[]}");
        // The finally block reloads prtyfix.json, because the empty answers would otherwise stay
        // on the shared server for later tests.
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContractCompEditActivity.class)
                    .putExtra("id", 99).putExtra("isUpdate", true);
            Activity edit = Robolectric.buildActivity(ContractCompEditActivity.class, intent).setup().get();
            AppRun.settle();
            AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("找不到專案資料", shadowOf(none).getMessage().toString());
            none.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppRun.settle();
            assertTrue(edit.isFinishing());

            intent = new Intent(RuntimeEnvironment.getApplication(), ContractEquipDetailActivity.class)
                    .putExtra("cnt_name", "飲水機維護").putExtra("cnt_no", "C115-07").putExtra("contract_uuid", "CU1");
            Activity detail = Robolectric.buildActivity(ContractEquipDetailActivity.class, intent).setup().get();
            AppRun.settle();
            none = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("找不到專案品項資料", shadowOf(none).getMessage().toString());
            // Confirming the notice closes the screen rather than leaving an empty detail.
            none.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppRun.settle();
            assertTrue(detail.isFinishing());
        } finally {
            server.load(java.nio.file.Paths.get("stubs/data/prtyfix.json"));
        }
    }

    /**
     * Counts the requests whose path equals the given one exactly, scanning every request the
     * server has recorded.
     */
    private static int count(String path) {
        int n = 0;
        for (SchoolServer.Request r : server.requests()) if (r.path.equals(path)) n++;
        return n;
    }
}
