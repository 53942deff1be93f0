package com.dorrira.app.moment.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dorrira.app.moment.Phone;
import com.dorrira.app.moment.R;
import com.dorrira.app.moment.ui.fragment.HColorFragment;
import com.dorrira.app.moment.ui.fragment.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void opensOnTheColourPageWithCoreServiceBoundAndScanning() throws Exception {
        Phone phone = new Phone();
        MainActivity activity = phone.start().get();

        HomeFragment home = (HomeFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.horizontal_pager + ":1");
        assertTrue(home.isResumed());
        assertTrue(home.getChildFragmentManager().findFragmentById(R.id.home_content) instanceof HColorFragment);
        assertNotNull(activity.findViewById(R.id.home_color_picker));
        assertEquals(phone.core.getLedManager(), activity.getLedManager());
        assertEquals(1, shadowOf(phone.adapter).getLeScanCallbacks().size());
    }
}
