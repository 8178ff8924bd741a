/*
 * Shows the signed-in user's dashboard, filling the name and salary lines from the "user_prefs"
 * preferences first and then replacing them with figures fetched from the server. onViewCreated
 * runs the setup in a fixed order: views and formatters, preferences, card clicks, local user
 * info, then one POST request through Volley. The request callbacks, the blocking progress dialog
 * and the request queue are shared fields, and onDestroyView cancels any pending request and
 * closes the dialog. The payroll, attendance and prorated cards each swap this fragment out of the
 * activity's container and keep it on the back stack.
 */
package com.lanvatra;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardFragment extends Fragment {

    /**
     * Takes a form-encoded POST carrying user_id and is expected to answer with JSON holding a
     * "success" flag and, on success, data.salary_overview.
     */
    private static final String DASHBOARD_URL = "https://payroll.example/api/dashboard.php";

    // Views
    private CardView payrollCard, attendanceCard, proratedCard;
    private TextView welcomeMessage, userName, currentSalary, lastPayroll, nextCutoff;

    // Utilities
    private DecimalFormat currencyFormat;
    /**
     * Non-cancelable dialog for the single dashboard request; every outcome path in
     * loadDashboardData dismisses it, and onDestroyView dismisses it if it is still up.
     */
    private ProgressDialog progressDialog;
    private SharedPreferences prefs;
    /**
     * Created only inside loadDashboardData after the user-id check passes, so it stays null when
     * no user is stored, which is why onDestroyView tests it.
     */
    private RequestQueue requestQueue;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dashboard, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views and currencyFormat must exist before setUserInfoFromPrefs, and prefs and
        // progressDialog before loadDashboardData, so these calls cannot be reordered freely.
        initializeViews(view);
        setupSharedPreferences();
        setupClickListeners();
        setUserInfoFromPrefs();
        loadDashboardData();
    }

    private void initializeViews(View view) {
        payrollCard = view.findViewById(R.id.payroll_cardview);
        attendanceCard = view.findViewById(R.id.attendance_cardview);
        proratedCard = view.findViewById(R.id.prorated_cardview);

        welcomeMessage = view.findViewById(R.id.welcome_message);
        userName = view.findViewById(R.id.user_name);
        currentSalary = view.findViewById(R.id.current_monthly_slr);
        lastPayroll = view.findViewById(R.id.last_payroll);
        nextCutoff = view.findViewById(R.id.next_cutoff);

        // Formats with grouping and two decimals after a fixed currency prefix, so 25000 becomes
        // "₱25,000.00".
        currencyFormat = new DecimalFormat("₱#,##0.00");
        progressDialog = new ProgressDialog(requireContext());
        progressDialog.setMessage("Loading dashboard...");
        // The user cannot dismiss the dialog, so it closes only through the dismiss calls in the
        // request paths or onDestroyView.
        progressDialog.setCancelable(false);
    }

    private void setupSharedPreferences() {
        prefs = requireActivity().getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
        // Runs on every view creation, logging four stored keys and showing a welcome toast; a
        // missing key appears as the text NOT_FOUND.
        debugSharedPreferences();
    }

    private void debugSharedPreferences() {
        String userId = prefs.getString("user_id", "NOT_FOUND");
        String email = prefs.getString("email", "NOT_FOUND");
        String firstName = prefs.getString("first_name", "NOT_FOUND");
        String lastName = prefs.getString("last_name", "NOT_FOUND");

        Log.d("DASHBOARD_DEBUG", "User ID: " + userId);
        Log.d("DASHBOARD_DEBUG", "Email: " + email);
        Log.d("DASHBOARD_DEBUG", "First Name: " + firstName);
        Log.d("DASHBOARD_DEBUG", "Last Name: " + lastName);

        Toast.makeText(requireContext(),
                "Welcome " + firstName + "!\nID: " + userId,
                Toast.LENGTH_LONG).show();
    }

    /**
     * Prefers full_name, falls back to first and last name joined by a space, and shows a
     * placeholder only when both parts are empty; with only one part present the joining space
     * stays at one end.
     */
    private void setUserInfoFromPrefs() {
        String fullName = prefs.getString("full_name", "");
        String monthlySalary = prefs.getString("monthly_salary", "0");

        if (!fullName.isEmpty()) {
            userName.setText(fullName);
        } else {
            String firstName = prefs.getString("first_name", "");
            String lastName = prefs.getString("last_name", "");
            if (firstName.isEmpty() && lastName.isEmpty()) {
                userName.setText("User Name");
            } else {
                userName.setText(firstName + " " + lastName);
            }
        }

        welcomeMessage.setText("Welcome!");

        // A stored value of "25000" prints as "₱25,000.00"; a missing key uses "0", and any
        // non-numeric text lands in the catch and shows zero.
        try {
            double salary = Double.parseDouble(monthlySalary);
            currentSalary.setText("Current Monthly Salary: " + currencyFormat.format(salary));
        } catch (NumberFormatException e) {
            currentSalary.setText("Current Monthly Salary: ₱0.00");
        }
    }

    private void loadDashboardData() {
        progressDialog.show();

        String userId = prefs.getString("user_id", "");

        // NOT_FOUND is checked as well as empty, since that text matches the marker used in the
        // debug logging.
        if (userId.isEmpty() || userId.equals("NOT_FOUND")) {
            progressDialog.dismiss();
            Toast.makeText(requireContext(), "User not found. Please login again.", Toast.LENGTH_SHORT).show();
            return;
        }

        StringRequest stringRequest = new StringRequest(Request.Method.POST, DASHBOARD_URL,
                response -> {
                    progressDialog.dismiss();
                    Log.d("DASHBOARD_API", "Response: " + response);

                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // getBoolean throws when "success" is missing or not a boolean, which
                        // sends the flow to the catch and the default data.
                        if (jsonResponse.getBoolean("success")) {
                            updateUIWithJSON(jsonResponse);
                        } else {
                            // A failure reply without a "message" key also throws here and ends in
                            // the generic error toast.
                            String message = jsonResponse.getString("message");
                            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
                            showDefaultData();
                        }
                    } catch (JSONException e) {
                        Log.e("DASHBOARD_ERROR", "JSON Error: " + e.getMessage());
                        Toast.makeText(requireContext(), "Error loading data", Toast.LENGTH_SHORT).show();
                        showDefaultData();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    Log.e("DASHBOARD_ERROR", "Network Error: " + error.getMessage());
                    Toast.makeText(requireContext(), "Network error. Please check connection.", Toast.LENGTH_SHORT).show();

                    showDefaultData();
                }) {
            // Volley calls this when it builds the POST body, so the id is read from prefs again
            // at send time rather than reused from the check above.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", prefs.getString("user_id", ""));

                Log.d("DASHBOARD_PARAMS", "Sending user_id: " + prefs.getString("user_id", ""));

                return params;
            }
        };

        // Tagged so that onDestroyView can cancel it
        stringRequest.setTag(this);
        // A fresh queue is built per load; onViewCreated calls this method once per view.
        requestQueue = Volley.newRequestQueue(requireContext());
        requestQueue.add(stringRequest);
    }

    private void updateUIWithJSON(JSONObject jsonResponse) {
        try {
            JSONObject data = jsonResponse.getJSONObject("data");
            JSONObject salaryOverview = data.getJSONObject("salary_overview");

            // Extract data from JSON response
            double currentMonthlySalary = salaryOverview.getDouble("current_monthly_salary");
            // Each getter throws on a missing or non-convertible key before any view is touched,
            // so a bad reply leaves the salary line showing the prefs value.
            double lastPayrollGross = salaryOverview.getDouble("last_payroll_gross");
            String lastPayrollDate = salaryOverview.getString("last_payroll_date");
            String nextCutoffDate = salaryOverview.getString("next_cutoff_date");

            // Update UI
            currentSalary.setText("Current Monthly Salary: " + currencyFormat.format(currentMonthlySalary));
            lastPayroll.setText(String.format("Last Payroll: %s - %s",
                    lastPayrollDate,
                    currencyFormat.format(lastPayrollGross)));
            nextCutoff.setText("Next Cutoff: " + nextCutoffDate);

            Log.d("DASHBOARD_UPDATE", "UI updated successfully");

        } catch (JSONException e) {
            Log.e("DASHBOARD_UPDATE", "Update error: " + e.getMessage());
            showDefaultData();
        }
    }

    /**
     * Resets only the payroll and cutoff lines; the salary line keeps whatever
     * setUserInfoFromPrefs put there.
     */
    private void showDefaultData() {
        lastPayroll.setText("Last Payroll: No data available");
        nextCutoff.setText("Next Cutoff: Not scheduled");
    }

    private void setupClickListeners() {
        // The payroll and prorated cards both open a fresh PayrollFragment on each tap.
        payrollCard.setOnClickListener(v -> navigateToFragment(new PayrollFragment()));
        attendanceCard.setOnClickListener(v -> navigateToFragment(new AttendanceFragment()));
        proratedCard.setOnClickListener(v -> navigateToFragment(new PayrollFragment()));
    }

    private void navigateToFragment(Fragment fragment) {
        // Replacing the container and adding to the back stack lets the back button return to this
        // dashboard.
        requireActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onDestroyView() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (requestQueue != null) {
            // cancelAll(this) matches the setTag(this) on the request, so no callback touches
            // views or requireContext after the view is gone; stop then halts the queue's
            // dispatchers.
            requestQueue.cancelAll(this);
            requestQueue.stop();
        }
        super.onDestroyView();
    }
}
