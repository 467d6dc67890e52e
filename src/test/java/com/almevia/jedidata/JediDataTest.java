/*
 * Checks JediData against the server GameHost starts, reading the logs it received by topic. Each
 * test builds a fresh activity with a fixed ANDROID_ID and covers one area: the one-time activate
 * post and the choice of endpoint, error reporting when init fails, the role events and their id
 * checks, charge with its JSON extras, and the device identity carried on each log. Every check
 * first polls with waitFor until the expected traffic has arrived.
 */
package com.almevia.jedidata;

import static com.almevia.stubs.GameHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.almevia.platform.LocalStorage;
import com.almevia.stubs.GameHost;
import com.almevia.stubs.StandInServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JediDataTest {
    private StandInServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = GameHost.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Fixing ANDROID_ID makes deviceId and the adid fallback predictable in the assertions.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
    }

    private List<JSONObject> logs(String topic) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject log : server.logs) {
            // optString gives "" for a log with no topic, so such logs never match.
            if (topic.equals(log.optString("topic"))) found.add(log);
        }
        return found;
    }

    @Test
    public void initPostsActivateOncePerInstallToTheChosenEndpoint() throws Exception {
        // Presetting ip lets the wait below pass only once getSourceIp has been set to the local
        // address during this init.
        JediData.ip = "0.0.0.0";
        JediDataPost.endpoint = "127.0.0.1:1"; // abroad must take the _hw pair
        JediData.init(activity, "app-7", "secret", true);
        waitFor(() -> logs("activate").size() == 1 && JediData.getSourceIp().equals("127.0.0.1"));
        JSONObject activate = logs("activate").get(0);
        assertEquals("app-7", activate.getString("appId"));
        assertEquals("android-id-1", activate.getString("deviceId"));
        // activite is 0 in the first activate log.
        assertEquals(0, activate.getInt("activite"));

        // The final assertion relies on this call emptying the logs that logs() reads, so any
        // activate from the second init would show up.
        GameHost.startServer();
        JediData.init(activity, "app-7", "secret", false);
        // The loginPlat log carries the source ip found earlier, and no activate follows because
        // one was already posted for this install.
        JediData.JediDataPlatformLogin("player@game.example");
        waitFor(() -> logs("loginPlat").size() == 1);
        assertEquals("127.0.0.1", logs("loginPlat").get(0).getString("ip"));
        assertTrue(logs("activate").isEmpty());
    }

    /**
     * Its getPreferences throws, so JediData.init fails with that exception.
     */
    public static class BrokenActivity extends Activity {
        @Override
        public SharedPreferences getPreferences(int mode) {
            throw new IllegalStateException("no preferences");
        }
    }

    @Test
    public void initReportsItsFailureWithSendGet() throws Exception {
        JediData.init(Robolectric.buildActivity(BrokenActivity.class).setup().get(), "app-7", "secret", false);
        // The failure arrives as a GET whose query carries the package name and the exception's
        // class and message, URL-encoded with spaces as %20.
        waitFor(() -> server.gets.stream().anyMatch(get -> get.startsWith("http://errors.example/p16pay/data_error.php?packageName=")
                && get.contains("IllegalStateException:%20no%20preferences")));
    }

    @Test
    public void roleEventsPostTheirFieldsAndRejectBadIds() throws Exception {
        JediData.init(activity, "app-7", "secret", false);
        // Each event is sent once without an area, when the default Locale's country is used, and
        // once with "JP".
        JediData.JediDataCreateRole("acc", "s1", "r1", "1");
        JediData.JediDataCreateRole("acc", "s1", "r1", "1", "JP");
        JediData.JediDataEnterGame("acc", "s1", "r1", "2", "vip3", "Hero");
        JediData.JediDataEnterGame("acc", "s1", "r1", "2", "vip3", "Hero", "JP");
        JediData.JediDataUpdateLevel("acc", "s1", "r1", "3");
        JediData.JediDataUpdateLevel("acc", "s1", "r1", "3", "JP");
        waitFor(() -> logs("createRole").size() == 2 && logs("enterGame").size() == 2 && logs("levelUp").size() == 2);
        for (String topic : new String[]{"createRole", "enterGame", "levelUp"}) {
            List<String> areas = new ArrayList<>();
            for (JSONObject log : logs(topic)) {
                assertEquals("acc/s1/r1", log.getString("account") + "/" + log.getString("serverId") + "/" + log.getString("roleId"));
                areas.add(log.getString("area"));
            }
            assertTrue(topic, areas.contains("JP") && areas.contains(Locale.getDefault().getCountry()));
        }
        for (JSONObject log : logs("enterGame")) {
            assertEquals("vip3 Hero", log.getString("vip") + " " + log.getString("roleName"));
        }
        assertEquals("3", logs("levelUp").get(0).getString("level"));

        // Bad ids throw IllegalArgumentException at the call: empty or null values, a 64-character
        // login account, a 20-character serverId and a 31-character roleId.
        assertThrows(IllegalArgumentException.class, () -> JediData.JediDataPlatformLogin("a".repeat(64)));
        assertThrows(IllegalArgumentException.class, () -> JediData.JediDataCreateRole("", "s1", "r1", "1"));
        assertThrows(IllegalArgumentException.class, () -> JediData.JediDataCreateRole("acc", "s1", null, "1", "JP"));
        assertThrows(IllegalArgumentException.class, () -> JediData.JediDataEnterGame("acc", "s".repeat(20), "r1", "1", "v", "n"));
        assertThrows(IllegalArgumentException.class, () -> JediData.JediDataEnterGame(null, "s1", "r1", "1", "v", "n", "JP"));
        assertThrows(IllegalArgumentException.class, () -> JediData.JediDataUpdateLevel("acc", "s1", "r".repeat(31), "1"));
        assertThrows(IllegalArgumentException.class, () -> JediData.JediDataUpdateLevel("acc", "", "r1", "1", "JP"));
    }

    @Test
    public void chargeMergesTheJsonFieldsAndMalformedJsonPostsNothing() throws Exception {
        JediData.init(activity, "app-7", "secret", false);
        // A malformed extras JSON makes this charge post nothing.
        JediData.JediDataCharge("acc", "s1", "r1", "5", "1700000000", "plan-1", "ad-1", "0", "store", "{broken");
        // The extras' fields are merged into the log, and their area overrides the default; store,
        // plan-1 and ad-1 appear as charge_channel, planId and adChannel.
        JediData.JediDataCharge("acc", "s1", "r1", "5", "1700000000", "plan-1", "ad-1", "0", "store", "{\"orderId\":\"o-9\",\"area\":\"JP\"}");
        // This login is sent after both charges and serves as a marker for the wait before the
        // charge logs are counted.
        JediData.JediDataPlatformLogin("acc");
        waitFor(() -> logs("loginPlat").size() == 1 && !logs("charge").isEmpty());
        assertEquals(1, logs("charge").size());
        JSONObject charge = logs("charge").get(0);
        assertEquals("o-9 JP store plan-1 ad-1", charge.getString("orderId") + " " + charge.getString("area") + " "
                + charge.getString("charge_channel") + " " + charge.getString("planId") + " " + charge.getString("adChannel"));
    }

    @Test
    public void deviceIdentityKeepsTheStoredAdidAndRidesOnEachLog() throws Exception {
        JediData.init(activity, "app-7", "secret", false);
        JediData.setDeviceADID("ad-first");
        JediData.setDeviceADID("ad-new");
        // A second id does not replace the first one already stored.
        assertEquals("ad-first", JediData.deviceADID);
        LocalStorage.setString(activity, "device_adid", "");
        JediData.setDeviceADID("");
        // With the stored value cleared and an empty id passed, deviceADID falls back to
        // ANDROID_ID.
        assertEquals("android-id-1", JediData.deviceADID);

        JediData.setPushId("push-1");
        JediData.JediDataPlatformLogin("acc");
        waitFor(() -> logs("loginPlat").size() == 1);
        JSONObject log = logs("loginPlat").get(0);
        // The log carries adid, pushId and packageName from the identity set above.
        assertEquals("android-id-1 push-1 " + activity.getPackageName(),
                log.getString("adid") + " " + log.getString("pushId") + " " + log.getString("packageName"));
    }
}
