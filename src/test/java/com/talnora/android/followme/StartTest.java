package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The app's start: LaunchScreen's show dialog, the sync from the server, the screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static DemoServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = DemoServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Test
    public void freshAppSyncsTheShowAndOpensTheDashboard() throws Exception {
        Intent next = DemoServer.nextScreen(server.answerShowDialog("demo"));
        assertEquals(ScreenRendererActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("dashboard", next.getStringExtra("name"));
        Context ctx = RuntimeEnvironment.getApplication();
        assertTrue(FMDatabase.isValidDatabase(ctx));
        assertEquals("demo", SyncEngine.abbreviation(ctx));
    }

    @Test
    public void wrongAbbreviationIsRejected() throws Exception {
        server.answerShowDialog("nosuchshow");
        DemoServer.idleUntil(() -> "Invalid abbreviation".equals(ShadowToast.getTextOfLatestToast()), 20000);
    }
}
