/*
 * Shows the signed-in user's attendance for one month as a grid of coloured day cells, with up to
 * five leave applications listed below it. onViewCreated runs the setup in order: views, the
 * stored user id from preferences, month-navigation and filter handlers, and the displayed month.
 * It then makes the first load. Each load posts the user id, month and year through a Volley
 * queue. The reply fills a date-keyed map of attendance records and redraws the leave list, and
 * then the grid is rebuilt so that each day cell can look up its record to choose a colour and a
 * detail dialog. currentCalendar is the shared month state that navigation, request parameters,
 * grid layout and date keys all read. Request, network and parsing failures fall back to
 * showDefaultCalendar, so a grid is still drawn.
 */
package com.lanvatra;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nearly every method wraps its body in a try/catch that logs and swallows the exception, so one
 * failing step leaves the rest of the fragment usable instead of crashing it.
 */
public class AttendanceFragment extends Fragment {

    private static final String TAG = "AttendanceFragment";
    /**
     * Receives a form-encoded POST with user_id, month (1 to 12) and year, and answers with JSON
     * that has a success flag and a data object.
     */
    private static final String ATTENDANCE_URL = "https://attendance-api.example/api/attendance.php";

    private TextView currentMonthYear;
    private LinearLayout calendarGridContainer;
    private LinearLayout leaveRecordsContent;
    /**
     * The same non-cancelable dialog is shown for every load and is dismissed by the response
     * handler, the error handler, the early returns or onDestroyView.
     */
    private ProgressDialog progressDialog;
    private RequestQueue requestQueue;

    private SharedPreferences prefs;

    /**
     * Only YEAR and MONTH of this calendar matter for requests, labels and date keys; its
     * day-of-month is left as Calendar.getInstance set it.
     */
    private Calendar currentCalendar;
    private SimpleDateFormat monthYearFormat;

    // Store attendance records for quick lookup
    private Map<String, JSONObject> attendanceRecordsMap = new HashMap<>();
    /**
     * Holds the leave records drawn in the current list (at most five) and is cleared on each
     * update.
     */
    private List<JSONObject> leaveRecords = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_attendance, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The order matters: loadAttendanceData reads prefs and currentCalendar, so both setups
        // must run first. If a helper swallowed its own failure, the load later throws inside its
        // own catch and falls back to showDefaultCalendar.
        try {
            // Initialize views
            initializeViews(view);

            // Setup SharedPreferences
            setupSharedPreferences();

            // Setup click listeners
            setupClickListeners();

            // Initialize calendar
            initializeCalendar();

            // Load attendance data
            loadAttendanceData();

        } catch (Exception e) {
            // Only exceptions that escape the helpers reach this point, because each helper
            // catches its own.
            Log.e(TAG, "Error in onViewCreated: " + e.getMessage());
            Toast.makeText(requireContext(), "Error initializing attendance", Toast.LENGTH_SHORT).show();
        }
    }

    private void initializeViews(View view) {
        try {
            currentMonthYear = view.findViewById(R.id.current_month_year);
            calendarGridContainer = view.findViewById(R.id.calendar_grid_container);
            leaveRecordsContent = view.findViewById(R.id.leave_records_content);

            // Initialize Progress Dialog
            progressDialog = new ProgressDialog(requireContext());
            progressDialog.setMessage("Loading attendance data...");
            progressDialog.setCancelable(false);

            // One queue for every load of this view, stopped in onDestroyView
            requestQueue = Volley.newRequestQueue(requireContext());
        } catch (Exception e) {
            Log.e(TAG, "Error initializing views: " + e.getMessage());
        }
    }

    private void setupSharedPreferences() {
        try {
            // The "user_id" string read by loadAttendanceData is stored in this private file; a
            // missing key means the user is treated as not logged in.
            prefs = requireActivity().getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
        } catch (Exception e) {
            Log.e(TAG, "Error setting up shared preferences: " + e.getMessage());
        }
    }

    private void initializeCalendar() {
        try {
            // Starts on the current month; the filter dialog's first option resets to it the same
            // way.
            currentCalendar = Calendar.getInstance();
            monthYearFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
            // Needs both currentCalendar and monthYearFormat, so it must come after they are set.
            updateMonthYearDisplay();
        } catch (Exception e) {
            Log.e(TAG, "Error initializing calendar: " + e.getMessage());
        }
    }

    private void setupClickListeners() {
        try {
            // getView() is non-null here because onViewCreated runs after onCreateView has
            // returned the inflated view. Buttons that are missing from the layout are simply
            // skipped.
            View view = getView();
            if (view != null) {
                ImageButton btnPrevMonth = view.findViewById(R.id.btn_prev_month);
                ImageButton btnNextMonth = view.findViewById(R.id.btn_next_month);
                ImageButton btnFilter = view.findViewById(R.id.btn_filter);

                if (btnPrevMonth != null) {
                    // Steps one month back or forward; Calendar.add rolls the year over, so
                    // stepping back from month index 0 gives index 11 of the year before.
                    btnPrevMonth.setOnClickListener(v -> navigateMonth(-1));
                }

                if (btnNextMonth != null) {
                    btnNextMonth.setOnClickListener(v -> navigateMonth(1));
                }

                if (btnFilter != null) {
                    btnFilter.setOnClickListener(v -> showFilterDialog());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error setting up click listeners: " + e.getMessage());
        }
    }

    private void showFilterDialog() {
        try {
            String[] filters = {"This Month", "Last Month", "Last 3 Months"};

            new AlertDialog.Builder(requireContext())
                    .setTitle("Filter Attendance")
                    .setItems(filters, (dialog, which) -> {
                        switch (which) {
                            case 0: // This Month
                                // Replaces the calendar with a fresh one, which jumps back to the
                                // current month from wherever the user had navigated.
                                currentCalendar = Calendar.getInstance();
                                break;
                            case 1: // Last Month
                                // Steps back from the month currently shown, not from today, so
                                // choosing it twice moves two months back.
                                currentCalendar.add(Calendar.MONTH, -1);
                                break;
                            case 2: // Last 3 Months
                                Toast.makeText(requireContext(), "Showing current month data", Toast.LENGTH_SHORT).show();
                                break;
                        }
                        // Runs for every option, so each choice refreshes the label and issues a
                        // new load.
                        updateMonthYearDisplay();
                        loadAttendanceData();
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        } catch (Exception e) {
            Log.e(TAG, "Error showing filter dialog: " + e.getMessage());
            Toast.makeText(requireContext(), "Error showing filter options", Toast.LENGTH_SHORT).show();
        }
    }

    private void navigateMonth(int direction) {
        try {
            currentCalendar.add(Calendar.MONTH, direction);
            updateMonthYearDisplay();
            // Every click sends a request; a request still pending for the month just left is
            // cancelled inside loadAttendanceData.
            loadAttendanceData();
        } catch (Exception e) {
            Log.e(TAG, "Error navigating month: " + e.getMessage());
        }
    }

    private void updateMonthYearDisplay() {
        try {
            if (currentMonthYear != null) {
                currentMonthYear.setText(monthYearFormat.format(currentCalendar.getTime()));
            }
        } catch (Exception e) {
            Log.e(TAG, "Error updating month year display: " + e.getMessage());
        }
    }

    private void loadAttendanceData() {
        try {
            // Skips show() when the dialog is already up, for example when the user navigates
            // again before the previous reply has arrived.
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }

            String userId = prefs.getString("user_id", "");

            // Dismisses the dialog that was just shown; without this the non-cancelable dialog
            // would stay on screen with no request to close it.
            if (userId.isEmpty()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(requireContext(), "User not found. Please login again.", Toast.LENGTH_SHORT).show();
                return;
            }

            // For example, a Calendar.MONTH of 0 is sent to the server as "1".
            int month = currentCalendar.get(Calendar.MONTH) + 1; // Calendar months are 0-indexed
            int year = currentCalendar.get(Calendar.YEAR);

            Log.d(TAG, "=== LOADING ATTENDANCE DATA ===");
            Log.d(TAG, "User ID: " + userId);
            Log.d(TAG, "Month: " + month);
            Log.d(TAG, "Year: " + year);

            // userId, month and year are captured by getParams as they are at this call, so later
            // navigation does not change what this request sends.
            StringRequest stringRequest = new StringRequest(
                    Request.Method.POST,
                    ATTENDANCE_URL,
                    response -> {
                        try {
                            // Dismissed before parsing, so a parse failure can't leave the dialog
                            // on screen.
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            Log.d(TAG, "=== API RESPONSE RECEIVED ===");
                            Log.d(TAG, "Full Response: " + response);

                            // Parse response
                            processApiResponse(response);

                        } catch (Exception e) {
                            Log.e(TAG, "Error in response handler: " + e.getMessage());
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            // Reached only for exceptions that escape processApiResponse, which
                            // handles its own parse errors.
                            showDefaultCalendar();
                        }
                    },
                    error -> {
                        Log.e(TAG, "=== VOLLEY ERROR ===");
                        Log.e(TAG, "Error: " + error.getMessage());
                        // networkResponse is null when no HTTP reply arrived, such as on a timeout
                        // or with no connection; only a real reply has a status code and body to
                        // log.
                        if (error.networkResponse != null) {
                            Log.e(TAG, "Status Code: " + error.networkResponse.statusCode);
                            Log.e(TAG, "Response Data: " + new String(error.networkResponse.data));
                        }

                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        Toast.makeText(requireContext(), "Network error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                        showDefaultCalendar();
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    // Volley form-encodes this map into the POST body.
                    Map<String, String> params = new HashMap<>();
                    params.put("user_id", userId);
                    params.put("month", String.valueOf(month));
                    params.put("year", String.valueOf(year));

                    Log.d(TAG, "=== REQUEST PARAMS ===");
                    Log.d(TAG, "Params: " + params.toString());

                    return params;
                }

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    return headers;
                }
            };

            // Add the request to the RequestQueue, dropping the load of a month no longer shown
            requestQueue.cancelAll(this);
            // The tag has to be set before add so that both the cancelAll call above and the one
            // in onDestroyView find this request; the fragment instance itself serves as the tag.
            stringRequest.setTag(this);
            requestQueue.add(stringRequest);

        } catch (Exception e) {
            Log.e(TAG, "Error loading attendance data: " + e.getMessage());
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Also reached when prefs or currentCalendar were never set because an earlier setup
            // step failed, since the resulting NullPointerException lands here.
            showDefaultCalendar();
        }
    }

    private void processApiResponse(String response) {
        try {
            // Expects an object with a boolean "success", a "data" object and an optional
            // "message"; a missing "success" or "data" throws JSONException, which the first catch
            // handles.
            JSONObject jsonResponse = new JSONObject(response);

            if (jsonResponse.getBoolean("success")) {
                JSONObject data = jsonResponse.getJSONObject("data");

                // Process attendance records
                if (data.has("attendance_records")) {
                    JSONArray attendanceRecords = data.getJSONArray("attendance_records");
                    Log.d(TAG, "Processing " + attendanceRecords.length() + " attendance records");
                    processAttendanceRecords(attendanceRecords);
                } else {
                    Log.e(TAG, "No attendance_records found in response");
                }

                // Process leave records
                if (data.has("leave_records")) {
                    JSONArray leaveRecordsArray = data.getJSONArray("leave_records");
                    Log.d(TAG, "Processing " + leaveRecordsArray.length() + " leave records");
                    updateLeaveRecords(leaveRecordsArray);
                }

                // Update calendar
                updateCalendar();

            } else {
                // optString falls back to the default text when the server sends no message.
                String message = jsonResponse.optString("message", "Unknown error");
                Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
                showDefaultCalendar();
            }

        } catch (JSONException e) {
            Log.e(TAG, "JSON parsing error: " + e.getMessage());
            Toast.makeText(requireContext(), "Error processing data", Toast.LENGTH_SHORT).show();
            showDefaultCalendar();
        } catch (Exception e) {
            Log.e(TAG, "Error processing API response: " + e.getMessage());
            showDefaultCalendar();
        }
    }

    private void processAttendanceRecords(JSONArray attendanceRecords) throws JSONException {
        // Cleared first so that each successful load replaces the records rather than merging into
        // them.
        attendanceRecordsMap.clear();

        for (int i = 0; i < attendanceRecords.length(); i++) {
            JSONObject record = attendanceRecords.getJSONObject(i);

            // Records without a date are dropped; when two records share a date, the later one in
            // the array replaces the earlier one.
            if (record.has("date")) {
                String date = record.getString("date"); // Format: YYYY-MM-DD
                attendanceRecordsMap.put(date, record);

                // DEBUG: Log ALL records including October 24
                Log.d(TAG, "Added record for date: " + date +
                        " - time_in: " + record.optString("time_in") +
                        " - time_out: " + record.optString("time_out") +
                        " - is_late: " + record.optInt("is_late") +
                        " - rendered_hours: " + record.optDouble("rendered_hours"));
            }
        }

        Log.d(TAG, "Total records processed: " + attendanceRecordsMap.size());

        // Special check for October 24
        String testDate = "2025-10-24";
        // Checks one fixed date key only to log whether it arrived; the map is not changed.
        if (attendanceRecordsMap.containsKey(testDate)) {
            Log.d(TAG, "✅ FOUND October 24, 2025 in records!");
            JSONObject record = attendanceRecordsMap.get(testDate);
            Log.d(TAG, "October 24 record: " + record.toString());
        } else {
            Log.d(TAG, "❌ October 24, 2025 NOT FOUND in records");
            Log.d(TAG, "Available dates: " + attendanceRecordsMap.keySet());
        }
    }

    private void updateLeaveRecords(JSONArray leaveRecordsArray) {
        try {
            if (leaveRecordsContent != null) {
                // Old item views and the backing list are both cleared, so repeated loads don't
                // stack up entries.
                leaveRecordsContent.removeAllViews();
            }
            leaveRecords.clear();

            // An empty array shows the placeholder text instead of an empty area.
            if (leaveRecordsArray.length() == 0) {
                addNoLeaveRecordsMessage();
                return;
            }

            Log.d(TAG, "Displaying " + leaveRecordsArray.length() + " leave records");

            // At most the first five records are shown, in the order the server sent them.
            for (int i = 0; i < leaveRecordsArray.length() && i < 5; i++) { // Show only the first 5
                JSONObject record = leaveRecordsArray.getJSONObject(i);
                leaveRecords.add(record);
                addLeaveRecordItem(record);
            }

        } catch (Exception e) {
            Log.e(TAG, "Error updating leave records: " + e.getMessage());
            // If an item throws partway through, the items already added stay and the placeholder
            // is appended after them.
            addNoLeaveRecordsMessage();
        }
    }

    private void addLeaveRecordItem(JSONObject record) {
        try {
            // Inflated with no parent, so the root's XML layout attributes are not applied;
            // addView later gives the item the container's default params.
            View leaveItemView = LayoutInflater.from(requireContext())
                    .inflate(R.layout.leave_item_layout, null);

            TextView leaveType = leaveItemView.findViewById(R.id.leave_type);
            TextView leaveStatus = leaveItemView.findViewById(R.id.leave_status);
            TextView leaveDates = leaveItemView.findViewById(R.id.leave_dates);
            TextView leaveDuration = leaveItemView.findViewById(R.id.leave_duration);

            // Set data with fallbacks
            String type = record.optString("leave_type", "Unknown");
            // optString returns the text "null" when the JSON value is null, so that case is
            // checked alongside an empty string.
            if (type.equals("null") || type.isEmpty()) {
                type = "General Leave";
            }
            leaveType.setText(type);

            String status = record.optString("status", "pending");
            // Capitalize first letter
            String formattedStatus = status.isEmpty() ? status : status.substring(0, 1).toUpperCase() + status.substring(1);
            leaveStatus.setText(formattedStatus);

            // Format dates
            String startDate = record.optString("start_date", "");
            String endDate = record.optString("end_date", "");
            // One date is shown when start and end match, which includes the case where both are
            // missing and therefore both empty.
            if (startDate.equals(endDate)) {
                leaveDates.setText(formatLeaveDate(startDate));
            } else {
                leaveDates.setText(formatLeaveDate(startDate) + " - " + formatLeaveDate(endDate));
            }

            double duration = record.optDouble("duration_days", 1.0);
            // %.0f rounds half up, so 1.5 shows as "2 days"; the plural test uses the raw value,
            // so 1.0 gives "1 day" and 0.5 gives "1 day".
            leaveDuration.setText(String.format(Locale.getDefault(), "%.0f day%s", duration, duration > 1 ? "s" : ""));

            // Set status color
            int statusColor;
            // Lower-cased only for the colour choice, so "Approved" and "approved" both turn
            // green; any other value gets gray.
            switch (status.toLowerCase()) {
                case "approved":
                    statusColor = ContextCompat.getColor(requireContext(), R.color.green);
                    break;
                case "pending":
                    statusColor = ContextCompat.getColor(requireContext(), R.color.orange);
                    break;
                case "rejected":
                    statusColor = ContextCompat.getColor(requireContext(), R.color.red);
                    break;
                default:
                    statusColor = ContextCompat.getColor(requireContext(), R.color.gray);
                    break;
            }
            leaveStatus.setTextColor(statusColor);

            // Add click listener for details
            leaveItemView.setOnClickListener(v -> showLeaveDetails(record));

            // Add the view to container
            if (leaveRecordsContent != null) {
                leaveRecordsContent.addView(leaveItemView);
            }

        } catch (Exception e) {
            Log.e(TAG, "Error adding leave record item: " + e.getMessage());
        }
    }

    /**
     * Turns yyyy-MM-dd into an abbreviated month, two-digit day and year. Any input that fails to
     * parse, including an empty string, is returned unchanged.
     */
    private String formatLeaveDate(String dateString) {
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
            return outputFormat.format(inputFormat.parse(dateString));
        } catch (Exception e) {
            return dateString;
        }
    }

    private void showLeaveDetails(JSONObject record) {
        try {
            StringBuilder details = new StringBuilder();
            details.append("Type: ").append(record.optString("leave_type", "Unknown")).append("\n");
            details.append("Period: ").append(record.optString("start_date", ""))
                    .append(" to ").append(record.optString("end_date", "")).append("\n");
            // The raw double is appended, so a duration of 1 shows as "1.0 days".
            details.append("Duration: ").append(record.optDouble("duration_days", 1.0)).append(" days\n");
            details.append("Status: ").append(record.optString("status", "Unknown")).append("\n");

            String reason = record.optString("reason", "");
            // The reason line is left out when the value is missing or is a JSON null (read as
            // "null").
            if (!reason.isEmpty() && !reason.equals("null")) {
                details.append("Reason: ").append(reason).append("\n");
            }

            String remarks = record.optString("remarks", "");
            if (!remarks.isEmpty() && !remarks.equals("null")) {
                details.append("Remarks: ").append(remarks);
            }

            // Uses the platform AlertDialog builder, whereas the filter dialog uses the AppCompat
            // one.
            new android.app.AlertDialog.Builder(requireContext())
                    .setTitle("Leave Details")
                    .setMessage(details.toString())
                    .setPositiveButton("OK", null)
                    .show();

        } catch (Exception e) {
            Log.e(TAG, "Error showing leave details: " + e.getMessage());
        }
    }

    private void addNoLeaveRecordsMessage() {
        try {
            TextView noRecordsText = new TextView(requireContext());
            noRecordsText.setText("No recent leave applications");
            noRecordsText.setTextColor(ContextCompat.getColor(requireContext(), R.color.gray));
            noRecordsText.setTextSize(14);
            noRecordsText.setGravity(Gravity.CENTER);
            // Only the vertical padding is converted from dp, giving 32dp above and 16dp below the
            // centred text.
            noRecordsText.setPadding(0, dpToPx(32), 0, dpToPx(16));

            if (leaveRecordsContent != null) {
                leaveRecordsContent.addView(noRecordsText);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error adding no records message: " + e.getMessage());
        }
    }

    private void updateCalendar() {
        try {
            // Without a grid container there is nothing to draw, so the records stay in the map
            // unused.
            if (calendarGridContainer == null) return;

            calendarGridContainer.removeAllViews();

            // Works on a clone, so setting day 1 for the layout leaves currentCalendar's own day
            // unchanged.
            Calendar calendar = (Calendar) currentCalendar.clone();
            calendar.set(Calendar.DAY_OF_MONTH, 1);

            // For a month that starts on a Wednesday (value 4), week 0 gets three empty cells for
            // Sunday to Tuesday before day 1.
            int firstDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK); // 1=Sunday, 7=Saturday
            int daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

            int day = 1;
            // Six rows cover the worst case: a 31-day month that starts on a Saturday needs 6
            // leading blanks plus 31 days, which is 37 cells.
            for (int week = 0; week < 6; week++) { // Maximum 6 weeks in a month view
                LinearLayout weekRow = createWeekRow();
                // A row that fails to build is skipped, but its loop turn still counts toward the
                // six weeks.
                if (weekRow == null) continue;

                for (int dayOfWeek = 1; dayOfWeek <= 7; dayOfWeek++) {
                    if (week == 0 && dayOfWeek < firstDayOfWeek) {
                        // Empty cells before start of month
                        addEmptyDayCell(weekRow);
                    } else if (day > daysInMonth) {
                        // Empty cells after end of month
                        addEmptyDayCell(weekRow);
                    } else {
                        // Actual day cells
                        addDayCell(weekRow, day);
                        day++;
                    }
                }
                calendarGridContainer.addView(weekRow);

                // Break if we've added all days
                if (day > daysInMonth) break;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error updating calendar: " + e.getMessage());
        }
    }

    private LinearLayout createWeekRow() {
        try {
            LinearLayout weekRow = new LinearLayout(requireContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            weekRow.setLayoutParams(params);
            weekRow.setOrientation(LinearLayout.HORIZONTAL);
            // With a weight sum of 7 and each cell at width 0 and weight 1, every cell takes one
            // seventh of the row's width.
            weekRow.setWeightSum(7);
            return weekRow;
        } catch (Exception e) {
            Log.e(TAG, "Error creating week row: " + e.getMessage());
            return null;
        }
    }

    private void addEmptyDayCell(LinearLayout weekRow) {
        try {
            View emptyView = new View(requireContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0,
                    dpToPx(40),
                    1.0f
            );
            // These margins are raw pixels and are not converted from dp.
            params.setMargins(2, 2, 2, 2);
            emptyView.setLayoutParams(params);
            weekRow.addView(emptyView);
        } catch (Exception e) {
            Log.e(TAG, "Error adding empty day cell: " + e.getMessage());
        }
    }

    private void addDayCell(LinearLayout weekRow, int day) {
        try {
            TextView dayView = new TextView(requireContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0,
                    dpToPx(60),
                    1.0f
            );
            params.setMargins(2, 2, 2, 2);
            dayView.setLayoutParams(params);
            dayView.setText(String.valueOf(day));
            dayView.setTextSize(14);
            dayView.setGravity(Gravity.CENTER);
            dayView.setPadding(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4));

            // Create date string for attendance lookup (YYYY-MM-DD format)
            String dateString = String.format(Locale.US, "%d-%02d-%02d",
                    currentCalendar.get(Calendar.YEAR),
                    currentCalendar.get(Calendar.MONTH) + 1,
                    day);

            // DEBUG: Log what date we're checking
            Log.d(TAG, "📅 Checking date: " + dateString + " for day: " + day);

            // A null result means the day has no record, which determineAttendanceStatus treats as
            // absent.
            JSONObject attendanceRecord = attendanceRecordsMap.get(dateString);

            if (attendanceRecord != null) {
                Log.d(TAG, "✅ Record FOUND for date: " + dateString);

                // DEBUG: Log specific details
                String timeIn = attendanceRecord.optString("time_in", "null");
                String timeOut = attendanceRecord.optString("time_out", "null");
                int isLate = attendanceRecord.optInt("is_late", 0);
                double renderedHours = attendanceRecord.optDouble("rendered_hours", 0.0);

                Log.d(TAG, "📊 Record details:");
                Log.d(TAG, "   - Time In: " + timeIn);
                Log.d(TAG, "   - Time Out: " + timeOut);
                Log.d(TAG, "   - Is Late: " + isLate + " (type: " + attendanceRecord.opt("is_late") + ")");
                Log.d(TAG, "   - Rendered Hours: " + renderedHours);

                // Special check for October 24
                if (dateString.equals("2025-10-24")) {
                    Log.d(TAG, "🎯 SPECIAL CHECK FOR OCTOBER 24:");
                    Log.d(TAG, "   - time_in exists: " + (!timeIn.isEmpty() && !timeIn.equals("null")));
                    Log.d(TAG, "   - time_out exists: " + (!timeOut.isEmpty() && !timeOut.equals("null")));
                    Log.d(TAG, "   - is_late == 1: " + (isLate == 1));
                    Log.d(TAG, "   - Full record: " + attendanceRecord.toString());
                }
            } else {
                Log.d(TAG, "❌ Record NOT FOUND for date: " + dateString);
            }

            // Determine attendance status
            String status = determineAttendanceStatus(attendanceRecord);
            Log.d(TAG, "🎨 Final status for " + dateString + ": " + status);

            setDayViewAppearance(dayView, status, day);

            // Add click listener
            dayView.setOnClickListener(v -> {
                showDayDetails(dateString, attendanceRecord, status);
            });

            weekRow.addView(dayView);

        } catch (Exception e) {
            Log.e(TAG, "Error adding day cell: " + e.getMessage());
        }
    }

    private String determineAttendanceStatus(JSONObject record) {
        // Any day without a record is absent, whether it is in the past or the future.
        if (record == null) return "absent";

        try {
            // Check time_in and time_out
            String timeIn = record.optString("time_in", "");
            String timeOut = record.optString("time_out", "");
            // optInt accepts numeric strings as well as numbers; a missing or unparsable value
            // counts as 0, meaning not late.
            int isLate = record.optInt("is_late", 0);

            Log.d(TAG, "🔍 Status determination - TimeIn: " + timeIn + ", TimeOut: " + timeOut + ", IsLate: " + isLate);

            // Check for null, empty, and "null" string
            boolean hasTimeIn = (timeIn != null && !timeIn.isEmpty() && !timeIn.equals("null"));
            boolean hasTimeOut = (timeOut != null && !timeOut.isEmpty() && !timeOut.equals("null"));

            Log.d(TAG, "Has TimeIn: " + hasTimeIn + ", Has TimeOut: " + hasTimeOut);

            // Decision table: time in and time out with is_late 1 gives late, time in and time out
            // otherwise gives present, time in only gives incomplete, and anything else gives
            // absent, including a time out without a time in.
            if (hasTimeIn && hasTimeOut) {
                // User has both time_in and time_out = work completed
                if (isLate == 1) {
                    Log.d(TAG, "🚨 STATUS: LATE (is_late == 1)");
                    return "late";
                } else {
                    Log.d(TAG, "✅ STATUS: PRESENT (has both time_in and time_out)");
                    return "present";
                }
            } else if (hasTimeIn && !hasTimeOut) {
                // User has time_in but no time_out = incomplete
                Log.d(TAG, "🟡 STATUS: INCOMPLETE (only time_in)");
                return "incomplete";
            }
            // If there is no valid time_in, it's absent

            Log.d(TAG, "🔴 STATUS: ABSENT (no valid times)");
            return "absent";

        } catch (Exception e) {
            Log.e(TAG, "Error determining attendance status: " + e.getMessage());
            return "absent";
        }
    }

    private void setDayViewAppearance(TextView dayView, String status, int day) {
        try {
            // Check if it's today's date
            Calendar today = Calendar.getInstance();
            // Compares today with the displayed year and month plus this cell's day, so the ring
            // appears only in the month that contains today.
            boolean isToday = (today.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR) &&
                    today.get(Calendar.MONTH) == currentCalendar.get(Calendar.MONTH) &&
                    today.get(Calendar.DAY_OF_MONTH) == day);

            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);

            switch (status) {
                case "present":
                    drawable.setColor(ContextCompat.getColor(requireContext(), R.color.green));
                    dayView.setTextColor(Color.WHITE);
                    break;
                case "absent":
                    drawable.setColor(ContextCompat.getColor(requireContext(), R.color.red));
                    dayView.setTextColor(Color.WHITE);
                    break;
                case "late":
                    drawable.setColor(ContextCompat.getColor(requireContext(), R.color.orange));
                    dayView.setTextColor(Color.WHITE);
                    break;
                case "incomplete":
                    drawable.setColor(ContextCompat.getColor(requireContext(), R.color.blue));
                    dayView.setTextColor(Color.WHITE);
                    break;
                // Cells without a coloured fill get transparent backgrounds, with gray text on
                // Saturday and Sunday and black text on other days.
                default:
                    // Any other status
                    Calendar date = (Calendar) currentCalendar.clone();
                    date.set(Calendar.DAY_OF_MONTH, day);
                    int dayOfWeek = date.get(Calendar.DAY_OF_WEEK);

                    // Different color for weekends vs weekdays
                    if (dayOfWeek == Calendar.SUNDAY || dayOfWeek == Calendar.SATURDAY) {
                        dayView.setTextColor(ContextCompat.getColor(requireContext(), R.color.gray));
                    } else {
                        dayView.setTextColor(ContextCompat.getColor(requireContext(), R.color.black));
                    }
                    drawable.setColor(Color.TRANSPARENT);
                    break;
            }

            // Add border for today's date
            if (isToday) {
                drawable.setStroke(dpToPx(2), ContextCompat.getColor(requireContext(), R.color.blue));
            } else {
                drawable.setStroke(dpToPx(1), Color.LTGRAY);
            }

            dayView.setBackground(drawable);
        } catch (Exception e) {
            Log.e(TAG, "Error setting day view appearance: " + e.getMessage());
        }
    }

    private void showDayDetails(String date, JSONObject record, String status) {
        try {
            String message;

            if (record != null) {
                StringBuilder details = new StringBuilder();
                details.append("Date: ").append(date).append("\n");
                // The status is shown in upper case, so "late" appears as "LATE".
                details.append("Status: ").append(status.toUpperCase()).append("\n");

                // Time In
                String timeIn = record.optString("time_in", "");
                if (!timeIn.isEmpty() && !timeIn.equals("null")) {
                    details.append("Time In: ").append(formatTime(timeIn)).append("\n");
                } else {
                    details.append("Time In: Not recorded\n");
                }

                // Time Out
                String timeOut = record.optString("time_out", "");
                if (!timeOut.isEmpty() && !timeOut.equals("null")) {
                    details.append("Time Out: ").append(formatTime(timeOut)).append("\n");
                } else {
                    details.append("Time Out: Not recorded\n");
                }

                // Rendered Hours
                if (record.has("rendered_hours") && !record.isNull("rendered_hours")) {
                    double hours = record.optDouble("rendered_hours", 0);
                    if (hours > 0) {
                        details.append("Hours: ").append(String.format("%.2f hrs", hours)).append("\n");
                    }
                }

                // Late indicator
                if (record.optInt("is_late", 0) == 1) {
                    details.append("⚠️ LATE ARRIVAL\n");
                }

                // Section/Course info
                String section = record.optString("section", "");
                if (!section.isEmpty()) {
                    details.append("Section: ").append(section).append("\n");
                }

                message = details.toString();
            } else {
                // A day without a record always shows as absent here, which matches
                // determineAttendanceStatus.
                message = "No attendance record for " + date + "\nStatus: ABSENT";
            }

            new android.app.AlertDialog.Builder(requireContext())
                    .setTitle("Attendance Details")
                    .setMessage(message)
                    .setPositiveButton("OK", null)
                    .show();

        } catch (Exception e) {
            Log.e(TAG, "Error showing day details: " + e.getMessage());
        }
    }

    // Helper method to format time
    private String formatTime(String timeStr) {
        // Empty, missing or JSON-null times are shown as "--".
        if (timeStr == null || timeStr.isEmpty() || timeStr.equals("null")) {
            return "--";
        }
        try {
            // Handle datetime format (YYYY-MM-DD HH:MM:SS)
            if (timeStr.contains(" ")) {
                // Keeps the part after the first space, so a full date-time such as "... 14:05:00"
                // becomes "14:05:00".
                timeStr = timeStr.split(" ")[1];
            }

            // Parse time in HH:MM:SS format
            String[] parts = timeStr.split(":");
            if (parts.length >= 2) {
                int hour = Integer.parseInt(parts[0]);
                int minute = Integer.parseInt(parts[1]);

                // Worked cases: 14:05 becomes "2:05 PM", 00:30 becomes "12:30 AM", and 12:00 stays
                // "12:00 PM" because 12 % 12 is 0, which is set back to 12.
                String ampm = hour >= 12 ? "PM" : "AM";
                hour = hour % 12;
                if (hour == 0) hour = 12;

                return String.format("%d:%02d %s", hour, minute, ampm);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error formatting time: " + timeStr, e);
        }

        // If the date part was already removed before parsing failed, the trimmed time part is
        // what comes back, not the full input.
        return timeStr; // Return original if formatting fails
    }

    private void showDefaultCalendar() {
        try {
            // Show empty calendar or default state
            updateCalendar();

            // Show "no leave records" message
            if (leaveRecordsContent != null) {
                leaveRecordsContent.removeAllViews();
                addNoLeaveRecordsMessage();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error showing default calendar: " + e.getMessage());
        }
    }

    private int dpToPx(int dp) {
        try {
            // With a density of 2.0, 40dp becomes 80px; if the fragment has no resources, the dp
            // value is returned unscaled.
            float density = getResources().getDisplayMetrics().density;
            return Math.round(dp * density);
        } catch (Exception e) {
            return dp;
        }
    }

    @Override
    public void onDestroyView() {
        try {
            // Dismissed here so the dialog's window does not outlive the view it was shown over.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (requestQueue != null) {
                // Pending requests are cancelled before the queue stops, and a later onViewCreated
                // builds a new queue in initializeViews.
                requestQueue.cancelAll(this);
                requestQueue.stop();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in onDestroyView: " + e.getMessage());
        }
        super.onDestroyView();
    }
}
