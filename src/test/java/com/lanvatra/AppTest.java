/*
 * Checks sign-in and navigation end to end against the server replacement through the helpers of
 * AppTestBase. Each test starts from the launcher activity, signs in when needed, and waits on the
 * main looper for the server's answers.
 */
package com.lanvatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AppTest extends AppTestBase {

    @Test
    public void theLauncherShowsTheSignInScreen() {
        Context context = RuntimeEnvironment.getApplication();
        // Confirms that the manifest's launcher entry is the sign-in screen, which the other tests
        // start from directly.
        assertEquals(LoginActivity.class.getName(),
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName());

        LoginActivity login = launch();
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginName).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginPassword).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnLogin).getVisibility());
    }

    @Test
    public void signingInOpensTheDashboardAndStoresTheUser() {
        MainActivity main = signInAsMaria();

        assertTrue(shown(main) instanceof DashboardFragment);
        assertEquals("1", prefs(main).getString("user_id", null));
        assertEquals("Maria Santos", prefs(main).getString("full_name", null));
        assertEquals("30000", prefs(main).getString("monthly_salary", null));
        assertEquals("Accountant", prefs(main).getString("position", null));
        assertEquals("uploads/maria.png", prefs(main).getString("profile_picture", null));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndStays() {
        LoginActivity login = launch();
        // The server refuses this password, so the refusal branch runs and its message is toasted.
        submit(login, "maria@lanvatra.test", "wrong");

        await(() -> "Invalid email or password".equals(ShadowToast.getTextOfLatestToast()));
        // No activity was started, so the sign-in screen stays.
        assertNull(shadowOf(login).getNextStartedActivity());
        // saveUser runs only on success, so no user id is stored.
        assertNull(prefs(login).getString("user_id", null));
    }

    @Test
    public void eachBottomItemShowsItsFragment() {
        MainActivity main = signInAsMaria();

        assertTrue(open(main, R.id.nav_attendance) instanceof AttendanceFragment);
        assertTrue(open(main, R.id.nav_payroll) instanceof PayrollFragment);
        assertTrue(open(main, R.id.nav_loans) instanceof LoanFragment);
        Fragment profile = open(main, R.id.nav_profile);
        assertTrue(profile instanceof ProfileFragment);
        // as a user who sees the profile, the test leaves it once its load has ended
        await(() -> !text(profile.requireView(), R.id.user_email).isEmpty());
        assertTrue(open(main, R.id.nav_dashboard) instanceof DashboardFragment);
    }

    @Test
    public void screensLeftBeforeTheirAnswersStopTheirRequests() {
        MainActivity main = signInAsUnknownUser();
        // The baseline is taken after sign-in, so it already counts the live queues of the sign-in
        // screen and the dashboard.
        long threads = networkThreads();

        int[] items = {R.id.nav_dashboard, R.id.nav_profile, R.id.nav_loans, R.id.nav_attendance, R.id.nav_payroll, R.id.nav_dashboard};
        for (int item : items) {
            // leaveFor executes each replacement at once, so every screen is destroyed before its
            // request can be answered.
            leaveFor(main, item);
        }
        // Only the last dashboard is left to hear its refusal; the other screens' queues end with them
        await(() -> "User not found".equals(ShadowToast.getTextOfLatestToast()));
        // The thread count can only fall back to the baseline if each left screen stopped its
        // queue.
        await(() -> networkThreads() <= threads);
    }
}
