package com.lanvatra;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.NetworkDispatcher;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.nio.file.Paths;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.ApiServer;

/** Runs the app from its launcher against the server replacement, serving src/test/data/data.json. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    private static ApiServer server;

    @Before
    public void startServer() throws Exception {
        // Started once the sandbox is up: Robolectric installs its own security provider first
        if (server == null) server = ApiServer.start(Paths.get("src/test/data/data.json"));
    }

    /** Idles the main looper, where the app's answers arrive, until the condition holds. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Live Volley network threads: four for each request queue that hasn't been stopped. */
    static long networkThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    static LoginActivity launch() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Signs in through the sign-in screen and opens the main activity that it starts, once its
     * dashboard has loaded.
     */
    static MainActivity signIn(String email, String password) {
        LoginActivity login = launch();
        Intent[] next = new Intent[1];
        submit(login, email, password);
        await(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        View dashboard = shown(main).requireView();
        await(() -> !text(dashboard, R.id.last_payroll).isEmpty());
        return main;
    }

    static void submit(LoginActivity login, String email, String password) {
        ((TextView) login.findViewById(R.id.loginName)).setText(email);
        ((TextView) login.findViewById(R.id.loginPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    static MainActivity signInAsMaria() {
        return signIn("maria@lanvatra.test", "secret1");
    }

    /** Signs in, then stores a user id that the server doesn't know, so that its screens are refused. */
    static MainActivity signInAsUnknownUser() {
        MainActivity main = signInAsMaria();
        prefs(main).edit().putString("user_id", "999").commit();
        return main;
    }

    /** Picks a bottom navigation item and returns the fragment that it shows. */
    static Fragment open(MainActivity main, int itemId) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(itemId);
        shadowOf(Looper.getMainLooper()).idle();
        return shown(main);
    }

    /** Picks a bottom navigation item and shows its fragment at once, before any answer can arrive. */
    static void leaveFor(MainActivity main, int itemId) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(itemId);
        main.getSupportFragmentManager().executePendingTransactions();
    }

    /** Steps back month by month to the given one, each load finished before the next step. */
    static void goBackTo(View root, int year, int month, BooleanSupplier loaded) {
        Calendar now = Calendar.getInstance();
        int steps = (now.get(Calendar.YEAR) - year) * 12 + now.get(Calendar.MONTH) + 1 - month;
        for (int i = 0; i < steps; i++) {
            root.findViewById(R.id.btn_prev_month).performClick();
            await(loaded);
        }
    }

    static Fragment shown(MainActivity main) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertNotNull(fragment);
        return fragment;
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static int color(View view, int id) {
        return ContextCompat.getColor(view.getContext(), id);
    }

    static int textColor(View root, int id) {
        return ((TextView) root.findViewById(id)).getCurrentTextColor();
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
