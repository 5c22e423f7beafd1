package com.selnevik.egoTimer;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start. It plays the device: launches preMain as the home screen's launcher does (or the
 * screen that -Dscreen names), grants the permissions the app asks for (-Dpermissions=deny denies
 * them), follows every screen that a screen opens, and prints each screen's visible texts and
 * writes its screenshot to target/start/.
 *
 * <pre>
 *   mvn -q -B test -Dtest=StartApp
 *   mvn -q -B test -Dtest=StartApp -Dpermissions=deny
 *   mvn -q -B test -Dtest=StartApp -Dscreen=ToDoList      (a class under com.selnevik.egoTimer, e.g. Cal._Calendar)
 * </pre>
 *
 * The app's data stays in the test's sandbox: every run is a new install.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() {
        AppHost.startStubs();
        AppHost host = new AppHost();
        host.shotDir = new File("target/start");
        // This leaves only this run's screenshots. listFiles gives null while target/start does
        // not exist yet.
        File[] old = host.shotDir.listFiles();
        if (old != null) {
            for (File f : old) {
                f.delete();
            }
        }
        // Any value but "deny", including none, grants the permissions.
        host.grantPermissions = !"deny".equals(System.getProperty("permissions"));

        String screen = System.getProperty("screen", "");
        Intent intent;
        if (screen.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(host.app(), preMain.class);
        } else {
            // A name starting with "com." is taken whole. Otherwise it gets the app's package, so
            // "Cal._Calendar" becomes "com.selnevik.egoTimer.Cal._Calendar".
            String name = screen.startsWith("com.") ? screen : "com.selnevik.egoTimer." + screen;
            intent = new Intent().setClassName(host.app(), name);
        }
        host.run(intent);
    }
}
