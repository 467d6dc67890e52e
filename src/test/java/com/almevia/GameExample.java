/*
 * Runs the game's side end to end. It builds a Robolectric activity and initialises JediData and
 * JediPlatform against the server GameHost starts. It then calls login and prints the texts found
 * in the login dialog. The game callback only prints, so the run shows what the game would be
 * told.
 */
package com.almevia;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.almevia.jedidata.JediData;
import com.almevia.platform.ActivityLogin;
import com.almevia.platform.IRequestCallback;
import com.almevia.platform.JediPlatform;
import com.almevia.stubs.GameHost;
import com.almevia.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: plays the game's part, with Robolectric as the Android host and the stand-in
 * server in place of the real ones. Not part of the plain test run; the README starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    @Test
    public void play() throws Exception {
        // the stand-in server; PlatformConst.URL_LOGIN and JediDataPost's endpoints point at it
        StandInServer server = GameHost.startServer();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();

        JediData.init(game, "game-1", "client-secret", false);
        // Waits until the server holds at least one log, so a post from JediData.init has arrived
        // before the platform starts.
        GameHost.waitFor(() -> !server.logs.isEmpty());
        JediPlatform.getInstance().init(game, GameHost.APP_ID, GameHost.APP_KEY, "example", new IRequestCallback() {
            @Override
            public void onSuccess(String user) {
                System.out.println("game: logged in " + user);
            }

            @Override
            public void onError(String reason) {
                System.out.println("game: login " + reason);
            }
        });
        // This test runs on Robolectric's UI thread, so BekkoDialog.show builds and shows the
        // dialog before login returns and sDialog can be read at once.
        JediPlatform.getInstance().login();

        System.out.println("The login dialog shows:");
        print(ActivityLogin.sDialog.getWindow().getDecorView());
    }

    /**
     * Walks the tree depth-first and prints every TextView, which also covers Buttons and
     * EditTexts as subclasses, with its hint in parentheses when set. Other leaf views print
     * nothing.
     */
    private static void print(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getClass().getSimpleName() + " \"" + text.getText() + "\""
                    + (text.getHint() == null ? "" : " (" + text.getHint() + ")"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
