/*
 * Builds a real preferences screen from R.xml.preferences in an activity and checks that
 * CustomCheckboxPreference's bound title view shows its title and may wrap onto more than one
 * line. It also binds the preference to a bare layout with no title view, which must not throw.
 */
package com.quatefen.sadsongs;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    /**
     * The README's example.
     */
    public static class Preferences extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
        }
    }

    @Test
    public void aLongTitleWrapsOnceTheLibraryHasBoundIt() {
        ActivityController<FragmentActivity> controller =
                Robolectric.buildActivity(FragmentActivity.class);
        // The theme is set before setup, so the fragment's views inflate with it when the activity
        // is created.
        controller.get().setTheme(R.style.PreferencesTheme);
        FragmentActivity activity = controller.setup().get();
        Preferences preferences = new Preferences();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, preferences).commitNow();
        // Running the main looper's pending tasks lets the list lay out its rows, so getChildAt
        // below finds a bound row.
        shadowOf(Looper.getMainLooper()).idle();

        CustomCheckboxPreference checkbox =
                (CustomCheckboxPreference) preferences.findPreference("download_over_mobile_data");
        // The first row of the list is taken to be the download_over_mobile_data checkbox.
        TextView title = (TextView) preferences.getListView().getChildAt(0)
                .findViewById(android.R.id.title);
        assertEquals(checkbox.getTitle().toString(), title.getText().toString());
        // More than one line allowed is what lets a long title wrap instead of being cut off.
        assertTrue(title.getMaxLines() > 1);

        // A layout without a title view binds too.
        checkbox.onBindViewHolder(
                PreferenceViewHolder.createInstanceForTests(new FrameLayout(activity)));
    }
}
