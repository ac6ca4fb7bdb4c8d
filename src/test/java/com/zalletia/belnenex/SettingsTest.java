package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zalletia.wiselink.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Settings and about. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsOpenAboutWithTheVersionAndBackCloses() throws Exception {
        Phone.setUp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops the activities MainActivity started on its own, so the next one read is the
        // settings screen.
        shadowOf(main).clearNextStartedActivities();
        Phone.tap(main, R.id.ll_setting);
        // Settings are started for a result, so they are read from the for-result queue.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The Wi-Fi entry is hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.settings_wifi).getVisibility());

        settings.findViewById(R.id.settings_about).performClick();
        Intent about = shadowOf(settings).getNextStartedActivity();
        AboutActivity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("Version 1.0", ((TextView) aboutScreen.findViewById(R.id.version)).getText().toString());

        // Back must finish the settings screen.
        settings.findViewById(R.id.settings_back).performClick();
        assertTrue(settings.isFinishing());
    }
}
