/*
 * Helpers for acting on framework preference screens as a user does. fragment locates the
 * SettingsFragment an activity shows. click finds a preference's row in the fragment's list and
 * taps it. enter builds on click to type into an EditTextPreference dialog and confirm it. The
 * main looper is idled around each action so posted UI work has run before the caller asserts.
 */
package com.talrorix.labcentral.labapp.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

/** Taps and typing on a preference screen, as a user does them. */
public final class Prefs {
    private Prefs() {
    }

    public static SettingsFragment fragment(Activity activity) {
        // This searches the framework FragmentManager, not the support one, and returns the first
        // match.
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof SettingsFragment) {
                return (SettingsFragment) f;
            }
        }
        throw new AssertionError("no settings shown");
    }

    /** Taps the row of the preference with this key. */
    public static void click(PreferenceFragment fragment, String key) {
        // Idling first lets any pending rebuild of the list finish before its rows are searched.
        shadowOf(Looper.getMainLooper()).idle();
        Preference preference = fragment.findPreference(key);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by identity with the Preference object, not by key.
            if (adapter.getItem(i) == preference) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(key + " is not shown");
    }

    /** Taps a text preference, types the text into its dialog and taps OK. */
    public static void enter(PreferenceFragment fragment, String key, String text) {
        click(fragment, key);
        // The dialog is opened by click, so getEditText and getDialog refer to the one now
        // showing.
        EditTextPreference preference = (EditTextPreference) fragment.findPreference(key);
        preference.getEditText().setText(text);
        ((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
