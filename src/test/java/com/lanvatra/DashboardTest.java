/*
 * Checks the dashboard shown after sign-in: the user's name and salary lines, the default lines
 * after a refused load, and the cards that open other screens. Each test reads the views of the
 * fragment that is currently in the container.
 */
package com.lanvatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DashboardTest extends AppTestBase {

    @Test
    public void showsTheUserAndTheSalaryOverviewAfterSignIn() {
        View view = shown(signInAsMaria()).requireView();

        assertEquals("Maria Santos", text(view, R.id.user_name));
        assertEquals("Current Monthly Salary: ₱30,000.00", text(view, R.id.current_monthly_slr));
        // The newest payroll that is paid or released
        assertEquals("Last Payroll: 2026-04-05 - ₱14,500.50", text(view, R.id.last_payroll));
        // The cutoff depends on today's date, so only its format is checked, with a day that is
        // the 15th or a possible month end.
        assertTrue(text(view, R.id.next_cutoff).matches("Next Cutoff: \\d{4}-\\d\\d-(15|28|29|30|31)"));
    }

    @Test
    public void aRefusalShowsItsMessageAndTheDefaultLines() {
        MainActivity main = signInAsUnknownUser();
        View view = open(main, R.id.nav_dashboard).requireView();

        // The refusal arrives as a toast, after which the lines fall back to their defaults.
        await(() -> "User not found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Last Payroll: No data available", text(view, R.id.last_payroll));
        assertEquals("Next Cutoff: Not scheduled", text(view, R.id.next_cutoff));
    }

    @Test
    public void theCardsOpenPayrollAndAttendance() {
        MainActivity main = signInAsMaria();

        // Parallel arrays: both salary cards lead to the payroll screen, and the third card leads
        // to attendance.
        int[] cards = {R.id.payroll_cardview, R.id.prorated_cardview, R.id.attendance_cardview};
        Class<?>[] screens = {PayrollFragment.class, PayrollFragment.class, AttendanceFragment.class};
        for (int i = 0; i < cards.length; i++) {
            shown(main).requireView().findViewById(cards[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screens[i], shown(main).getClass());
            // Unlike the bottom navigation, a card adds one back-stack entry.
            assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());

            // Popping and idling brings the dashboard back, so every pass of the loop starts from
            // it.
            main.getSupportFragmentManager().popBackStack();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shown(main) instanceof DashboardFragment);
        }
    }
}
