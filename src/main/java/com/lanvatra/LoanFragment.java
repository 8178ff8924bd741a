/*
 * Lists the signed-in user's loans from the server and shows a payment history for one loan on
 * demand. loadLoanData sends a GET with the stored user id, and updateUI turns the returned
 * "loans" array into one inflated row per loan, separated by thin dividers, or shows an empty
 * state. Each row's details button starts a second GET for that loan's payments and shows them in
 * a dialog. Both requests share one Volley queue created in onViewCreated and are tagged with this
 * fragment, so onDestroyView can cancel them before stopping the queue. getUserId is the single
 * source of the id, with 0 meaning no usable login.
 */
package com.lanvatra;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoanFragment extends Fragment {

    // Constants
    private static final String LOAN_URL = "https://payroll.example/api/loan.php";

    // Views
    private TextView loanTitle, loanHistoryTitle;
    private ImageButton btnLoanInfo;
    private CardView loanHistoryCard;
    private LinearLayout loanItemsContainer, loanEmptyState;
    /**
     * Screen-level loading indicator; createLoanItemView has a local of the same name that refers
     * to each row's own bar.
     */
    private ProgressBar progressBar;

    // Data
    private RequestQueue requestQueue;
    /**
     * Read through getUserId on every request, so the id is taken from storage at call time.
     */
    private SharedPreferences sharedPreferences;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_loan, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The queue must exist before loadLoanData adds to it, and the views before showLoading
        // touches the card and bar.
        initializeViews(view);
        setupClickListeners();
        initializeVolley();
        loadLoanData();
    }

    private void initializeViews(View view) {
        loanTitle = view.findViewById(R.id.loan_title);
        btnLoanInfo = view.findViewById(R.id.btn_loan_info);
        loanHistoryTitle = view.findViewById(R.id.loan_history_title);
        loanHistoryCard = view.findViewById(R.id.loan_history_card);
        loanItemsContainer = view.findViewById(R.id.loan_items_container);
        loanEmptyState = view.findViewById(R.id.loan_empty_state);
        progressBar = view.findViewById(R.id.progress_bar);

        sharedPreferences = requireContext().getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
    }

    private void setupClickListeners() {
        btnLoanInfo.setOnClickListener(v -> showLoanInformation());
    }

    private void initializeVolley() {
        // One queue serves both the loan list and payment history requests for the life of the
        // view.
        requestQueue = Volley.newRequestQueue(requireContext());
    }

    /**
     * Dims the card and shows the bar, then either stops early when no id is stored or hands the
     * reply to updateUI; every path restores the loading state.
     */
    private void loadLoanData() {
        showLoading(true);

        int userId = getUserId();
        // getUserId returns 0 for a missing, empty or non-numeric id, so all three cases end here.
        if (userId == 0) {
            showError("User not logged in");
            showLoading(false);
            return;
        }

        // The id goes in the query string, so this is a GET with no body, for example
        // "...?action=get_user_loans&user_id=42".
        String url = LOAN_URL + "?action=get_user_loans&user_id=" + userId;

        System.out.println("LOAN_DEBUG: Loading loan data for user_id: " + userId);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    showLoading(false);
                    try {
                        System.out.println("LOAN_DEBUG: API Response: " + response.toString());

                        if (response.getBoolean("success")) {
                            updateUI(response);
                        } else {
                            // The server's "error" text is shown when present, otherwise a fixed
                            // message.
                            String error = response.optString("error", "Failed to load loan data");
                            showError(error);
                        }
                    } catch (JSONException e) {
                        System.out.println("LOAN_DEBUG: JSON Error: " + e.getMessage());
                        showError("Error parsing data: " + e.getMessage());
                    }
                },
                error -> {
                    showLoading(false);
                    // Prefers the HTTP status, so a 500 reply reads "Network error: Server error:
                    // 500".
                    String errorMsg = getVolleyErrorMessage(error);
                    System.out.println("LOAN_DEBUG: Volley Error: " + errorMsg);
                    showError("Network error: " + errorMsg);
                });

        // Tagged so that onDestroyView can cancel it
        request.setTag(this);
        requestQueue.add(request);
    }

    /**
     * Any parse failure, such as "abc" or a value beyond int range, is swallowed and treated the
     * same as a missing id.
     */
    private int getUserId() {
        try {
            String userIdStr = sharedPreferences.getString("user_id", null);
            if (userIdStr != null && !userIdStr.isEmpty()) {
                return Integer.parseInt(userIdStr);
            }
        } catch (Exception e) {
            // An unreadable id counts as not logged in
        }
        // 0 doubles as the not-logged-in marker, so a stored id of 0 is also rejected by callers.
        return 0;
    }

    /**
     * A reply without "loans" and one with an empty array both show the empty state; a non-array
     * "loans" or non-object entry throws back to the caller's catch.
     */
    private void updateUI(JSONObject response) throws JSONException {
        if (response.has("loans")) {
            JSONArray loansArray = response.getJSONArray("loans");

            if (loansArray.length() > 0) {
                // Show loan list
                loanEmptyState.setVisibility(View.GONE);
                loanItemsContainer.setVisibility(View.VISIBLE);
                // Clears earlier rows so a repeated update does not append duplicates.
                loanItemsContainer.removeAllViews();

                // Add each loan item
                for (int i = 0; i < loansArray.length(); i++) {
                    JSONObject loan = loansArray.getJSONObject(i);
                    View loanItemView = createLoanItemView(loan);
                    loanItemsContainer.addView(loanItemView);

                    // Add divider except for last item
                    if (i < loansArray.length() - 1) {
                        // Dividers go between rows only, so three loans give five children: row,
                        // divider, row, divider, row.
                        View divider = new View(requireContext());
                        divider.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, 1));
                        divider.setBackgroundColor(requireContext().getColor(R.color.light_gray));
                        loanItemsContainer.addView(divider);
                    }
                }
            } else {
                // Show empty state
                loanEmptyState.setVisibility(View.VISIBLE);
                loanItemsContainer.setVisibility(View.GONE);
            }
        } else {
            // Show empty state if no loans
            loanEmptyState.setVisibility(View.VISIBLE);
            loanItemsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one row from a loan object; missing fields fall back to defaults, so only a layout
     * problem, not the data, can stop a row being built.
     */
    private View createLoanItemView(JSONObject loan) throws JSONException {
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        // Passing the container with attachToRoot false gives the row its layout params; updateUI
        // attaches it with addView.
        View loanItemView = inflater.inflate(R.layout.item_loan, loanItemsContainer, false);

        TextView tvLoanPurpose = loanItemView.findViewById(R.id.tv_loan_purpose);
        TextView tvLoanAmount = loanItemView.findViewById(R.id.tv_loan_amount);
        TextView tvRemainingBalance = loanItemView.findViewById(R.id.tv_remaining_balance);
        TextView tvMonthlyPayment = loanItemView.findViewById(R.id.tv_monthly_payment);
        TextView tvLoanStatus = loanItemView.findViewById(R.id.tv_loan_status);
        TextView tvDueDate = loanItemView.findViewById(R.id.tv_due_date);
        ProgressBar progressBar = loanItemView.findViewById(R.id.progress_bar);
        TextView tvProgressText = loanItemView.findViewById(R.id.tv_progress_text);
        Button btnViewDetails = loanItemView.findViewById(R.id.btn_view_details);

        // The amounts arrive already formatted by the server and only get the currency prefix
        // here; missing ones read as zero.
        String loanPurpose = loan.optString("loan_purpose", "Personal Loan");
        String loanAmount = "₱" + loan.optString("loan_amount_formatted", "0.00");
        String remainingBalance = "₱" + loan.optString("remaining_balance_formatted", "0.00");
        String monthlyPayment = "₱" + loan.optString("monthly_payment_formatted", "0.00");
        String status = loan.optString("status", "active");
        String dueDate = formatDueDate(loan.optString("due_date"));
        // Used both as the bar's progress and the label, so a value of 40 shows "40% Paid" with
        // the bar at 40.
        int progress = loan.optInt("progress_percentage", 0);

        tvLoanPurpose.setText(loanPurpose);
        tvLoanAmount.setText(loanAmount);
        tvRemainingBalance.setText("Remaining: " + remainingBalance);
        tvMonthlyPayment.setText("Monthly: " + monthlyPayment);
        tvDueDate.setText("Due: " + dueDate);
        tvProgressText.setText(progress + "% Paid");
        progressBar.setProgress(progress);
        setLoanStatus(tvLoanStatus, status);

        // A loan without an id still gets a working button, which then asks for loan_id=0.
        int loanId = loan.optInt("id", 0);
        btnViewDetails.setOnClickListener(v -> viewLoanDetails(loanId));

        return loanItemView;
    }

    /**
     * Turns a year-month-day string into a short month-name form and otherwise returns the input
     * unchanged.
     */
    private String formatDueDate(String dueDate) {
        // optString turns a JSON null into the text "null", and a missing key gives an empty
        // string; both print as "Not set".
        if (dueDate == null || dueDate.equals("null") || dueDate.isEmpty()) {
            return "Not set";
        }

        try {
            String[] parts = dueDate.split("-");
            // Strings that do not split into exactly three parts skip formatting and are returned
            // as received.
            if (parts.length == 3) {
                int year = Integer.parseInt(parts[0]);
                int month = Integer.parseInt(parts[1]);
                int day = Integer.parseInt(parts[2]);

                String[] monthNames = {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
                        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
                // A month part of "03" parses to 3 and picks monthNames[2], "Mar"; a day part of
                // "05" prints as 5. A month outside 1 to 12 throws, is caught, and the raw string
                // is returned.
                return monthNames[month - 1] + " " + day + ", " + year;
            }
        } catch (Exception e) {
            System.out.println("LOAN_DEBUG: Error formatting date: " + e.getMessage());
        }

        return dueDate;
    }

    private void setLoanStatus(TextView statusView, String status) {
        // Lowercasing lets "PAID" or "Paid" match the same case.
        switch (status.toLowerCase()) {
            case "paid":
                statusView.setText("Paid");
                statusView.setTextColor(requireContext().getColor(R.color.green));
                statusView.setBackgroundResource(R.drawable.status_paid_bg);
                break;
            case "active":
                statusView.setText("Active");
                statusView.setTextColor(requireContext().getColor(R.color.blue));
                statusView.setBackgroundResource(R.drawable.status_active_bg);
                break;
            case "overdue":
                statusView.setText("Overdue");
                statusView.setTextColor(requireContext().getColor(R.color.red));
                statusView.setBackgroundResource(R.drawable.status_overdue_bg);
                break;
            case "pending_approval":
                statusView.setText("Pending");
                statusView.setTextColor(requireContext().getColor(R.color.orange));
                statusView.setBackgroundResource(R.drawable.status_pending_bg);
                break;
            // Unknown statuses show their raw text in gray.
            default:
                statusView.setText(status);
                statusView.setTextColor(requireContext().getColor(R.color.gray));
                statusView.setBackgroundResource(R.drawable.status_default_bg);
                break;
        }
    }

    private void viewLoanDetails(int loanId) {

        showToast("Viewing details for loan ID: " + loanId);

        // The toast shows at once while the history request runs.
        loadPaymentHistory(loanId);
    }

    private void loadPaymentHistory(int loanId) {
        int userId = getUserId();
        // Without a stored id no request is sent and no message is shown.
        if (userId == 0) return;

        // Both the loan and user ids go in the query string.
        String url = LOAN_URL + "?action=get_payment_history&loan_id=" + loanId + "&user_id=" + userId;

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    try {
                        if (response.getBoolean("success")) {
                            showPaymentHistoryDialog(response);
                        } else {
                            showToast("Failed to load payment history");
                        }
                    } catch (JSONException e) {
                        showToast("Error loading payment history");
                    }
                },
                error -> {
                    showToast("Network error loading payment history");
                });

        // Tagged so that onDestroyView can cancel it
        request.setTag(this);
        requestQueue.add(request);
    }

    /**
     * Builds one bullet line per payment and shows them in a dialog; an empty array opens a dialog
     * with no text, while a missing "payments" key ends in the error toast.
     */
    private void showPaymentHistoryDialog(JSONObject response) {
        try {
            JSONArray payments = response.getJSONArray("payments");
            StringBuilder history = new StringBuilder();

            for (int i = 0; i < payments.length(); i++) {
                JSONObject payment = payments.getJSONObject(i);
                String dueDate = payment.optString("due_date_formatted", "Unknown");
                String amount = payment.optString("due_amount_formatted", "0.00");
                String status = payment.optString("payment_status", "pending");

                // Each line reads as date, amount and upper-cased status, for example "• <date> -
                // ₱1,000.00 - PAID".
                history.append("• ").append(dueDate)
                        .append(" - ₱").append(amount)
                        .append(" - ").append(status.toUpperCase())
                        .append("\n");
            }

            new AlertDialog.Builder(requireContext())
                    .setTitle("Payment History")
                    .setMessage(history.toString())
                    .setPositiveButton("OK", null)
                    .show();

        } catch (JSONException e) {
            showToast("Error displaying payment history");
        }
    }

    private void showLoanInformation() {
        new AlertDialog.Builder(requireContext())
                .setTitle("Loan Information")
                .setMessage("Here you can view your active loans, payment history, and loan status. " +
                        "Green status means paid, blue means active, orange means pending approval, and red means overdue.")
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * The card is half transparent while a load runs and fully opaque afterwards.
     */
    private void showLoading(boolean show) {
        if (progressBar != null) {
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        if (show) {
            loanHistoryCard.setAlpha(0.5f);
        } else {
            loanHistoryCard.setAlpha(1f);
        }
    }

    private void showError(String message) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
    }

    private void showToast(String message) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
    }

    private String getVolleyErrorMessage(VolleyError error) {
        if (error.networkResponse != null) {
            return "Server error: " + error.networkResponse.statusCode;
        } else if (error.getMessage() != null) {
            return error.getMessage();
        } else {
            return "Unknown error occurred";
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (requestQueue != null) {
            // cancelAll(this) matches the setTag(this) on both request kinds, so neither callback
            // runs after the view is gone; stop then halts the queue.
            requestQueue.cancelAll(this);
            requestQueue.stop();
        }
    }
}
