/*
 * Checks the profile screen: the details and picture loaded from the server, the logout, and a
 * refused load. Each test signs in, opens the profile tab and waits for the load to end, using the
 * email line, which fills only then, or the refusal toast as its sign.
 */
package com.lanvatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends AppTestBase {

    @Test
    public void showsTheUsersDetailsAndPictureFromTheServer() {
        MainActivity main = signInAsMaria();
        View view = open(main, R.id.nav_profile).requireView();

        // The name is checked before the load is awaited, so it is expected to be shown without
        // the server's answer.
        assertEquals("Maria Santos", text(view, R.id.user_name));
        await(() -> !text(view, R.id.user_email).isEmpty());
        assertEquals("Role: Employee", text(view, R.id.role_title));
        assertEquals("Department: Finance", text(view, R.id.department_title));
        assertEquals("maria@lanvatra.test", text(view, R.id.user_email));
        assertEquals("0917 555 0101", text(view, R.id.user_contact));
        assertEquals("2021-00123", text(view, R.id.user_student_number));
        assertEquals("BSA-4A", text(view, R.id.user_section));
        assertEquals("Regular", text(view, R.id.user_status));
        assertEquals("₱30,000.00", text(view, R.id.base_salary_value));
        assertEquals("Finance", text(view, R.id.department_value));
        assertEquals("Accountant", text(view, R.id.role_value));
        assertEquals("Active", text(view, R.id.account_status_value));
        assertEquals("2024-06-01", text(view, R.id.created_at_value));
        // Sign-in stored the picture's path, which the screen uses to fetch the image.
        assertEquals("uploads/maria.png", prefs(main).getString("profile_picture", null));

        // Glide replaces the placeholder with the picture that it fetched from the server
        ImageView picture = view.findViewById(R.id.profile_picture);
        await(() -> picture.getDrawable() != null
                && shadowOf(picture.getDrawable()).getCreatedFromResId() != R.drawable.ic_profile_placeholder);
    }

    @Test
    public void logoutClearsTheUserAndReturnsToSignIn() {
        MainActivity main = signInAsMaria();
        View view = open(main, R.id.nav_profile).requireView();
        // The load is allowed to end first, so no answer arrives after the activity starts
        // finishing.
        await(() -> !text(view, R.id.user_email).isEmpty());

        view.findViewById(R.id.btn_logout).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Logout removes every key from "user_prefs", not only the ones sign-in wrote.
        assertTrue(prefs(main).getAll().isEmpty());
        // Finishing MainActivity uncovers the sign-in screen that started it.
        assertTrue(main.isFinishing());
        assertEquals("Logged out successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusalShowsItsMessageAndTheDefaults() {
        MainActivity main = signInAsUnknownUser();
        View view = open(main, R.id.nav_profile).requireView();

        await(() -> "User not found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Not available", text(view, R.id.user_contact));
        assertEquals("Unknown", text(view, R.id.account_status_value));
        // After a refusal the name line is still filled, while contact and status fall back to
        // their defaults.
        assertFalse(text(view, R.id.user_name).isEmpty());
    }
}
