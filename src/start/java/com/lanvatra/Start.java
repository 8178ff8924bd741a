/*
 * Runs as a JUnit test under Robolectric with native graphics so the screen can really be drawn.
 * It starts ApiServer on the file named by the "data" property and finds the launcher activity
 * through the package manager. It then takes the activity through its setup lifecycle, idles the
 * main looper, draws the window's decor view into a bitmap and saves that as a PNG. The server is
 * stopped in finally, even if launching, drawing or writing throws.
 */
package com.lanvatra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import server.ApiServer;

/**
 * The start command (see README): starts the server replacement from stubs/, launches the app's
 * launcher activity under Robolectric, the host, and writes what the screen shows to a PNG file
 * (-Dscreen, target/screen.png unless given).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        ApiServer server = ApiServer.start(Paths.get(System.getProperty("data", "stubs/data.json")));
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // The component name comes from the manifest, so the class is loaded by name, and the
            // cast is unchecked.
            Class<? extends Activity> launcherClass =
                    (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(launcherClass, launcher).setup().get();
            // Runs the posted work, such as layout and any answers already delivered, so the
            // drawing shows the settled screen.
            shadowOf(Looper.getMainLooper()).idle();

            View screen = activity.getWindow().getDecorView();
            // createBitmap rejects a zero width or height, so the decor view must have been laid
            // out by setup and idling.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            String file = System.getProperty("screen", "target/screen.png");
            try (OutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to " + file);
        } finally {
            server.stop();
        }
    }
}
