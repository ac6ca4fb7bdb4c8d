package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.LayoutInflater;

import com.zalletia.wiselink.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Every layout of the app inflates (the screens' tests check the view types their code casts to). */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // list() returns null when the directory is not found from the working directory, and the
        // length check then throws.
        String[] layouts = new File("src/main/res/layout").list();
        // This pins the number of layouts, so adding or removing a layout file fails here until
        // the count changes.
        assertEquals(25, layouts.length);
        for (String layout : layouts) {
            String name = layout.replace(".xml", "");
            // Each file's name must match an R.layout field. A missing field throws
            // NoSuchFieldException.
            int id = R.layout.class.getField(name).getInt(null);
            assertNotNull(name, LayoutInflater.from(activity).inflate(id, null));
        }
    }
}
