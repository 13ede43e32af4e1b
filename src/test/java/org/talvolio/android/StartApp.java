/*
 * Once the login form is on screen, the screen is captured: the window's decor view is drawn into
 * a bitmap of its own size and saved to disk as PNG.
 */
package org.talvolio.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import app.auth.LoginFragment;
import support.AppHarness;

/**
 * The README's start command, not a test (no assertions; excluded from the normal test run):
 * starts the content server stand-in, launches TalvoLio under Robolectric from the project's own
 * manifest and resources on a TV-sized screen, lets the start flow run and writes the screen to
 * target/screen.png. With no stored account the start ends on the login page.
 * Run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHarness.startServer();
        // launch with no stored account, so the start flow ends at the login form.
        TalvoLio activity = AppHarness.launch();
        // the start flow: initialize (7), login (11) -> no stored account -> the login form
        AppHarness.waitFor(() -> LoginFragment.current != null && LoginFragment.current.formLayout != null
                && LoginFragment.current.formLayout.isShown());
        // Three more seconds of looper time let work posted after the form appeared run before the
        // draw.
        AppHarness.idle(3000);

        View screen = activity.getWindow().getDecorView();
        // NATIVE graphics mode lets this draw produce real pixels in an ARGB_8888 bitmap the size
        // of the window.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png").getAbsoluteFile();
        // Creates the target directory if needed; a directory that already exists is fine.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of the start: " + png);
    }
}
