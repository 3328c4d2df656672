package com.agrohi.nomus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void opensWithItsParts() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Start", ((TextView) activity.findViewById(R.id.filter_button)).getText().toString());
        assertEquals("Stopped", activity.status.getText().toString());
        assertEquals(View.GONE, activity.setupPanel.getVisibility());
        assertTrue(activity.dumpStatus.getText().toString().contains("not allowed"));
    }
}
