/*
 * Signs a user in. A click on the button runs login(), which posts the trimmed email and the
 * password as form fields through a Volley queue made in onCreate and parses the answer as JSON.
 * On success, saveUser copies the user object into "user_prefs", and then MainActivity starts. A
 * refusal toasts the server's message, while an unreadable answer or a network failure toasts a
 * fixed text. The queue lives as long as the activity, and onDestroy stops it.
 */
package com.lanvatra;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: posts the sign-in form to LOGIN_URL and, once the server accepts it, stores the
 * user in "user_prefs" under the keys that the fragments read and opens MainActivity above itself,
 * so that the profile's logout, which finishes MainActivity, comes back here.
 */
public class LoginActivity extends AppCompatActivity {

    private static final String LOGIN_URL = "https://payroll.example/api/login.php";
    /**
     * Each key is copied from the server's user object; a key the object lacks is stored as an
     * empty string, because optString does not throw.
     */
    private static final String[] USER_KEYS = {"user_id", "email", "first_name", "last_name",
            "full_name", "monthly_salary", "department", "position", "profile_picture"};

    private EditText loginName, loginPassword;
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        loginName = findViewById(R.id.loginName);
        loginPassword = findViewById(R.id.loginPassword);
        Button btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(v -> login());
        // One queue serves every click, so repeated sign-ins share its dispatcher threads instead
        // of making new ones.
        requestQueue = Volley.newRequestQueue(this);
    }

    private void login() {
        // Only the email is trimmed: spaces around a password are sent as typed.
        String email = loginName.getText().toString().trim();
        String password = loginPassword.getText().toString();

        // Volley delivers both listeners on the main thread, so they may show toasts and start
        // activities directly.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, LOGIN_URL,
                response -> {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // A missing or non-boolean "success", a missing "user" on success, or a
                        // missing "message" on refusal throws JSONException, which lands in the
                        // catch below; in that case nothing is stored and nothing starts.
                        if (jsonResponse.getBoolean("success")) {
                            saveUser(jsonResponse.getJSONObject("user"));
                            // The user is stored before the start, and this activity is not
                            // finished, so it stays beneath MainActivity.
                            startActivity(new Intent(this, MainActivity.class));
                        } else {
                            Toast.makeText(this, jsonResponse.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(this, "Error reading server response", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(this, "Network error. Please check connection.", Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("email", email);
                params.put("password", password);
                return params;
            }
        };

        requestQueue.add(stringRequest);
    }

    private void saveUser(JSONObject user) {
        SharedPreferences.Editor editor = getSharedPreferences("user_prefs", MODE_PRIVATE).edit();
        for (String key : USER_KEYS) {
            editor.putString(key, user.optString(key));
        }
        // apply updates the in-memory preferences at once and writes to disk later, so
        // MainActivity, started right after, already reads the new values.
        editor.apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue ends its dispatcher threads with the activity; the tests count those
        // threads to check that no queue is left running.
        requestQueue.stop();
    }
}
