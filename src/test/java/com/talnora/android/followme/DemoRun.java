package com.talnora.android.followme;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * README's run command: the real LaunchScreen on a fresh install, with the show server stand-in running.
 * Answers the show dialog as a new user would, lets the app sync, follows it to the screen it opens,
 * prints each screen's visible text and saves a PNG of it under target/screens/. Then starts the app
 * again, which opens from the synced data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DemoRun {
    @Test
    public void run() throws Exception {
        // The server is closed when the block exits, so later test classes always get a new
        // process and port.
        try (DemoServer server = DemoServer.start()) {
            System.out.println("== Show server stand-in on " + server.url);
            // Set the demo.show system property to sync a different show; without it the
            // abbreviation is "demo".
            LaunchScreen launch = server.answerShowDialog(System.getProperty("demo.show", "demo"));
            show("1-launch", launch);
            follow("2", DemoServer.nextScreen(launch));

            System.out.println("== Second start, from the synced data");
            // Nothing is answered here: with the synced data in place, the launch screen is
            // expected to go straight to its next screen.
            LaunchScreen again = DemoServer.open(LaunchScreen.class, null);
            follow("3", DemoServer.nextScreen(again));
            // Ends every screen the run opened, so the static broadcast manager and user database
            // do not carry over into other tests.
            DemoServer.closeScreens();
        }
    }

    private static void follow(String step, Intent intent) throws Exception {
        // Only ScreenRendererActivity is built as its own class; any other target is built as a
        // plain Activity.
        Class<? extends Activity> type = intent.getComponent().getClassName().equals(ScreenRendererActivity.class.getName())
                ? ScreenRendererActivity.class : Activity.class;
        Activity screen = DemoServer.open(type, intent);
        // The condition is always true, so this runs exactly one idle pass of the main looper,
        // letting the new screen's posted work finish before it is drawn.
        DemoServer.idleUntil(() -> true, 1000);
        // The name is the step plus the class's simple name, e.g. "2-ScreenRendererActivity", with
        // "-" and the intent's name extra added when it has one.
        show(step + "-" + intent.getComponent().getShortClassName().replaceAll(".*\\.", "")
                + (intent.hasExtra("name") ? "-" + intent.getStringExtra("name") : ""), screen);
    }

    static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        System.out.println("== Screen " + name + " (" + activity.getClass().getSimpleName() + ")");
        System.out.println(text.toString().trim());
        // A window that has not been laid out reports 0 × 0, so a 480 × 800 canvas is used instead
        // to keep createBitmap from failing.
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Filling the bitmap with white first keeps transparent parts of the window from saving as
        // black or clear pixels.
        bitmap.eraseColor(Color.WHITE);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void collectText(View v, StringBuilder out) {
        // Skips INVISIBLE and GONE views along with their whole subtree, so hidden text is never
        // printed.
        if (v.getVisibility() != View.VISIBLE) return;
        // WebView is checked before ViewGroup because it is one; a WebView's text comes from the
        // HTML it was given, not from any child views.
        if (v instanceof WebView) {
            ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) v).getLastLoadDataWithBaseURL();
            if (page != null) {
                // Script and style blocks are removed first, since Html.fromHtml would otherwise
                // keep their contents as text. Runs of whitespace and U+FFFC object placeholders
                // around a line break then collapse into one newline.
                out.append(Html.fromHtml(page.data.replaceAll("(?s)<(script|style)[^>]*>.*?</\\1>", "")).toString()
                        .replaceAll("[\\uFFFC\\s]*\\n[\\uFFFC\\s]*", "\n")).append('\n');
            }
        } else if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.append(t).append('\n');
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectText(g.getChildAt(i), out);
        }
    }
}
