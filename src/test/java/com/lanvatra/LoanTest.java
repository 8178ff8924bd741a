/*
 * Checks the loans screen. loans() opens the tab and waits until the screen's progress bar is
 * gone. The tests then read the list of loans, the empty state for a user without loans, the
 * payment history dialog and a refused load. List rows alternate with dividers, so the loans sit
 * at even indices.
 */
package com.lanvatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoanTest extends AppTestBase {

    private static View loans(MainActivity main) {
        View view = open(main, R.id.nav_loans).requireView();
        // This is the screen's own progress bar; the loan rows have their own progress bars under
        // the same id, which are found only when searching inside a row.
        await(() -> view.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        return view;
    }

    @Test
    public void listsTheUsersLoansWithTheirStatus() {
        View view = loans(signInAsMaria());

        LinearLayout items = view.findViewById(R.id.loan_items_container);
        assertEquals(View.GONE, view.findViewById(R.id.loan_empty_state).getVisibility());
        assertEquals(7, items.getChildCount()); // four loans and the dividers between them
        View first = items.getChildAt(0);
        assertEquals("Emergency Loan", text(first, R.id.tv_loan_purpose));
        assertEquals("₱10,000.00", text(first, R.id.tv_loan_amount));
        assertEquals("Remaining: ₱7,000.00", text(first, R.id.tv_remaining_balance));
        assertEquals("Monthly: ₱1,000.00", text(first, R.id.tv_monthly_payment));
        assertEquals("Due: May 31, 2026", text(first, R.id.tv_due_date));
        // The loan is ₱10,000.00 with ₱7,000.00 remaining, so ₱3,000.00 is paid: 3000 / 10000
        // gives 30 %, which is both the text and the progress value.
        assertEquals("30% Paid", text(first, R.id.tv_progress_text));
        assertEquals(30, ((ProgressBar) first.findViewById(R.id.progress_bar)).getProgress());

        String[] statuses = {"Active", "Paid", "Overdue", "Pending"};
        int[] colors = {R.color.blue, R.color.green, R.color.red, R.color.orange};
        for (int i = 0; i < statuses.length; i++) {
            // Loan i sits at index 2 * i: indices 0, 2, 4 and 6 hold the four loans, and the odd
            // indices hold the dividers.
            View item = items.getChildAt(2 * i);
            assertEquals(statuses[i], text(item, R.id.tv_loan_status));
            assertEquals(color(view, colors[i]), textColor(item, R.id.tv_loan_status));
        }
        // Index 6 is the fourth loan, which has no due date.
        assertEquals("Due: Not set", text(items.getChildAt(6), R.id.tv_due_date));

        view.findViewById(R.id.btn_loan_info).performClick();
        assertTrue(dialogMessage().startsWith("Here you can view your active loans"));
    }

    @Test
    public void aUserWithNoLoansSeesTheEmptyState() {
        View view = loans(signIn("jose@lanvatra.test", "secret2"));

        assertEquals(View.VISIBLE, view.findViewById(R.id.loan_empty_state).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.loan_items_container).getVisibility());
    }

    @Test
    public void viewDetailsShowsTheLoansPaymentHistory() {
        View view = loans(signInAsMaria());

        LinearLayout items = view.findViewById(R.id.loan_items_container);
        // Index 4 is the third loan.
        items.getChildAt(4).findViewById(R.id.btn_view_details).performClick(); // Housing Loan
        // The toast appears on the click, and the history comes later by its own answer, so the
        // wait is for both: the toast text and a latest dialog that starts with a bullet.
        await(() -> ShadowToast.getTextOfLatestToast().equals("Viewing details for loan ID: 3") && dialogMessage().startsWith("•"));
        // Each payment is written as one bullet line, with date, amount and status, and ends with
        // a newline, the last line included.
        assertEquals("• Jan 31, 2026 - ₱2,000.00 - PAID\n• Feb 28, 2026 - ₱2,000.00 - OVERDUE\n", dialogMessage());
    }

    @Test
    public void aRefusalShowsItsError() {
        MainActivity main = signInAsUnknownUser();
        // The loader's end is awaited first, so the refusal's toast is the latest one when it is
        // read.
        loans(main);

        assertEquals("User not found", ShadowToast.getTextOfLatestToast());
    }
}
