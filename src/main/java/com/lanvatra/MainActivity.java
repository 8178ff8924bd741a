/*
 * Shows one fragment at a time in fragment_container. Each bottom-navigation selection builds a
 * new fragment for its item and replaces the current one without using the back stack, so Back
 * does not step through tabs. The dashboard is shown on first creation.
 */
package com.lanvatra;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/** Hosts the five screens in fragment_container, one for each item of the bottom navigation. */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        BottomNavigationView bottomNavigation = findViewById(R.id.bottom_navigation);
        bottomNavigation.setOnItemSelectedListener(item -> {
            showFragment(fragmentFor(item.getItemId()));
            return true;
        });

        // On recreation, the fragment manager restores the fragment that was shown; showing a
        // dashboard here as well would replace it.
        if (savedInstanceState == null) {
            showFragment(new DashboardFragment());
        }
    }

    /**
     * Any id not matched below, nav_dashboard included, yields a new DashboardFragment.
     */
    private Fragment fragmentFor(int itemId) {
        if (itemId == R.id.nav_attendance) return new AttendanceFragment();
        if (itemId == R.id.nav_payroll) return new PayrollFragment();
        if (itemId == R.id.nav_loans) return new LoanFragment();
        if (itemId == R.id.nav_profile) return new ProfileFragment();
        return new DashboardFragment();
    }

    /**
     * commit is asynchronous and runs on a later pass of the main looper, which is why callers
     * must idle it or execute pending transactions before they read the container.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit();
    }
}
