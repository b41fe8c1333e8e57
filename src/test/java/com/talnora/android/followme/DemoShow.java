package com.talnora.android.followme;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

/**
 * The demo show (stubs/show) as the app holds it after its first sync: the show chosen in the
 * "Prefs" settings as LaunchScreen's dialog stores them, pointing at the stand-in server, then the
 * app's own SyncEngine.sync.
 */
final class DemoShow {
    private static DemoServer server;

    static Context synced() throws Exception {
        // Started lazily once per JVM and closed by a shutdown hook, not per test class.
        if (server == null) {
            server = DemoServer.start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::close));
        }
        Context ctx = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the values are stored before sync runs.
        ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("fm_abbreviation", "demo")
                .putBoolean("staging", true).putString("customStagingAPIUrl", server.url).commit();
        UserDatabase.getDatabase(ctx).close(); // an earlier test's user database stays cached otherwise
        // A one-element array, because the callback lambda can only capture effectively final
        // locals.
        boolean[] done = {false};
        SyncEngine.sync(ctx, () -> done[0] = true, true, true);
        DemoServer.idleUntil(() -> done[0], 60000);
        // The sync log is the failure message, so a broken sync shows why.
        assertTrue(SyncEngine.getSyncLog(), FMDatabase.isValidDatabase(ctx));
        FMDatabaseConveniences.resetTrackCache(); // as LaunchScreen.syncDone does after a sync
        return ctx;
    }
}
