/*
 * Shows a logged-in user's payroll for one calendar month: a current payroll summary card and a
 * prorated salary card split into a first and a second cutoff. The data is fetched as JSON from
 * one payroll endpoint through a Volley queue. Each month change or filter choice reruns
 * loadPayrollDataForMonth with the shared currentCalendar and currentFilter, and each response
 * passes through updateUI into the card views. Failures go to a shared error label. The user id
 * comes from the "user_prefs" preferences, and a missing or unparsable id stops both loads and
 * payslip downloads.
 */
package com.lanvatra;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayrollFragment extends Fragment {

    /**
     * Base address for both calls: the month load sends a GET with its action in the query string,
     * and the payslip download sends a POST with a JSON body.
     */
    private static final String PAYROLL_URL = "https://payroll.example/api/payroll.php";
    
    /**
     * Summary card labels, filled from the response's "current_payroll" object or from
     * placeholders when it is absent.
     */
    private TextView tvCurrentPeriod, tvExpectedSalary, tvReleaseDate;
    /**
     * Month header and label, the prorated monthly total, and one amount per cutoff.
     */
    private TextView currentMonthYear, tvMonthlyTotal, tvCutoff1Amount, tvCutoff2Amount;
    private TextView firstCutoffStatus, secondCutoffStatus;
    private TextView firstCutoffPeriod, secondCutoffPeriod;
    private TextView firstCutoffRelease, secondCutoffRelease;
    private TextView monthLabel, errorMessage;
    private ProgressBar progressBar;
    private ImageButton btnPrevMonth, btnNextMonth, btnFilter;
    private CardView currentPayrollCard, proratedSalaryCard;

    private RequestQueue requestQueue;
    // The month or filter load in flight, cancelled when the next one starts
    private JsonObjectRequest loadRequest;
    /**
     * Month being viewed; it starts at the current instant and only navigateMonth shifts it.
     * Calendar.add keeps the day-of-month where it fits and clamps it otherwise, so a 31st moved
     * one month forward lands on the last day of a shorter month.
     */
    private Calendar currentCalendar;
    /**
     * Full month name followed by a four-digit year, in the device locale; used for both month
     * labels.
     */
    private SimpleDateFormat monthYearFormat;
    private SharedPreferences sharedPreferences;

    // Filter states
    private String currentFilter = "all";

    // The payroll that the current payroll card shows, whose payslip btn_download fetches
    private int currentPayrollId;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_payroll, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views must be bound before setupMonthNavigation writes the labels, and the queue must
        // exist before loadPayrollData adds the first request.
        initializeViews(view);
        setupMonthNavigation();
        setupClickListeners();
        initializeVolley();
        loadPayrollData();
    }

    private void initializeViews(View view) {
        tvCurrentPeriod = view.findViewById(R.id.tv_current_period);
        tvExpectedSalary = view.findViewById(R.id.tv_expected_salary);
        tvReleaseDate = view.findViewById(R.id.tv_release_date);
        currentMonthYear = view.findViewById(R.id.current_month_year);
        btnPrevMonth = view.findViewById(R.id.btn_prev_month);
        btnNextMonth = view.findViewById(R.id.btn_next_month);
        tvMonthlyTotal = view.findViewById(R.id.tv_monthly_total);
        tvCutoff1Amount = view.findViewById(R.id.tv_cutoff1_amount);
        tvCutoff2Amount = view.findViewById(R.id.tv_cutoff2_amount);
        firstCutoffStatus = view.findViewById(R.id.first_cutoff_status);
        secondCutoffStatus = view.findViewById(R.id.second_cutoff_status);
        firstCutoffPeriod = view.findViewById(R.id.first_cutoff_period);
        secondCutoffPeriod = view.findViewById(R.id.second_cutoff_period);
        firstCutoffRelease = view.findViewById(R.id.first_cutoff_release);
        secondCutoffRelease = view.findViewById(R.id.second_cutoff_release);
        monthLabel = view.findViewById(R.id.month_label);
        progressBar = view.findViewById(R.id.progress_bar);
        btnFilter = view.findViewById(R.id.btn_filter);
        errorMessage = view.findViewById(R.id.error_message);
        currentPayrollCard = view.findViewById(R.id.current_payroll_card);
        proratedSalaryCard = view.findViewById(R.id.prorated_salary_card);
        // The lambda reads currentPayrollId when clicked, not when bound, so it always uses the
        // payroll from the most recent successful load.
        view.findViewById(R.id.btn_download).setOnClickListener(v -> downloadPayslip(currentPayrollId));

        // user_id is expected to be stored here as a string; getUserId parses it.
        sharedPreferences = requireContext().getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
    }

    private void setupMonthNavigation() {
        currentCalendar = Calendar.getInstance();
        monthYearFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        
        updateMonthDisplay();

        btnPrevMonth.setOnClickListener(v -> navigateMonth(-1));
        btnNextMonth.setOnClickListener(v -> navigateMonth(1));
        
        // At startup the calendar is on the current month, so the following month lies in the
        // future and Next starts disabled.
        updateNavigationButtons();
    }

    private void navigateMonth(int direction) {
        // direction is -1 or +1; Calendar rolls the year, so +1 from December gives January of the
        // next year.
        currentCalendar.add(Calendar.MONTH, direction);
        updateMonthDisplay();
        updateNavigationButtons();
        loadPayrollDataForMonth();
    }

    private void updateMonthDisplay() {
        String monthYear = monthYearFormat.format(currentCalendar.getTime());
        currentMonthYear.setText(monthYear);
        monthLabel.setText(monthYear);
    }

    /**
     * Next stays enabled only while the month after the one shown is not in the future. For
     * example, viewing last month gives a next month equal to now, so isSameMonth enables Next;
     * viewing the current month gives a future month and disables it. Prev is never disabled.
     */
    private void updateNavigationButtons() {
        Calendar now = Calendar.getInstance();
        Calendar nextMonth = (Calendar) currentCalendar.clone();
        nextMonth.add(Calendar.MONTH, 1);

        btnNextMonth.setEnabled(nextMonth.before(now) || isSameMonth(nextMonth, now));
        btnNextMonth.setAlpha(btnNextMonth.isEnabled() ? 1.0f : 0.5f);
    }

    /**
     * Compares only the year and month fields, ignoring day and time of day.
     */
    private boolean isSameMonth(Calendar cal1, Calendar cal2) {
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
               cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
    }

    private void setupClickListeners() {
        btnFilter.setOnClickListener(v -> showFilterDialog());
    }

    private void initializeVolley() {
        requestQueue = Volley.newRequestQueue(requireContext());
    }

    private void loadPayrollData() {
        loadPayrollDataForMonth();
    }

    /**
     * The spinner is shown and any old error hidden first. When the user id is 0, the error is
     * shown, the spinner is hidden again and no request is made.
     */
    private void loadPayrollDataForMonth() {
        showLoading(true);
        hideError();

        int userId = getUserId();
        if (userId == 0) {
            showError("User not logged in");
            showLoading(false);
            return;
        }

        int year = currentCalendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so +1 gives the 1–12 the server receives.
        int month = currentCalendar.get(Calendar.MONTH) + 1;
        
        // For user 7 viewing the third month with the paid filter this builds
        // ...?action=get_current_payroll&user_id=7&year=<year>&month=3&filter=paid.
        String url = PAYROLL_URL + "?action=get_current_payroll&user_id=" + userId + 
                     "&year=" + year + "&month=" + month + "&filter=" + currentFilter;

        System.out.println("PAYROLL_DEBUG: Loading payroll data for " + year + "-" + month + 
                          ", user_id: " + userId + ", filter: " + currentFilter);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    showLoading(false);
                    try {
                        System.out.println("PAYROLL_DEBUG: API Response: " + response.toString());
                        
                        // getBoolean throws JSONException when "success" is missing or not a
                        // boolean, which lands in the parse-error branch below.
                        if (response.getBoolean("success")) {
                            updateUI(response);
                        } else {
                            // The fallback text is used only when the failed response carries no
                            // "error" key.
                            String error = response.optString("error", "Failed to load payroll data");
                            showError(error);
                        }
                    } catch (JSONException e) {
                        System.out.println("PAYROLL_DEBUG: JSON Error: " + e.getMessage());
                        showError("Error parsing data: " + e.getMessage());
                    }
                },
                error -> {
                    showLoading(false);
                    String errorMsg = getVolleyErrorMessage(error);
                    System.out.println("PAYROLL_DEBUG: Volley Error: " + errorMsg);
                    showError("Network error: " + errorMsg);
                });

        // Tagged so onDestroyView can cancel it
        request.setTag(this);
        // Cancelling the earlier load means Volley will not deliver its response, so a slow reply
        // for a previous month or filter cannot overwrite the newer one.
        if (loadRequest != null) {
            loadRequest.cancel();
        }
        loadRequest = request;
        requestQueue.add(request);
    }

    /**
     * Returns 0 for a missing, empty or non-numeric id, and also when the stored value is not a
     * string; callers treat 0 as not logged in.
     */
    private int getUserId() {
        try {
            String userIdStr = sharedPreferences.getString("user_id", null);
            if (userIdStr != null && !userIdStr.isEmpty()) {
                return Integer.parseInt(userIdStr);
            }
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Each section falls back to placeholder text when its key is absent, so values from an
     * earlier month never linger. It throws JSONException when a key is present but does not hold
     * an object or array.
     */
    private void updateUI(JSONObject response) throws JSONException {
        // Update current payroll info
        if (response.has("current_payroll")) {
            JSONObject currentPayroll = response.getJSONObject("current_payroll");
            currentPayrollId = currentPayroll.optInt("id");
            
            tvCurrentPeriod.setText(currentPayroll.optString("period", "Not available"));
            // The peso sign is prepended to the server's string as it stands; no number formatting
            // happens here.
            tvExpectedSalary.setText("₱" + currentPayroll.optString("expected_salary", "0.00"));
            tvReleaseDate.setText(currentPayroll.optString("release_date", "Not scheduled"));
        } else {
            // No current payroll data available
            currentPayrollId = 0;
            tvCurrentPeriod.setText("No payroll data");
            tvExpectedSalary.setText("₱0.00");
            tvReleaseDate.setText("Not scheduled");
        }

        // Update prorated salary info
        if (response.has("prorated_salary")) {
            JSONObject proratedSalary = response.getJSONObject("prorated_salary");
            
            tvMonthlyTotal.setText("₱" + proratedSalary.optString("monthly_total", "0.00"));

            if (proratedSalary.has("cutoffs")) {
                JSONArray cutoffs = proratedSalary.getJSONArray("cutoffs");
                updateCutoffViews(cutoffs);
            } else {
                resetCutoffViews();
            }
        } else {
            tvMonthlyTotal.setText("₱0.00");
            resetCutoffViews();
        }
    }

    /**
     * Resetting first means a cutoff missing from the array shows defaults instead of stale
     * values. Entries match only on an exact, case-sensitive "first" or "second"; any other type
     * is ignored, and when the same type appears twice the later entry wins.
     */
    private void updateCutoffViews(JSONArray cutoffs) throws JSONException {
        // Reset views first
        resetCutoffViews();

        for (int i = 0; i < cutoffs.length(); i++) {
            JSONObject cutoff = cutoffs.getJSONObject(i);
            String cutoffType = cutoff.optString("cutoff_type", "");
            String amount = cutoff.optString("amount", "0.00");
            String status = cutoff.optString("status", "pending");
            String period = cutoff.optString("period", "Not available");
            String releaseDate = cutoff.optString("release_date", "Not scheduled");

            if ("first".equals(cutoffType)) {
                firstCutoffPeriod.setText(period);
                tvCutoff1Amount.setText("₱" + amount);
                firstCutoffRelease.setText("Released: " + releaseDate);
                // The status text is normalised, so "PAID" shows as "Paid"; its colour comes from
                // the four-way mapping in getStatusColor.
                firstCutoffStatus.setText(capitalizeFirst(status));
                firstCutoffStatus.setTextColor(getStatusColor(status));
                
                // Color based on status
                if ("paid".equalsIgnoreCase(status)) {
                    // The amount colour has only two cases: green when the status is paid in any
                    // case, otherwise blue.
                    tvCutoff1Amount.setTextColor(requireContext().getColor(R.color.green));
                } else {
                    tvCutoff1Amount.setTextColor(requireContext().getColor(R.color.blue));
                }
            } else if ("second".equals(cutoffType)) {
                secondCutoffPeriod.setText(period);
                tvCutoff2Amount.setText("₱" + amount);
                secondCutoffRelease.setText("Release: " + releaseDate);
                secondCutoffStatus.setText(capitalizeFirst(status));
                secondCutoffStatus.setTextColor(getStatusColor(status));
                
                // Color based on status
                if ("paid".equalsIgnoreCase(status)) {
                    tvCutoff2Amount.setTextColor(requireContext().getColor(R.color.green));
                } else {
                    tvCutoff2Amount.setTextColor(requireContext().getColor(R.color.blue));
                }
            }
        }
    }

    /**
     * Placeholder state used before each cutoff update and whenever the response lacks prorated
     * data. Statuses read "Not calculated" in gray.
     */
    private void resetCutoffViews() {
        // Reset first cutoff to default state
        firstCutoffPeriod.setText("Not available");
        tvCutoff1Amount.setText("₱0.00");
        firstCutoffRelease.setText("Released: Not available");
        firstCutoffStatus.setText("Not calculated");
        firstCutoffStatus.setTextColor(requireContext().getColor(R.color.gray));
        tvCutoff1Amount.setTextColor(requireContext().getColor(R.color.green));

        // Reset second cutoff to default state
        secondCutoffPeriod.setText("Not available");
        tvCutoff2Amount.setText("₱0.00");
        secondCutoffRelease.setText("Release: Not available");
        secondCutoffStatus.setText("Not calculated");
        secondCutoffStatus.setTextColor(requireContext().getColor(R.color.gray));
        tvCutoff2Amount.setTextColor(requireContext().getColor(R.color.blue));
    }

    private void showFilterDialog() {
        // The order of these labels must match the case indices in applyFilter, because the dialog
        // passes the tapped position as which.
        String[] filterOptions = {"All Data", "Paid Only", "Released Only", "Pending Only"};
        
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Filter Payroll Data")
               .setItems(filterOptions, (dialog, which) -> {
                   applyFilter(which);
               })
               .setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * An index outside 0–3 leaves currentFilter unchanged but still shows the toast and reloads
     * the data.
     */
    private void applyFilter(int filterType) {
        switch (filterType) {
            case 0: // All Data
                currentFilter = "all";
                break;
            case 1: // Paid Only
                currentFilter = "paid";
                break;
            case 2: // Released Only
                currentFilter = "released";
                break;
            case 3: // Pending Only
                currentFilter = "pending";
                break;
        }

        showToast("Filter applied: " + getFilterDisplayName(currentFilter));
        loadPayrollDataForMonth();
    }

    /**
     * Unknown values display as "All Data", the same label as the all filter.
     */
    private String getFilterDisplayName(String filter) {
        switch (filter) {
            case "all": return "All Data";
            case "paid": return "Paid Only";
            case "released": return "Released Only";
            case "pending": return "Pending Only";
            default: return "All Data";
        }
    }

    /**
     * Posts payroll_id and user_id as a JSON body, with the action in the query string. On success
     * the only visible result is a toast.
     */
    private void downloadPayslip(int payrollId) {
        int userId = getUserId();
        if (userId == 0) {
            showToast("User not logged in");
            return;
        }

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("payroll_id", payrollId);
            requestBody.put("user_id", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = PAYROLL_URL + "?action=download_payslip";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, requestBody,
                response -> {
                    try {
                        if (response.getBoolean("success")) {
                            // getString throws JSONException when "download_url" is missing, so
                            // that case produces the "Download error" toast instead of the started
                            // toast.
                            response.getString("download_url");
                            showToast("Payslip download started");
                        } else {
                            showToast("Download failed: " + response.getString("error"));
                        }
                    } catch (JSONException e) {
                        showToast("Download error: " + e.getMessage());
                    }
                },
                error -> {
                    showToast("Download failed: " + error.getMessage());
                });

        // Tagged so onDestroyView can cancel it
        request.setTag(this);
        requestQueue.add(request);
    }

    /**
     * Lowercasing makes "Paid" and "PAID" map alike. Statuses other than paid, released or pending
     * get gray. status is never null here because optString supplies "pending".
     */
    private int getStatusColor(String status) {
        switch (status.toLowerCase()) {
            case "paid":
                return requireContext().getColor(R.color.green);
            case "released":
                return requireContext().getColor(R.color.blue);
            case "pending":
                return requireContext().getColor(R.color.orange);
            default:
                return requireContext().getColor(R.color.gray);
        }
    }

    /**
     * Null or empty text is returned unchanged; otherwise "pENDING" becomes "Pending", and a
     * single character just becomes upper case.
     */
    private String capitalizeFirst(String text) {
        if (text == null || text.isEmpty()) return text;
        return text.substring(0, 1).toUpperCase() + text.substring(1).toLowerCase();
    }

    /**
     * While loading, the spinner shows and both cards are dimmed to half opacity; hiding the
     * spinner restores full opacity.
     */
    private void showLoading(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            currentPayrollCard.setAlpha(0.5f);
            proratedSalaryCard.setAlpha(0.5f);
        } else {
            currentPayrollCard.setAlpha(1.0f);
            proratedSalaryCard.setAlpha(1.0f);
        }
    }

    private void showError(String message) {
        errorMessage.setText(message);
        errorMessage.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        errorMessage.setVisibility(View.GONE);
    }

    private void showToast(String message) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Prefers the HTTP status when the server answered, for example "Server error: 500". Otherwise
     * it uses Volley's message, and fixed text when that message is null.
     */
    private String getVolleyErrorMessage(VolleyError error) {
        if (error.networkResponse != null) {
            return "Server error: " + error.networkResponse.statusCode;
        } else if (error.getMessage() != null) {
            return error.getMessage();
        }
        return "Unknown error occurred";
    }

    /**
     * cancelAll(this) drops every request tagged with this fragment, both month loads and
     * downloads, so no callback touches views after they are gone. stop() halts the queue's
     * dispatchers; a recreated view builds a fresh queue in onViewCreated.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (requestQueue != null) {
            requestQueue.cancelAll(this);
            requestQueue.stop();
        }
    }
}
