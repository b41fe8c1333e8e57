package com.talnora.android.followme;

import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.talnora.android.followme.orshow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void appLayoutInflatesWithItsViews() {
        Context ctx = RuntimeEnvironment.getApplication();
        View v = LayoutInflater.from(ctx).inflate(R.layout.launch_screen, null);
        assertNotNull(v);
    }
}
