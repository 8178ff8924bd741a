/*
 * Checks the attendance screen against March 2026. march() opens the tab, waits for the loading
 * dialog to close, and steps back month by month to March. The tests then read the fill colours of
 * calendar cells, the leave list and the detail dialogs. Other tests cover a refused load, a stale
 * answer that arrives after the month changed, and a default locale that formats digits
 * differently.
 */
package com.lanvatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.ShadowToast;

public class AttendanceTest extends AppTestBase {

    private static boolean loaded() {
        // The latest dialog is taken to be the loading dialog, so a load counts as done once that
        // dialog is no longer showing.
        return !ShadowDialog.getLatestDialog().isShowing();
    }

    /** Signs in and shows March 2026, the month of the test data. */
    private static View march() {
        // open() has already waited for the dashboard, so only the attendance load needs waiting
        // for here.
        View view = open(signInAsMaria(), R.id.nav_attendance).requireView();
        await(AttendanceTest::loaded);
        goBackTo(view, 2026, 3, AttendanceTest::loaded);
        assertEquals("March 2026", text(view, R.id.current_month_year));
        return view;
    }

    /**
     * Walks the weeks of the grid and returns the first cell whose text is exactly the day number;
     * cells that are not TextViews are skipped.
     */
    private static TextView day(View view, int day) {
        ViewGroup weeks = view.findViewById(R.id.calendar_grid_container);
        for (int w = 0; w < weeks.getChildCount(); w++) {
            ViewGroup week = (ViewGroup) weeks.getChildAt(w);
            for (int d = 0; d < week.getChildCount(); d++) {
                View cell = week.getChildAt(d);
                // String.valueOf writes ASCII digits in every locale, so a cell is found only if
                // it carries those digits.
                if (cell instanceof TextView && ((TextView) cell).getText().toString().equals(String.valueOf(day))) {
                    return (TextView) cell;
                }
            }
        }
        // Reached when no cell shows the day, so the test fails here rather than on a null cell.
        throw new AssertionError("no day " + day);
    }

    private static int fill(View view, int day) {
        // The cell's colour is the solid colour of its GradientDrawable background, read in its
        // default state; any other background type makes this cast fail.
        return ((GradientDrawable) day(view, day).getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void showsTheMonthColouredByStatusWithFiveLeaves() {
        View view = march();

        // Days 2 to 5 are the ones the next test opens: day 3 is the late day, day 4 has no
        // recorded time out and day 5 has no record at all.
        assertEquals(color(view, R.color.green), fill(view, 2));
        assertEquals(color(view, R.color.orange), fill(view, 3));
        assertEquals(color(view, R.color.blue), fill(view, 4));
        assertEquals(color(view, R.color.red), fill(view, 5));

        // Six leave applications touch March: the five most recent are shown
        LinearLayout leaves = view.findViewById(R.id.leave_records_content);
        assertEquals(5, leaves.getChildCount());
        View first = leaves.getChildAt(0);
        assertEquals("Vacation Leave", text(first, R.id.leave_type));
        assertEquals("Pending", text(first, R.id.leave_status));
        assertEquals(color(view, R.color.orange), textColor(first, R.id.leave_status));
        assertEquals("Mar 23, 2026", text(first, R.id.leave_dates));
        // A leave on a single date shows one date and "1 day", while a span shows both ends, as
        // the fourth entry below does.
        assertEquals("1 day", text(first, R.id.leave_duration));
        assertEquals("Mar 09, 2026 - Mar 10, 2026", text(leaves.getChildAt(3), R.id.leave_dates));

        // Clicking a leave row opens a dialog whose message includes the reason the server gave.
        first.performClick();
        assertTrue(dialogMessage().contains("Reason: Family event"));
    }

    @Test
    public void dayDetailsOfALateDayAndOfADayWithNoRecord() {
        View view = march();

        day(view, 3).performClick();
        String late = dialogMessage();
        // The message lines are checked in order, with their newline separators, so a change to
        // the dialog's layout of lines breaks this.
        assertTrue(late, late.contains("Status: LATE\nTime In: 9:15 AM\nTime Out: 5:00 PM\nHours: 6.75 hrs\n"));
        assertTrue(late, late.contains("LATE ARRIVAL\nSection: BSA-4A"));

        day(view, 4).performClick();
        assertTrue(dialogMessage().contains("Time In: 8:05 AM\nTime Out: Not recorded\n"));

        day(view, 5).performClick();
        // For a day with no record, the whole message is compared, not just a part of it.
        assertEquals("No attendance record for 2026-03-05\nStatus: ABSENT", dialogMessage());
    }

    @Test
    public void aRefusalShowsItsMessageAndTheEmptyCalendar() {
        MainActivity main = signInAsUnknownUser();
        View view = open(main, R.id.nav_attendance).requireView();

        await(() -> "User not found".equals(ShadowToast.getTextOfLatestToast()));
        // With no records at all, day 1 gets the same red fill as the absent day 5.
        assertEquals(color(view, R.color.red), fill(view, 1));
        LinearLayout leaves = view.findViewById(R.id.leave_records_content);
        // A refusal leaves the leave list with a single placeholder row.
        assertEquals(1, leaves.getChildCount());
        assertEquals("No recent leave applications", ((TextView) leaves.getChildAt(0)).getText().toString());
    }

    @Test
    public void onlyTheShownMonthsAnswerIsDrawn() throws InterruptedException {
        View view = march();
        long threads = networkThreads();
        // The paused main looper's queue is read directly so the test can see when an answer has
        // been posted but not yet handled.
        ShadowPausedMessageQueue mainQueue = Shadow.extract(Looper.getMainLooper().getQueue());

        view.findViewById(R.id.btn_prev_month).performClick();
        // February's answer waits unread on the main looper while the user goes on to March
        int queued = mainQueue.internalGetSize();
        long end = System.currentTimeMillis() + 5_000;
        // Busy-waits, without idling, until the queue grows, which means February's answer is
        // waiting; it gives up after 5 s.
        while (mainQueue.internalGetSize() == queued && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        // March is requested while February's answer is still queued, so idling will handle
        // February's answer after March is already on screen.
        view.findViewById(R.id.btn_next_month).performClick();
        await(AttendanceTest::loaded);

        assertEquals("March 2026", text(view, R.id.current_month_year));
        // Day 2 still has March's green fill, so the late February answer did not repaint the
        // grid.
        assertEquals(color(view, R.color.green), fill(view, 2));
        // One request queue serves every month that the screen shows
        await(() -> networkThreads() <= threads);
    }

    @Test
    public void daysFindTheirRecordsWhereTheLocaleWritesOtherDigits() {
        // The default locale is saved and restored in finally so that later tests in the same JVM
        // run in the original locale.
        Locale locale = Locale.getDefault();
        // A locale whose number formatting uses digits other than ASCII, so that records must
        // still match days written with ASCII digits.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            View view = open(signInAsMaria(), R.id.nav_attendance).requireView();
            await(AttendanceTest::loaded);
            goBackTo(view, 2026, 3, AttendanceTest::loaded);

            assertEquals(color(view, R.color.green), fill(view, 2));
            assertEquals(color(view, R.color.orange), fill(view, 3));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
