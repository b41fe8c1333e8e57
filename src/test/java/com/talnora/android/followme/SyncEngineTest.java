package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The show's translations, as every screen's text goes through them. */
@RunWith(RobolectricTestRunner.class)
public class SyncEngineTest {

    @Test
    @Config(qualifiers = "fr")
    public void textIsTranslatedIntoTheDevicesLanguage() throws Exception {
        Context ctx = DemoShow.synced();
        assertEquals("Programme", SyncEngine.localizeString(ctx, "Schedule", "Schedule"));
        assertEquals("Intervenants", SyncEngine.localizeString(ctx, "Speakers", "Speakers", "Events")); // the screen's own wording
        assertEquals("Speakers", SyncEngine.localizeString(ctx, "Speakers", "Speakers")); // only the Events wording exists
        assertEquals("Programme et Exposants", SyncEngine.localizeTemplate(ctx, "%%Schedule%% et %%Exhibitors%%", null));
    }
}
