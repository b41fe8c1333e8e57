/*
 * Drives the app's start against a DemoServer shared by the class, from the show dialog through
 * sync to the first screen opened. Most tests answer the dialog through server.answerShowDialog
 * and then check the next screen's intent, what was stored, or the latest dialog or toast. Screens
 * opened are closed after each test. One test swaps in a raw socket that holds back its reply, to
 * show the dialog does not block while the abbreviation is checked.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.EditText;

import com.talnora.android.followme.orshow.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The app's start: LaunchScreen's show dialog, the sync from the server, the screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Static because it is started and closed by the static class-level methods.
     */
    private static DemoServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = DemoServer.start();
    }

    @After
    public void closeScreens() throws Exception {
        DemoServer.closeScreens();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Test
    public void freshAppSyncsTheShowAndOpensTheDashboard() throws Exception {
        // nextScreen gives the intent that the dialog's answer started.
        Intent next = DemoServer.nextScreen(server.answerShowDialog("demo"));
        assertEquals(ScreenRendererActivity.class.getName(), next.getComponent().getClassName());
        // The intent names the screen to render through its "name" extra.
        assertEquals("dashboard", next.getStringExtra("name"));
        Context ctx = RuntimeEnvironment.getApplication();
        assertTrue(FMDatabase.isValidDatabase(ctx));
        assertEquals("demo", SyncEngine.abbreviation(ctx));
        // A non-empty fmid shows that the show server handed the app an id.
        assertTrue(SyncEngine.getFmid(ctx).length() > 0); // registered with the show server
    }

    @Test
    public void dashboardListsTheShowsMenuAndOpensAScreen() throws Exception {
        ScreenRendererActivity dashboard = server.dashboard();
        // The dashboard's HTML, as last loaded into its web view.
        String page = shadowOf((WebView) DemoServer.currentScreen(dashboard).getView().findViewById(R.id.webview))
                .getLastLoadDataWithBaseURL().data;
        String scheme = SyncEngine.urlscheme(dashboard);
        assertTrue(page.contains(scheme + "://events"));
        Fragment opened = DemoServer.tapLink(dashboard, scheme + "://screen?name=dashboard");
        assertTrue(opened instanceof ScreenRendererFragment);

        // A single-show app's settings deactivate the show: LaunchScreen asks for a show again.
        Fragment settings = DemoServer.tapLink(dashboard, scheme + "://settings");
        // clickSetting returns the clicked setting's label, so the first setting must be
        // "Deactivate Show".
        assertEquals("Deactivate Show", ShellTest.clickSetting(settings, 0));
        Intent launch = DemoServer.nextScreen(dashboard);
        // Deactivating clears the stored abbreviation.
        assertNull(SyncEngine.abbreviation(dashboard));
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        DemoServer.open(LaunchScreen.class, launch);
        // A new dialog with a username field is the show dialog asking for a show again.
        DemoServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.username) != null, 20000);
    }

    @Test
    public void lockedShowAsksForAnUnlockCodeFromItsFirstStartAndRefusesAWrongOne() throws Exception {
        Intent next = DemoServer.nextScreen(server.answerShowDialog("demo-locked"));
        // A locked show goes to UnlockActivity instead of the dashboard.
        assertEquals(UnlockActivity.class.getName(), next.getComponent().getClassName());

        UnlockActivity unlock = DemoServer.open(UnlockActivity.class, next);
        // The unlock form is the dialog UnlockActivity shows when it opens.
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.username)).setText("guest");
        ((EditText) form.findViewById(R.id.unlock_code)).setText("1234");
        form.findViewById(R.id.login_button).performClick();
        // The wait ends when any new dialog replaces the form.
        DemoServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != form, 20000);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("incorrect"));
        // A wrong code keeps the unlock screen open.
        assertFalse(unlock.isFinishing());
    }

    @Test
    public void wrongAbbreviationIsRejected() throws Exception {
        server.answerShowDialog("nosuchshow");
        // The toast comes after the server has answered, so this is a wait and not an immediate
        // assertion.
        DemoServer.idleUntil(() -> "Invalid abbreviation".equals(ShadowToast.getTextOfLatestToast()), 20000);

        // The dialog comes again; a custom server with no URL is refused before the abbreviation is checked.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.username)).setText("demo");
        // Custom server is ticked but its URL is left empty.
        dialog.findViewById(R.id.chkCustom).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The refusal toast is shown on the main thread, so one idle is enough and no wait is
        // needed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please Enter a custom url...", ShadowToast.getTextOfLatestToast());
        // Two toasts in all, the invalid abbreviation and the missing URL. The abbreviation was
        // not checked a second time.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void theShowDialogLetsGoWhileASlowServerChecksTheAbbreviation() throws Exception {
        // Port 0 makes the system pick a free port, which the URL is built from below.
        try (ServerSocket slow = new ServerSocket(0)) {
            // Holds the reply back until the test releases it.
            CountDownLatch answer = new CountDownLatch(1);
            // An array, so the lambda can write to it.
            boolean[] answered = {false};
            // Serves one connection and replies only after the latch opens or 30 seconds pass.
            // Inside this method the local name server shadows the class's DemoServer field.
            Thread server = new Thread(() -> {
                try (Socket s = slow.accept()) {
                    answer.await(30, TimeUnit.SECONDS);
                    answered[0] = true;
                    // An HTTP/1.0 404 with an empty body. The socket closes when its try block
                    // ends.
                    s.getOutputStream().write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes("US-ASCII"));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            server.start();
            DemoServer.open(LaunchScreen.class, null);
            DemoServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) dialog.findViewById(R.id.username)).setText("demo");
            dialog.findViewById(R.id.chkCustom).performClick();
            ((EditText) dialog.findViewById(R.id.etCustomUrl)).setText("http://127.0.0.1:" + slow.getLocalPort());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // idle() returns while the reply is still held back.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(answered[0]); // the screen did not wait for the server
            // Releases the reply. The 404 then ends in the same "Invalid abbreviation" toast as an
            // unknown show.
            answer.countDown();
            DemoServer.idleUntil(() -> "Invalid abbreviation".equals(ShadowToast.getTextOfLatestToast()), 20000);
        }
    }

    @Test
    public void newerRequiredAppVersionAsksForTheUpdate() throws Exception {
        // This show sets a required app version newer than the running app's.
        server.answerShowDialog("demo-update");
        // String.valueOf keeps the wait going, rather than throwing, while the latest dialog has
        // no title.
        DemoServer.idleUntil(() -> "An update is required".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 20000);
    }
}
