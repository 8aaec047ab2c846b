/*
 * Shared helpers that drive the app under Robolectric. startServer points SchoolApp at a
 * SchoolServer through a system property. freshProcess and loginAsTeacher run before each test:
 * the first clears static singletons, the second stores a teacher session. settle, nextScreen and
 * nextIntent run the main looper with short sleeps so replies from the server's thread can arrive,
 * and texts and tap read and press views by their visible text. The remaining helpers prepare a
 * homeroom teacher's lists, decrypt a web login parameter, and move the looper's clock forward.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import app.core.SchoolApp;
import app.session.SessionManager;
import standin.SchoolServer;

/**
 * How the tests run the app: the stand-in server behind SchoolApp's server setting, a fresh
 * process for each test, a login kept as the login chain keeps it, and the looper run until the
 * app's replies arrive.
 */
public final class AppRun {
    private AppRun() {
    }

    /** A stand-in answering from the data files under stubs/data, set as the app's server. */
    public static SchoolServer startServer(String... dataFiles) throws Exception {
        SchoolServer server = SchoolServer.start();
        for (String file : dataFiles) {
            // Data files are read from stubs/data relative to the working directory, one per name
            // passed in.
            server.load(Paths.get("stubs/data", file));
        }
        // A system property holds for the whole JVM, so test classes run later in the same JVM
        // also see this URL until another startServer call replaces it.
        System.setProperty(SchoolApp.SERVER_SETTING, server.url());
        return server;
    }

    /**
     * Static singletons outlive an Application here, where one process runs several tests; the
     * stores are forgotten so each test starts as a new process would. Notifications are granted,
     * as a user answers the start's question.
     */
    public static void freshProcess() throws Exception {
        // These packages are scanned as compiled class files under target/classes. A folder that
        // does not exist makes listFiles return null, which the next line turns into an empty
        // array.
        for (String pkg : new String[] {"data", "app/session", "widget"}) {
            File[] files = new File("target/classes/" + pkg).listFiles();
            for (File file : files == null ? new File[0] : files) {
                String name = file.getName();
                // Only top-level classes are loaded. Nested and anonymous classes, whose file
                // names contain '$', are skipped.
                if (!name.endsWith(".class") || name.contains("$")) continue;
                Class<?> type = Class.forName(pkg.replace('/', '.') + "." + name.replace(".class", ""));
                for (Field field : type.getDeclaredFields()) {
                    // Only static fields whose type is the declaring class itself, the usual
                    // singleton instance field, are set to null. Every other static keeps its
                    // value.
                    if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        }
        // A class that keeps the Application in a static field gets the new one.
        for (Field field : app.variant.AppVariant.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == SchoolApp.class) {
                field.setAccessible(true);
                field.set(null, SchoolApp.getInstance());
            }
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** A teacher ("sch") signed in at the stand-in, kept as ChangeRoleActivity keeps a login. */
    public static void loginAsTeacher() throws Exception {
        // The token, the user record and the current role all go through SessionManager.
        // SchoolApp's auth code is set to the same token, which the EMS test later sees in the
        // authorization header.
        SessionManager session = SessionManager.getInstance(RuntimeEnvironment.getApplication());
        session.saveSession("token-1", "preauth-1");
        session.saveUser(new JSONObject().put("identity", "sch").put("name", "王小明").put("schno", "353601")
                .put("idno", "A123456789"));
        // The role "sch" stored here is what the message lookup sends as revrole in
        // HomepageCardsFragmentTest.
        session.setCurrentUser(new JSONObject().put("role", "sch").put("ca_index", "0")
                .put("schno", "353601").put("schname", "示範國民小學").put("posname", "導師"));
        SchoolApp.getInstance().setAuthCode("token-1");
    }

    /** Runs the main looper for a while, letting the app's requests and replies go through. */
    public static void settle() throws InterruptedException {
        // Forty passes of idle with 25 ms sleeps give replies about a second to come back. A
        // slower reply is processed after the caller has already looked at the screen.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /** Runs the app until `from` starts a screen, then creates that screen from its Intent. */
    public static Activity nextScreen(Activity from) throws InterruptedException {
        // Up to 200 tries at 25 ms each, about five seconds, before the test fails with "no screen
        // started".
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null) {
                // The new screen is built from the Intent's component class and from the Intent
                // itself, so its extras reach it as in a real start.
                Activity screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
                settle();
                // Prints the reached screen's class and texts to the test output, which helps when
                // a later assertion fails.
                System.out.println(screen.getClass().getSimpleName() + " shows " + texts(screen));
                return screen;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no screen started");
    }

    @SuppressWarnings("unchecked")
    public static Class<Activity> activityClass(Intent intent) {
        try {
            // Turns the component's class name into a class. A name that is not on the classpath
            // fails the test with an AssertionError instead of a checked exception.
            return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts a screen shows, in layout order. */
    public static List<String> texts(Activity screen) {
        return texts(screen.getWindow().getDecorView());
    }

    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A view that is not VISIBLE is skipped together with all its children, so hidden rows
        // never reach the list.
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Children are visited depth-first in child-index order, which gives the layout order
            // the tests compare against.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** Runs the app until `from` starts a screen, and gives that screen's Intent. */
    public static Intent nextIntent(Activity from) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(25);
        }
        throw new AssertionError("no screen started");
    }

    /** Taps a text as a user does: the nearest view holding it that takes clicks. */
    public static void tap(Activity screen, String text) {
        tap(screen.getWindow().getDecorView(), text);
    }

    public static void tap(View root, String text) {
        // withText returns the first visible TextView, depth-first, whose whole text equals the
        // given text. When nothing matches, the error lists what was visible.
        View view = withText(root, text);
        if (view == null) throw new AssertionError("no " + text + " in " + texts(root));
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    private static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** From the start to the homepage's apps, then a tap on a program: the Intent it starts. */
    public static Intent fromAppsGrid(String programName) throws Exception {
        // Starts from MainActivity, which reaches the homepage only when a login is already
        // stored, so loginAsTeacher must run first.
        Activity home = nextScreen(Robolectric.buildActivity(tw.com.gartavan.app.scss12.schapp.MainActivity.class).setup().get());
        tap(home, "應用");
        settle();
        tap(home, programName);
        return nextIntent(home);
    }

    /**
     * The signed-in teacher as homeroom teacher of class 301 (三年一班) in 114-1, holding `auth` on
     * `module` (kept as the program permissions are, app_program_auth), with the school's class and
     * student lists kept as the app keeps them from app_info_reflash (NoticeBuilder.syncLists).
     */
    public static void homeroomTeacher(String module, String auth) throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Class 301 matches classid 301 of the first class below. Its students are 501 and 502,
        // while 601 belongs to class 402.
        SessionManager.getInstance(context).setCurrentUser(new JSONObject().put("clsno", "301")
                .put("userid", "1024").put("user_no", "T1024").put("seyear", "114").put("sesem", "1"));
        // The module's permission is stored through PreferenceHelper as a prog_name_en and auth
        // pair.
        data.PreferenceHelper.getInstance(context).insertFromJson(new JSONObject().put("prog_name_en", module).put("auth", auth));
        org.json.JSONArray students = new org.json.JSONArray()
                .put(new JSONObject().put("stdid", 501).put("year", "3").put("classno", "01").put("seatno", "5")
                        .put("no", "5").put("name", "林小華").put("sex", "1").put("status", "1").put("stdno", "110005"))
                .put(new JSONObject().put("stdid", 502).put("year", "3").put("classno", "01").put("seatno", "6")
                        .put("no", "6").put("name", "陳小美").put("sex", "2").put("status", "1").put("stdno", "110006"))
                .put(new JSONObject().put("stdid", 601).put("year", "4").put("classno", "02").put("seatno", "1")
                        .put("no", "1").put("name", "張大同").put("sex", "1").put("status", "1").put("stdno", "109001"));
        org.json.JSONArray classes = new org.json.JSONArray()
                .put(new JSONObject().put("year", "3").put("classno", "01").put("classname", "三年一班").put("classid", "301"))
                .put(new JSONObject().put("year", "4").put("classno", "02").put("classname", "四年二班").put("classid", "402"));
        // The two lists are passed inside a one-element array under class_list and stu_list, the
        // shape syncLists receives from app_info_reflash.
        new app.notice.NoticeBuilder(context).syncLists(new org.json.JSONArray().put(new JSONObject()
                .put("class_list", classes).put("stu_list", students)), module);
    }

    /**
     * The JSON a web app's login page gets in its "param" (CipherHelper: AES/CBC with the app's
     * key, the IV before the ciphertext, URL-safe Base64), read back from the loaded URL.
     */
    public static JSONObject loginParam(String url) throws Exception {
        // The param query value is URL-safe Base64. Decoding it gives the IV followed by the
        // ciphertext.
        byte[] all = android.util.Base64.decode(android.net.Uri.parse(url).getQueryParameter("param"),
                android.util.Base64.URL_SAFE);
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] key = RuntimeEnvironment.getApplication().getString(tw.com.gartavan.app.scss12.schteaapp.R.string.param_cipher_key)
                .getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // The first 16 bytes are the IV. For example, 48 decoded bytes give a 16-byte IV and 32
        // bytes of ciphertext.
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"),
                new javax.crypto.spec.IvParameterSpec(all, 0, 16));
        // doFinal strips the PKCS5 padding, and the remaining bytes are read as UTF-8 JSON.
        return new JSONObject(new String(cipher.doFinal(all, 16, all.length - 16), java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * Runs the app's clock on a second and what falls due meanwhile: a dialog button's click
     * (posted), and a next tap not taken as a double tap (SchoolApp.isRapidClick).
     */
    public static void later() {
        // idleFor moves the main looper's clock one second ahead and runs every task that falls
        // due before it.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }
}
