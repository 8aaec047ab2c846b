package tw.com.gartavan.app.scss12.schapp.tools.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The role picker shows each role's photo: a role on another school's server gets that server's
 * token (RemoteAccessTokenCache) and its photo from there (AvatarLoader).
 */
@RunWith(RobolectricTestRunner.class)
public class AvatarLoaderTest {
    static SchoolServer server;
    static String otherServer;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("start.json", "homepage.json", "services.json");
        // The same stand-in under another name plays the second school's server.
        otherServer = server.url().replace("127.0.0.1", "localhost");
        // Starts from the data file's own role answer and edits it, so everything except the two
        // roles' domain and userid stays as the file has it.
        JSONObject auth = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/homepage.json")), StandardCharsets.UTF_8))
                .getJSONObject("web-app_program/service/oauth_data/app_program_auth/select");
        JSONArray roles = auth.getJSONObject("result").getJSONArray("list").getJSONObject(0).getJSONArray("roles");
        // userid 15 and 77 come back as the teaid inside the decrypted photo requests, which is
        // how the two roles are told apart.
        roles.getJSONObject(0).put("domain", server.url()).put("userid", "15");
        roles.getJSONObject(1).put("domain", otherServer).put("userid", "77");
        server.answer("web-app_program/service/oauth_data/app_program_auth/select", auth.toString());
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    @Test
    public void aRoleOnAnotherServerGetsItsPhotoWithThatServersToken() throws Exception {
        HomePageNewActivity home = Robolectric.buildActivity(HomePageNewActivity.class).setup().get();
        AppRun.settle();
        // Opening the home page alone asks the logged-in server for a token for the other role,
        // sending that role's domain, school and position in para.
        SchoolServer.Request token = server.last("oauth_data/service/auth/remote_access_token/select");
        assertEquals("Bearer token-1", token.authorization);
        JSONObject asked = token.params.getJSONObject("para");
        assertEquals(otherServer, asked.getString("domain"));
        assertEquals("014569", asked.getString("schno"));
        assertEquals("P02", asked.getString("posid"));

        // Settled twice because the photo requests come after other asynchronous steps that the
        // tap starts, and a single pass may leave some pending.
        switchRoleButton(home.getWindow().getDecorView()).performClick();
        AppRun.settle();
        AppRun.settle();

        JSONObject own = null, other = null;
        // Photo requests are told apart by their bearer: token-1 for the own server and remote-9
        // for the other server's token. A later match overwrites an earlier one.
        for (SchoolServer.Request r : server.requests()) {
            if (!r.path.equals("web-app_program/service/oauth_data/personal_photo/select")) continue;
            if ("Bearer token-1".equals(r.authorization)) own = decrypt(r.params.getJSONObject("para").getString("param"));
            if ("Bearer remote-9".equals(r.authorization)) other = decrypt(r.params.getJSONObject("para").getString("param"));
        }
        assertNotNull(own);
        assertEquals(15, own.getInt("teaid"));
        assertEquals("353601", own.getString("schno"));
        assertEquals(77, other.getInt("teaid"));
        assertEquals("014569", other.getString("schno"));
        assertEquals(otherServer, other.getString("domain"));
    }

    /** The bottom bar's role button, known by its icon. */
    private static View switchRoleButton(View view) {
        // Searches the view tree depth-first for a clickable ImageView whose drawable was made
        // from icon_switch_role2. The first match wins, and null means none was found.
        if (view instanceof ImageView && view.hasOnClickListeners() && ((ImageView) view).getDrawable() != null
                && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == R.drawable.icon_switch_role2) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = switchRoleButton(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** What the server reads from an encrypted parameter. */
    private static JSONObject decrypt(String param) throws Exception {
        // The parameter is URL-safe Base64 of a 16-byte IV followed by AES/CBC ciphertext. The key
        // is the UTF-8 bytes of param_cipher_key, so that string must be 16, 24 or 32 bytes long.
        byte[] all = Base64.decode(param, Base64.URL_SAFE);
        byte[] key = RuntimeEnvironment.getApplication().getString(R.string.param_cipher_key).getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(all, 16)));
        return new JSONObject(new String(cipher.doFinal(Arrays.copyOfRange(all, 16, all.length)), StandardCharsets.UTF_8));
    }
}
