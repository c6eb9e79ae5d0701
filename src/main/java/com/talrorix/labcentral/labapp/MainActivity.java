package com.talrorix.labcentral.labapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.talrorix.labcentral.labapp.beacon.BeaconRangingActivity;
import com.talrorix.labcentral.labapp.dashboard.DashboardFragment;
import com.talrorix.labcentral.labapp.feed.FeedFragment;
import com.talrorix.labcentral.labapp.labminder.notifications.LabMinderMessageFragment;
import com.talrorix.labcentral.labapp.labscheduler.LabSchedulerFragment;
import com.talrorix.labcentral.labapp.push.AzureNotificationListener;
import com.talrorix.labcentral.labapp.settings.SettingsActivity;
import com.talrorix.labcentral.labapp.settings.SettingsFragment;
import com.talrorix.labcentral.labapp.settings.UnifiedSettingsFragment;

/**
 * The main screen: the dashboards, with the menu leading to the LabMinder inbox, the test
 * requests, the feeds and the settings. A launcher start goes through the login wizard, which
 * rechecks a stored login and opens this screen again.
 */
public class MainActivity extends BeaconRangingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        boolean loggedIn = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(LabUtils.PREFERENCE_KEY_LOGGED_IN, false);
        if (!loggedIn || Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsFragment.class.getName());
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            startActivity(intent);
            finish();
            return;
        }
        LabUtils.setSupportActionBar(this);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new DashboardFragment()).commit();
            // A tapped push names a LabMinder message, which the inbox opens.
            if (getIntent().hasExtra(AzureNotificationListener.testRequestNotificationId)) {
                getSupportFragmentManager().beginTransaction().replace(R.id.container, new LabMinderMessageFragment()).addToBackStack(null).commit();
            }
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        return SettingsFragment.isNetworkAvailable(context);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_dashboards:
                showDashboards();
                return true;
            case R.id.nav_labminder:
                show(new LabMinderMessageFragment());
                return true;
            case R.id.nav_labscheduler:
                show(new LabSchedulerFragment());
                return true;
            case R.id.nav_feeds:
                show(new FeedFragment());
                return true;
            case R.id.nav_settings:
                show(new UnifiedSettingsFragment());
                return true;
            case R.id.nav_preferences:
                // The settings by category: connection, and the LabMinder, beacon and plot ones.
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case android.R.id.home:
                // The back arrow that the screens set on the toolbar.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Puts a screen over the dashboards; Back and the toolbar arrow return to them.
     */
    private void show(Fragment fragment) {
        showDashboards();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
    }

    /**
     * Closes every screen put over the dashboards.
     */
    private void showDashboards() {
        getFragmentManager().popBackStackImmediate(null, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void onBackPressed() {
        // The test request details are a framework fragment over the list: they close first,
        // through their toolbar arrow's handler, which gives the list its title back.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            ViewGroup toolbar = findViewById(R.id.toolbar);
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                if (toolbar.getChildAt(i) instanceof ImageButton) {
                    toolbar.getChildAt(i).performClick();
                }
            }
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            // The wizard that opened this screen lies beneath it.
            finishAffinity();
        }
    }
}
