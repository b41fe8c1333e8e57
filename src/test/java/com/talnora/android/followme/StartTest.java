package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.EditText;

import com.talnora.android.followme.orshow.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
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
        assertTrue(SyncEngine.getFmid(ctx).length() > 0); // registered with the show server
    }

    @Test
    public void dashboardListsTheShowsMenuAndOpensAScreen() throws Exception {
        ScreenRendererActivity dashboard = server.dashboard();
        String page = shadowOf((WebView) DemoServer.currentScreen(dashboard).getView().findViewById(R.id.webview))
                .getLastLoadDataWithBaseURL().data;
        String scheme = SyncEngine.urlscheme(dashboard);
        assertTrue(page.contains(scheme + "://events"));
        Fragment opened = DemoServer.tapLink(dashboard, scheme + "://screen?name=dashboard");
        assertTrue(opened instanceof ScreenRendererFragment);
    }

    @Test
    public void lockedShowRefusesAnUnlockCode() throws Exception {
        DemoServer.nextScreen(server.answerShowDialog("demo-locked"));
        Intent next = DemoServer.nextScreen(Robolectric.buildActivity(LaunchScreen.class).setup().get());
        assertEquals(UnlockActivity.class.getName(), next.getComponent().getClassName());

        UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class, next).setup().get();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.username)).setText("guest");
        ((EditText) form.findViewById(R.id.unlock_code)).setText("1234");
        form.findViewById(R.id.login_button).performClick();
        DemoServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != form, 20000);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("incorrect"));
        assertFalse(unlock.isFinishing());
    }

    @Test
    public void wrongAbbreviationIsRejected() throws Exception {
        server.answerShowDialog("nosuchshow");
        DemoServer.idleUntil(() -> "Invalid abbreviation".equals(ShadowToast.getTextOfLatestToast()), 20000);
    }
}
