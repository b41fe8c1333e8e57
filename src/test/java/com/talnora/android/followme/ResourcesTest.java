package com.talnora.android.followme;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.talnora.android.followme.orshow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own resources reach the host: a layout inflates through the generated R with its views. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void showDialogLayoutInflatesWithItsViews() {
        Context ctx = RuntimeEnvironment.getApplication();
        View v = LayoutInflater.from(ctx).inflate(R.layout.abbr_dialog, null);
        assertTrue(v.findViewById(R.id.username) instanceof EditText);
        assertTrue(v.findViewById(R.id.unlock_code) instanceof EditText);
        assertTrue(v.findViewById(R.id.etCustomUrl) instanceof EditText);
        assertTrue(v.findViewById(R.id.chkCustom) instanceof CheckBox);
        assertTrue(v.findViewById(R.id.toggleRot) instanceof ToggleButton);
    }
}
