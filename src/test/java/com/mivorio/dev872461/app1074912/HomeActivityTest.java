/*
 * Builds HomeActivity through its full lifecycle, clicks the list row whose title is the
 * Website803762 screen title, and checks that the next started activity targets the Website803762
 * class.
 */
package com.mivorio.dev872461.app1074912;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void opensTheChosenScreen() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView screens = (ListView) home.findViewById(R.id.screens);
        String[] titles = home.getResources().getStringArray(R.array.home_screen_titles);
        // The row is found by its title rather than by a fixed position, so it still matches if
        // the order of the screen list changes.
        int website = java.util.Arrays.asList(titles).indexOf(home.getString(R.string.Website803762_activity_title));
        shadowOf(screens).performItemClick(website);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Website803762.class.getName(), started.getComponent().getClassName());
    }
}
