/*
 * Starts the app session and launches it. It then draws the window's decor view into a bitmap,
 * writes the bitmap as a PNG, and prints the file path together with the sign-in screen's class
 * and the stub server's URL. The session is stopped in all cases, even when launching, drawing or
 * saving fails.
 */
package com.ixlevan.android.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's start: starts the server replacement, points the app's URL settings at it, runs the manifest's
 * launcher activity in Robolectric until it shows the sign-in screen, and saves that screen as
 * target/start.png. Not a test of the suite (its name keeps it out); the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppSession session = AppSession.start();
        try {
            View screen = session.launch().getWindow().getDecorView();
            // Each side is at least 1, because Bitmap.createBitmap rejects a zero width or height,
            // which a view that has not been laid out would report.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The target directory must already exist, or FileOutputStream throws
            // FileNotFoundException.
            File out = new File("target/start.png");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                // PNG is lossless, so the quality value has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("Saved " + out.getAbsolutePath() + " showing " + session.loginScreen().getClass().getName()
                    + ", server at " + stubserver.Main.url());
        } finally {
            // Stopping in finally shuts the session down even when launching, drawing or writing
            // the file throws.
            session.stop();
        }
    }
}
