/*
 * Runs each sign-in and game job under Robolectric against a local GameApi server, which is seeded
 * from seed.json and started fresh for every test. The api.base and graph.url system properties
 * are set to the server's address. Helpers build MainActivity and click its controls. They then
 * take the intents it starts and build the next activity from them. Results from background calls
 * are awaited by polling toasts, started intents or logs while the main looper is idled. Server
 * state is read directly through api.user, and stopping the server mid-test makes the next request
 * fail.
 */
package com.lanletec.reydereinospregunta2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import gameapi.GameApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

// Each job of shared/JOBS.md from MainActivity, as the start launches it, against the game-API stand-in
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * A new server for each test, so accounts, sessions and games that one test changes are back
     * to the seed in the next.
     */
    private GameApi api;

    @Before
    public void startApi() throws Exception {
        // Port 0 lets the system pick a free port, and url() reports the port actually bound.
        api = new GameApi(0, Paths.get("stubs/gameapi/seed.json"));
        System.setProperty("api.base", api.url());
        System.setProperty("graph.url", api.url());
    }

    @After
    public void stopApi() {
        api.stop();
    }

    /**
     * Polls up to 500 times at 20 ms, about ten seconds. Each round idles the main looper so that
     * work posted to the main thread can run. The last check turns a timeout into a failure
     * reading "timed out".
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static Intent awaitStarted(Class<? extends Activity> activity) throws InterruptedException {
        // Peeking leaves the intent queued and getNextStartedActivity then removes it. So the next
        // call waits for a later start, and a later assertNull sees only starts made after this
        // one.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Waits until the latest toast text differs from the given text, so that text must be the
     * latest when the wait begins. With no toast at all the text is null, which differs and ends
     * the wait at once.
     */
    private static String awaitToastAfter(String shown) throws InterruptedException {
        await(() -> !shown.equals(ShadowToast.getTextOfLatestToast()));
        return ShadowToast.getTextOfLatestToast();
    }

    private static MainActivity loginEmail(String email, String password) {
        // setup() takes MainActivity through create, start, resume and visible. The click begins
        // sign-in and this returns without waiting for the outcome.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.edituser)).setText(email);
        ((EditText) main.findViewById(R.id.editpass)).setText(password);
        main.findViewById(R.id.loginemail).performClick();
        return main;
    }

    private Rivales signedIn(String email, String password) throws InterruptedException {
        loginEmail(email, password);
        // Robolectric records started activities instead of launching them, so Rivales is built
        // from the recorded intent to receive its user_id and access_token extras.
        return Robolectric.buildActivity(Rivales.class, awaitStarted(Rivales.class)).setup().get();
    }

    private static String awaitGamesFound() throws InterruptedException {
        // String.valueOf turns a missing toast into "null", so startsWith can run before any toast
        // exists.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Partidas encontradas: "));
        return ShadowToast.getTextOfLatestToast();
    }

    private static String buttons(Rivales rivales) {
        LinearLayout oponentes = rivales.findViewById(R.id.oponentes);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < oponentes.getChildCount(); i++) {
            // Every child of oponentes must be a Button or the cast throws. Two buttons give, for
            // example, "beto (501);carla (502);".
            texts.append(((Button) oponentes.getChildAt(i)).getText()).append(';');
        }
        return texts.toString();
    }

    @Test
    public void emailSignInOpensRivalesWithUserAndSession() throws Exception {
        loginEmail("ana@example.com", "corona1");
        Intent rivales = awaitStarted(Rivales.class);
        assertEquals("1001", rivales.getStringExtra("user_id"));
        // The server's session is UUID.randomUUID().toString(): 32 hex digits and 4 hyphens, 36
        // characters in all.
        assertEquals(36, rivales.getStringExtra("access_token").length());
    }

    @Test
    public void emailSignInErrorsToast() throws Exception {
        loginEmail("ana@example.com", "mala");
        // The server answers 401 for a wrong password, 404 for an unknown email and 400 for an
        // address that fails its mail pattern. Each wait needs the "Iniciando sesión..." toast to
        // be the latest after the click.
        assertEquals("Password incorrecto.", awaitToastAfter("Iniciando sesión..."));
        loginEmail("nadie@example.com", "corona1");
        assertEquals("Usuario incorrecto", awaitToastAfter("Iniciando sesión..."));
        loginEmail("ana.example.com", "corona1");
        assertEquals("Mail invalido", awaitToastAfter("Iniciando sesión..."));
        // With the server down the request cannot connect, and the generic error is expected with
        // no activity started.
        api.stop();
        loginEmail("ana@example.com", "corona1");
        assertEquals("Error desconocido", awaitToastAfter("Iniciando sesión..."));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void savedSessionStaysSignedInUntilSignOut() throws Exception {
        Rivales rivales = signedIn("ana@example.com", "corona1");
        // A second MainActivity holding the saved session is expected to go on to Rivales without
        // any click.
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent again = awaitStarted(Rivales.class);
        assertEquals("1001", again.getStringExtra("user_id"));

        rivales.findViewById(R.id.cerrarsesion).performClick();
        assertTrue(rivales.isFinishing());
        // Sign-out must empty the default SharedPreferences entirely, and the MainActivity built
        // next must start nothing.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(rivales).getAll().isEmpty());
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void facebookSignInOpensRivalesAndFinishes() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.loginface).performClick();
        LoginFacebook login = Robolectric.buildActivity(LoginFacebook.class, awaitStarted(LoginFacebook.class)).setup().get();
        WebView web = login.findViewById(R.id.facebookview);
        // Robolectric's WebView loads no pages, so the test calls the client's onPageFinished
        // directly with the redirect URL, which carries the token in its fragment. The server's
        // graph batch and social login accept it only if a seeded user has facebook_token EAAB1.
        shadowOf(web).getWebViewClient().onPageFinished(web, "fbconnect://success#access_token=EAAB1&expires_in=5183999");
        assertEquals("1001", awaitStarted(Rivales.class).getStringExtra("user_id"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void facebookCancelToastsAndFinishes() throws Exception {
        LoginFacebook login = Robolectric.buildActivity(LoginFacebook.class).setup().get();
        WebView web = login.findViewById(R.id.facebookview);
        shadowOf(web).getWebViewClient().onPageFinished(web, "fbconnect://success?error_code=200&error_message=Permissions+error");
        // Checked without waiting, so the toast must already have been shown inside
        // onPageFinished.
        assertEquals("Permisos cancelados", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
    }

    @Test
    public void listsGamesWhereItIsMyTurn() throws Exception {
        Rivales rivales = signedIn("ana@example.com", "corona1");
        // showedToast looks through every toast shown so far, so the progress toast counts even if
        // a later one has replaced it.
        assertTrue(ShadowToast.showedToast("Obteniendo partidas…"));
        assertEquals("Partidas encontradas: 2", awaitGamesFound());
        assertEquals("beto (501);carla (502);", buttons(rivales));
        // The banner is the AdView class from the stubs, which loads nothing.
        assertTrue(rivales.findViewById(R.id.adView) instanceof AdView);
    }

    @Test
    public void noGamesOffersToSearchAgain() throws Exception {
        Rivales rivales = signedIn("beto@example.com", "corona2");
        assertEquals("Partidas encontradas: 0", awaitGamesFound());
        assertEquals("Buscar partidas;", buttons(rivales));
        ((LinearLayout) rivales.findViewById(R.id.oponentes)).getChildAt(0).performClick();
        assertTrue(rivales.isFinishing());
        assertEquals("1002", awaitStarted(Rivales.class).getStringExtra("user_id"));
    }

    @Test
    public void withoutNetworkToastsOffline() throws Exception {
        loginEmail("ana@example.com", "corona1");
        Intent intent = awaitStarted(Rivales.class);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is removed only after sign-in, so the Rivales built next sees no connection
        // while the server is still up.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Robolectric.buildActivity(Rivales.class, intent).setup();
        assertEquals("Offline", awaitToastAfter("Obteniendo partidas…"));
    }

    @Test
    public void claimingACrownEndsThatGame() throws Exception {
        Rivales rivales = signedIn("ana@example.com", "corona1");
        awaitGamesFound();
        ((LinearLayout) rivales.findViewById(R.id.oponentes)).getChildAt(0).performClick();
        // Read without waiting, so the claim's progress toast must be shown during the click
        // itself.
        assertEquals("Obteniendo corona…", ShadowToast.getTextOfLatestToast());
        assertEquals("Corona obtenida", awaitToastAfter("Obteniendo corona…"));
        assertTrue(rivales.isFinishing());
        // api.user returns the server's own live object, so it reflects the answer. The server
        // adds a crown only when chosen_answer equals correct_answer, and then clears my_turn.
        assertEquals(1, api.user("1001").getJSONArray("games").getJSONObject(0).getInt("crowns"));

        Rivales reloaded = Robolectric.buildActivity(Rivales.class, awaitStarted(Rivales.class)).setup().get();
        assertEquals("Partidas encontradas: 1", awaitGamesFound());
        // The claimed game now has my_turn false, which leaves only carla's game in the list.
        assertEquals("carla (502);", buttons(reloaded));
    }

    @Test
    public void failedClaimIsNotShownAsObtained() throws Exception {
        Rivales rivales = signedIn("ana@example.com", "corona1");
        awaitGamesFound();
        // Stopped after the list has loaded, so only the claim request fails.
        api.stop();
        ((LinearLayout) rivales.findViewById(R.id.oponentes)).getChildAt(0).performClick();
        assertEquals("Error desconocido", awaitToastAfter("Obteniendo corona…"));
        assertFalse(rivales.isFinishing());
    }

    @Test
    public void collectsCoinsAndLives() throws Exception {
        Rivales rivales = signedIn("ana@example.com", "corona1");
        awaitGamesFound();
        rivales.findViewById(R.id.coinslives).performClick();
        // A log entry under the tag Respondidos is taken as the end of the reward call.
        await(() -> !ShadowLog.getLogsForTag("Respondidos").isEmpty());
        // The server's reward adds one life and 10 coins per answer in the request, so these
        // totals follow from the seeded values and the number of answers sent.
        assertEquals(4, api.user("1001").optInt("lives"));
        assertEquals(200, api.user("1001").optInt("coins"));
        assertFalse(rivales.isFinishing());
        // the games listed stay claimable after the reward
        ((LinearLayout) rivales.findViewById(R.id.oponentes)).getChildAt(0).performClick();
        // The reward leaves each game's my_turn as it was, so the first game can still be claimed.
        assertEquals("Corona obtenida", awaitToastAfter("Obteniendo corona…"));
    }
}
