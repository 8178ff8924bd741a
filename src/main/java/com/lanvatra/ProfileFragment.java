/*
 * Shows the signed-in user's profile by filling the screen in two passes. It first uses the name,
 * department, role and picture path cached in the "user_prefs" SharedPreferences, then overwrites
 * them with the result of a POST to the profile endpoint. Views, the prefs handle and the progress
 * dialog must exist before either pass runs, so onViewCreated calls the setup methods in a fixed
 * order. Any failure falls back to placeholder text while keeping the cached picture, and
 * onDestroyView cancels the tagged request so no callback lands on a dead view.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment {

    // UI Components
    private ImageView profilePicture;
    /**
     * These three header views are set twice: first from prefs with "Role: " and "Department: "
     * prefixes, and then again from the API response.
     */
    private TextView userName, roleTitle, departmentTitle;
    private TextView userEmail, userContact, userStudentNumber;
    private TextView userSection, userStatus;
    private TextView baseSalaryValue, departmentValue, roleValue;
    private TextView accountStatusValue, createdAtValue;
    private Button btnLogout;

    // Data
    private SharedPreferences prefs;
    /**
     * Shown when a load starts and dismissed on every outcome of that load, including the empty
     * user_id return, as well as in onDestroyView.
     */
    private ProgressDialog progressDialog;
    private DecimalFormat currencyFormat;
    /**
     * Stays null until a request is actually sent, so onDestroyView must check it before
     * cancelling.
     */
    private RequestQueue requestQueue;

    // API URL
    private static final String BASE_URL = "https://payroll.example/";
    /**
     * Receives the user_id as a form parameter and answers with JSON holding "success", "message"
     * and "data".
     */
    private static final String PROFILE_URL = BASE_URL + "api/profile.php";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views are bound first because setupSharedPreferences already writes to them and
        // loadProfilePicture needs profilePicture; prefs must be ready before loadProfileData
        // reads user_id.
        initializeViews(view);
        setupSharedPreferences();
        setupClickListeners();
        loadProfileData();
    }

    private void initializeViews(View view) {
        profilePicture = view.findViewById(R.id.profile_picture);
        userName = view.findViewById(R.id.user_name);
        roleTitle = view.findViewById(R.id.role_title);
        departmentTitle = view.findViewById(R.id.department_title);
        userEmail = view.findViewById(R.id.user_email);
        userContact = view.findViewById(R.id.user_contact);
        userStudentNumber = view.findViewById(R.id.user_student_number);
        userSection = view.findViewById(R.id.user_section);
        userStatus = view.findViewById(R.id.user_status);
        baseSalaryValue = view.findViewById(R.id.base_salary_value);
        departmentValue = view.findViewById(R.id.department_value);
        roleValue = view.findViewById(R.id.role_value);
        accountStatusValue = view.findViewById(R.id.account_status_value);
        createdAtValue = view.findViewById(R.id.created_at_value);
        btnLogout = view.findViewById(R.id.btn_logout);

        // Always two decimals with grouping, so 25000.5 prints as "₱25,000.50" and 0 prints as
        // "₱0.00".
        currencyFormat = new DecimalFormat("₱#,##0.00");

        // Progress Dialog
        progressDialog = new ProgressDialog(requireContext());
        progressDialog.setMessage("Loading profile...");
        // Not cancelable, so the user cannot dismiss it and interact with the screen while a load
        // is still pending.
        progressDialog.setCancelable(false);
    }

    private void setupSharedPreferences() {
        prefs = requireActivity().getSharedPreferences("user_prefs", Context.MODE_PRIVATE);

        // Load basic info from SharedPreferences (immediate display)
        setBasicInfoFromPrefs();
    }

    /**
     * Blank cached values leave the layout's own text in place rather than showing an empty label.
     */
    private void setBasicInfoFromPrefs() {
        String fullName = prefs.getString("full_name", "");
        String department = prefs.getString("department", "");
        String position = prefs.getString("position", "");
        String profilePicturePath = prefs.getString("profile_picture", "");

        if (!fullName.isEmpty()) {
            userName.setText(fullName);
        }
        if (!department.isEmpty()) {
            departmentTitle.setText("Department: " + department);
        }
        if (!position.isEmpty()) {
            roleTitle.setText("Role: " + position);
        }

        // Load profile picture immediately from SharedPreferences
        if (!profilePicturePath.isEmpty()) {
            loadProfilePicture(profilePicturePath);
        } else {
            Log.d("PROFILE_PICTURE", "No profile picture path in SharedPreferences");
        }
    }

    /**
     * Glide.with(this) ties the load to the fragment's lifecycle; the placeholder shows while
     * loading and again if the URL fails, and a null or empty path skips Glide entirely.
     */
    private void loadProfilePicture(String profilePicturePath) {
        if (profilePicturePath != null && !profilePicturePath.isEmpty()) {
            // Construct full URL for the image
            String fullImageUrl = constructImageUrl(profilePicturePath);

            Log.d("PROFILE_PICTURE", "Original path: " + profilePicturePath);
            Log.d("PROFILE_PICTURE", "Full URL: " + fullImageUrl);

            // Load image using Glide
            Glide.with(this)
                    .load(fullImageUrl)
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.ic_profile_placeholder)
                            .error(R.drawable.ic_profile_placeholder)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .centerCrop())
                    .into(profilePicture);
        } else {
            Log.d("PROFILE_PICTURE", "Setting default placeholder");
            profilePicture.setImageResource(R.drawable.ic_profile_placeholder);
        }
    }

    /**
     * Turns a stored path into a loadable URL, for example "/uploads/me.jpg" and "uploads/me.jpg"
     * both become BASE_URL plus "uploads/me.jpg". Surrounding spaces are trimmed first.
     */
    private String constructImageUrl(String profilePicturePath) {
        // Handle different possible path formats
        String path = profilePicturePath.trim();

        // If it's already a full URL, use it as is
        if (path.startsWith("http")) {
            return path;
        }

        // If it starts with a slash, remove it to avoid double slashes
        if (path.startsWith("/")) {
            return BASE_URL + path.substring(1);
        }

        // Otherwise, combine with base URL
        return BASE_URL + path;
    }

    private void loadProfileData() {
        progressDialog.show();

        // The same key is read again in getParams, so the value checked here is the one sent.
        String userId = prefs.getString("user_id", "");

        // Without a user_id no request is made, and the views keep whatever setBasicInfoFromPrefs
        // put there.
        if (userId.isEmpty()) {
            progressDialog.dismiss();
            Toast.makeText(requireContext(), "User not found. Please login again.", Toast.LENGTH_SHORT).show();
            return;
        }

        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                PROFILE_URL,
                response -> {
                    progressDialog.dismiss();
                    Log.d("PROFILE_API", "Response: " + response);

                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // A missing "success" key or a non-JSON body throws, which lands in the
                        // catch below and shows defaults.
                        if (jsonResponse.getBoolean("success")) {
                            updateUIWithJSON(jsonResponse);
                        } else {
                            // If "message" is absent this also throws, so the user sees the
                            // generic error toast instead.
                            String message = jsonResponse.getString("message");
                            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
                            showDefaultData();
                        }

                    } catch (JSONException e) {
                        Log.e("PROFILE_ERROR", "JSON Error: " + e.getMessage());
                        Toast.makeText(requireContext(), "Error loading profile data", Toast.LENGTH_SHORT).show();
                        showDefaultData();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    Log.e("PROFILE_ERROR", "Network Error: " + error.getMessage());

                    Toast.makeText(requireContext(), "Network error. Please check connection.", Toast.LENGTH_SHORT).show();
                    showDefaultData();
                }
        ) {
            // Volley calls this when the request is sent and encodes the map as a form body.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", prefs.getString("user_id", ""));
                Log.d("PROFILE_PARAMS", "Sending user_id: " + prefs.getString("user_id", ""));
                return params;
            }
        };

        // Tagged so that onDestroyView can cancel it
        stringRequest.setTag(this);
        // The queue is created per load and kept in the field so onDestroyView can cancel by the
        // tag set above.
        requestQueue = Volley.newRequestQueue(requireContext());
        requestQueue.add(stringRequest);
    }

    /**
     * Fields are filled in order, so a missing key part way through leaves the earlier views
     * updated. showDefaultData then overwrites only contact, status, account status and
     * created-at.
     */
    private void updateUIWithJSON(JSONObject jsonResponse) {
        try {
            JSONObject data = jsonResponse.getJSONObject("data");
            JSONObject personalInfo = data.getJSONObject("personal_info");
            JSONObject employmentInfo = data.getJSONObject("employment_info");

            // Update Personal Information
            userName.setText(personalInfo.getString("full_name"));
            userEmail.setText(personalInfo.getString("email"));
            userContact.setText(personalInfo.getString("contact"));
            userStudentNumber.setText(personalInfo.getString("student_no"));
            userSection.setText(personalInfo.getString("section"));
            userStatus.setText(personalInfo.getString("status"));

            // Update Employment Information
            roleTitle.setText("Role: " + employmentInfo.getString("role"));
            departmentTitle.setText("Department: " + employmentInfo.getString("department"));

            // Update Salary Information
            double monthlySalary = employmentInfo.getDouble("monthly_salary");
            // getDouble also accepts a numeric string, so "25000" or 25000 both format as
            // "₱25,000.00".
            baseSalaryValue.setText(currencyFormat.format(monthlySalary));

            departmentValue.setText(employmentInfo.getString("department"));
            // The header role text comes from "role" while this value view shows "position", so
            // the two can differ.
            roleValue.setText(employmentInfo.getString("position"));
            accountStatusValue.setText(employmentInfo.getString("account_status"));
            createdAtValue.setText(employmentInfo.getString("created_at"));

            // Load profile picture from API response
            if (personalInfo.has("profile_picture")) {
                // The picture field is optional; when present it is shown at once and cached for
                // the next immediate display from prefs.
                String profilePicturePath = personalInfo.getString("profile_picture");
                Log.d("PROFILE_PICTURE", "Received profile picture path from API: " + profilePicturePath);
                loadProfilePicture(profilePicturePath);

                // Update SharedPreferences with new profile picture path
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("profile_picture", profilePicturePath);
                // apply writes asynchronously, so the saved path is available to later reads from
                // this prefs object without blocking the UI thread.
                editor.apply();
                Log.d("PROFILE_PICTURE", "Updated SharedPreferences with new profile picture path");
            } else {
                Log.d("PROFILE_PICTURE", "No profile_picture field in API response");
            }

            Log.d("PROFILE_UPDATE", "Profile UI updated successfully");

        } catch (JSONException e) {
            Log.e("PROFILE_UPDATE", "Update error: " + e.getMessage());
            showDefaultData();
        }
    }

    /**
     * Used after every failed load, whether it is a network error, a server refusal or bad JSON.
     * Fields not reset here keep their cached or partly parsed values.
     */
    private void showDefaultData() {
        // Show placeholder values as fallback
        userContact.setText("Not available");
        userStatus.setText("Unknown");
        accountStatusValue.setText("Unknown");
        createdAtValue.setText("Not available");

        // Keep the profile picture loaded from SharedPreferences
        String profilePicturePath = prefs.getString("profile_picture", "");
        // Reloads the cached picture so a failed load does not leave the placeholder over an image
        // the user already had.
        if (!profilePicturePath.isEmpty()) {
            Log.d("PROFILE_PICTURE", "Using fallback profile picture from SharedPreferences: " + profilePicturePath);
            loadProfilePicture(profilePicturePath);
        } else {
            Log.d("PROFILE_PICTURE", "No fallback profile picture available");
        }
    }

    /**
     * The picture click only shows a toast; the logout button is the only action that changes
     * state.
     */
    private void setupClickListeners() {
        btnLogout.setOnClickListener(v -> logoutUser());

        profilePicture.setOnClickListener(v -> {
            Toast.makeText(requireContext(), "Profile Picture", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Clearing removes every key in "user_prefs", including user_id, so a later profile load stops
     * at the "User not found" path until login stores it again.
     */
    private void logoutUser() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear(); // Clear all user data
        editor.apply();

        // Close the hosting activity
        requireActivity().finish();

        Toast.makeText(requireContext(), "Logged out successfully", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroyView() {
        // The dialog holds the activity window, so it is dismissed here if the view goes away
        // while a load is still showing it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (requestQueue != null) {
            // Cancelling by tag drops any pending request before its callbacks can touch views
            // that no longer exist, and stop then halts the queue's dispatch threads.
            requestQueue.cancelAll(this);
            requestQueue.stop();
        }
        super.onDestroyView();
    }
}
