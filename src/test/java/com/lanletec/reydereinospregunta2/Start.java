/*
 * Launches MainActivity once against a GameApi server on a free port and prints the title with the
 * server's address. It then walks the content view tree depth first, one line per view, and stops
 * the server.
 */
package com.lanletec.reydereinospregunta2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gameapi.GameApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

// The app's start (mvn test -Dtest=Start): starts the game-API stand-in, points the app at it,
// has Robolectric launch MainActivity as the host does and prints what the screen shows.
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() throws Exception {
        GameApi api = new GameApi(0, Paths.get("stubs/gameapi/seed.json"));
        System.setProperty("api.base", api.url());
        System.setProperty("graph.url", api.url());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println(activity.getTitle() + " (game API stand-in at " + api.url() + ")");
        print(activity.findViewById(android.R.id.content), "");
        api.stop();
    }

    private static void print(View view, String indent) {
        // Only views with an id get a name. An unset id is View.NO_ID (-1), for which
        // getResourceEntryName would throw.
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = "";
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Any TextView, including EditText and Button, prints its text in quotes plus its hint
            // when one is set, so a line reads like EditText #edituser "<text>" hint "<hint>".
            text = " \"" + textView.getText() + "\"" + (textView.getHint() == null ? "" : " hint \"" + textView.getHint() + "\"");
        }
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level of nesting adds two spaces of indent.
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
