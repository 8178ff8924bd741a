/*
 * Checks the payroll screen. march() signs in, opens the tab and steps back to March 2026, waiting
 * for the progress bar to go after each load. The tests read the period, the totals and the two
 * cutoffs, and they cover the status filter, a refused load, the state of the next-month button
 * and the payslip download. main is kept in a field so that a test can change the stored user id
 * and act again on the same screen.
 */
package com.lanvatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.appcompat.app.AlertDialog;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PayrollTest extends AppTestBase {

    /**
     * Set by march() or by the test itself; the download test rewrites this activity's stored user
     * id.
     */
    private MainActivity main;

    private static BooleanSupplier loadedIn(View view) {
        // A load counts as finished once the screen's progress bar is gone.
        return () -> view.findViewById(R.id.progress_bar).getVisibility() == View.GONE;
    }

    /** Signs in, opens the payroll and shows March 2026, the month of the test data. */
    private View march() {
        main = signInAsMaria();
        View view = open(main, R.id.nav_payroll).requireView();
        await(loadedIn(view));
        goBackTo(view, 2026, 3, loadedIn(view));
        return view;
    }

    @Test
    public void showsTheMonthsPayrollAndCutoffs() {
        View view = march();

        assertEquals("March 2026", text(view, R.id.current_month_year));
        // The period shown is March's second cutoff, the same as the second cutoff card below.
        assertEquals("Mar 16 - 31, 2026", text(view, R.id.tv_current_period));
        assertEquals("₱14,500.50", text(view, R.id.tv_expected_salary));
        assertEquals("2026-04-05", text(view, R.id.tv_release_date));
        // The monthly total is the sum of both cutoffs: ₱15,000.00 + ₱14,500.50 = ₱29,500.50.
        assertEquals("₱29,500.50", text(view, R.id.tv_monthly_total));
        assertEquals("₱15,000.00", text(view, R.id.tv_cutoff1_amount));
        assertEquals("Paid", text(view, R.id.first_cutoff_status));
        assertEquals(color(view, R.color.green), textColor(view, R.id.first_cutoff_status));
        assertEquals("Released: 2026-03-20", text(view, R.id.first_cutoff_release));
        assertEquals("Released", text(view, R.id.second_cutoff_status));
        assertEquals(color(view, R.color.blue), textColor(view, R.id.second_cutoff_status));
        assertEquals("Mar 16 - 31, 2026", text(view, R.id.second_cutoff_period));
    }

    @Test
    public void theFilterReloadsWithTheChosenStatus() {
        View view = march();

        view.findViewById(R.id.btn_filter).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 of the filter list is the second choice, "Paid Only".
        dialog.getListView().performItemClick(null, 1, 1); // Paid Only
        await(loadedIn(view));

        assertEquals("Filter applied: Paid Only", ShadowToast.getTextOfLatestToast());
        // Only the paid first cutoff is left, so the total becomes ₱15,000.00 and the second
        // cutoff reads "Not calculated".
        assertEquals("₱15,000.00", text(view, R.id.tv_monthly_total));
        assertEquals("Paid", text(view, R.id.first_cutoff_status));
        assertEquals("Not calculated", text(view, R.id.second_cutoff_status));
    }

    @Test
    public void aRefusalShowsItsError() {
        main = signInAsUnknownUser();
        View view = open(main, R.id.nav_payroll).requireView();

        await(loadedIn(view));
        // A refusal is shown in the screen's error view, not only as a toast.
        assertEquals(View.VISIBLE, view.findViewById(R.id.error_message).getVisibility());
        assertEquals("User not found", text(view, R.id.error_message));
    }

    @Test
    public void nextIsOffPastTheCurrentMonth() {
        View view = open(signInAsMaria(), R.id.nav_payroll).requireView();
        await(loadedIn(view));
        // The screen opens on the current month, so next is disabled there, and one step back
        // enables it.
        assertFalse(view.findViewById(R.id.btn_next_month).isEnabled());

        view.findViewById(R.id.btn_prev_month).performClick();
        await(loadedIn(view));
        assertTrue(view.findViewById(R.id.btn_next_month).isEnabled());
    }

    @Test
    public void downloadsThePayslipShownAndOnlyTheUsersOwn() {
        View view = march();

        view.findViewById(R.id.btn_download).performClick();
        await(() -> "Payslip download started".equals(ShadowToast.getTextOfLatestToast()));

        // The payroll shown is Maria's: another user may not have it
        prefs(main).edit().putString("user_id", "2").commit();
        // The same payroll is requested again, now under user id 2, and the server answers that
        // the payslip is not found.
        view.findViewById(R.id.btn_download).performClick();
        await(() -> "Download failed: Payslip not found".equals(ShadowToast.getTextOfLatestToast()));
    }
}
