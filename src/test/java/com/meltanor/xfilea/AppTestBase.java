package com.meltanor.xfilea;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubserver.StubFileServer;

/**
 * Shared set-up for the screen tests: a stand-in file server on 127.0.0.1 serving a temporary
 * folder, the main screen's saved settings pointing at it, and helpers that run the main looper
 * while the app's worker threads talk to the server.
 */
public abstract class AppTestBase {
    /**
     * JUnit creates and deletes this folder around each test, so no served file carries over from
     * one test to the next.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    protected File root;
    protected StubFileServer server;

    @Before
    public void startServer() throws IOException {
        root = temp.newFolder("served");
        // The port the server really listens on is read back through getFtpPort in settings, so
        // the value passed here is never assumed.
        server = StubFileServer.start(root, 0);
    }

    @After
    public void stopServer() {
        // The server is null when start failed in the @Before step, so the guard stops a second
        // exception from hiding the first.
        if (server != null) {
            server.close();
        }
    }

    /** Writes a file under the served folder and returns it. */
    protected File serve(String path, String text) throws IOException {
        File file = new File(root, path);
        // This creates missing parent folders, so nested paths such as "a/d07/c.txt" can be served
        // in one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The main screen's settings as saved: licence accepted, server and user of the stand-in. */
    protected SharedPreferences.Editor settings(String user, String password) {
        Context context = RuntimeEnvironment.getApplication();
        // The editor is returned uncommitted so a test can add more keys, such as backup mode, and
        // then commit everything at once.
        return context.getSharedPreferences("XFILE", 0).edit()
                .putInt("License_num", 2)
                .putString("Server_Address", "127.0.0.1")
                .putInt("Server_Port", server.getFtpPort())
                .putString("Server_Username", user)
                .putString("Server_Password", password);
    }

    /** Runs the main looper until the condition holds, letting worker threads go on. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The caller gets a 20-second limit in total; after that the assertion fails with the
        // given description.
        long end = System.currentTimeMillis() + 20000;
        // Idle first: a click posted through a dialog starts its task (and sets busy) only then.
        shadowOf(Looper.getMainLooper()).idle();
        // Each pass runs the pending main-thread messages and then sleeps 10 ms so worker threads
        // can make progress before the condition is checked again.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is restored rather than swallowed, and the loop keeps
                // waiting.
                Thread.currentThread().interrupt();
            }
        }
        // One more idle lets callbacks posted just as the condition became true finish before the
        // test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the main screen, presses Login and opens the file browser it asks for. */
    protected ActivityController<FtpActivity> login() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.loginButton.performClick();
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<FtpActivity> controller = Robolectric.buildActivity(FtpActivity.class, started).setup();
        FtpActivity ftp = controller.get();
        // Login is complete once no task is busy and the first listing has at least one row.
        waitFor("the first listing", () -> !ftp.busy && ftp.items.size() > 0);
        return controller;
    }

    /**
     * Long-presses a row of the file list: builds its context menu, picks the item with that title
     * (fails when the menu does not offer it) and hands it to onContextItemSelected.
     */
    protected static void pickContextItem(FtpActivity ftp, int row, int titleId) {
        // The menu info carries the row as both position and id, with no view attached, which is
        // what the activity reads to know which entry was pressed.
        android.widget.AdapterView.AdapterContextMenuInfo info =
                new android.widget.AdapterView.AdapterContextMenuInfo(null, row, row);
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(ftp);
        // A dynamic proxy gives onCreateContextMenu a ContextMenu and forwards each call to the
        // RoboMenu, so the test can read back the items the activity added.
        ftp.onCreateContextMenu((android.view.ContextMenu) java.lang.reflect.Proxy.newProxyInstance(
                AppTestBase.class.getClassLoader(), new Class<?>[] {android.view.ContextMenu.class},
                (proxy, method, args) -> method.invoke(menu, args)), ftp.listView, info);
        String title = ftp.getString(titleId);
        org.robolectric.fakes.RoboMenuItem offered = menu.findMenuItem(title);
        org.junit.Assert.assertNotNull("no menu item " + title, offered);
        // A fresh item with the offered id is passed in, and its getMenuInfo is overridden so the
        // handler sees the same row info the menu was built with.
        ftp.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(offered.getItemId()) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    /** Grants what FtpActivity.checkPermissions asks for on SDK 35: notifications, media, all-files access. */
    protected static void grantStorageAccess() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS", "android.permission.READ_MEDIA_IMAGES",
                "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO");
        // The external directory is placed under the app's cache folder, so it changes with each
        // test run's application.
        org.robolectric.shadows.ShadowEnvironment.addExternalDir(app.getCacheDir().getPath() + "/ext");
        // The all-files-access op number is read through reflection and allowed for this app's own
        // uid and package.
        int op = android.app.AppOpsManager.class.getField("OP_MANAGE_EXTERNAL_STORAGE").getInt(null);
        shadowOf((android.app.AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(op,
                android.os.Process.myUid(), app.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
    }

    /** Position of the entry with that name in the file list, -1 when it is not listed. */
    protected static int rowOf(FtpActivity ftp, String name) {
        // A linear scan that returns the first match; row 0 is included in the scan.
        for (int i = 0; i < ftp.items.size(); i++) {
            if (ftp.items.get(i).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
