package com.almevia.stubs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.almevia.jedidata.JediDataPost;
import com.almevia.platform.BekkoResourcesManager;
import com.almevia.platform.PlatformConst;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/** What the tests and the example share in playing the game's part under Robolectric. */
public class GameHost {
    public static final String APP_ID = "1001";
    public static final String APP_KEY = "test-app-key";
    private static StandInServer server;

    /**
     * Starts the stand-in server once, empties its logs, and points the libraries at it; the
     * fixed outside URLs reach it as the JVM's HTTP proxy.
     */
    public static StandInServer startServer() throws IOException {
        if (server == null) {
            server = new StandInServer(0, APP_ID, APP_KEY);
        }
        server.logs.clear();
        String address = "127.0.0.1:" + server.getPort();
        PlatformConst.URL_LOGIN = "http://" + address + "/api";
        JediDataPost.endpoint = address;
        JediDataPost.endpoint_hw = address;
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        return server;
    }

    /** Runs the main looper until done holds, for ten seconds at most. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    public static View view(Dialog dialog, String name) {
        return BekkoResourcesManager.getDialogViewTypeId(dialog.getContext(), dialog, name);
    }

    public static void type(Dialog dialog, String name, String text) {
        ((EditText) view(dialog, name)).setText(text);
    }

    public static void click(Dialog dialog, String name) {
        view(dialog, name).performClick();
    }
}
