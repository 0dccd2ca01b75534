/*
 * Builds MainActivity under Robolectric, lets six seconds of main-looper time pass, then draws the
 * window's decor view into a bitmap and saves it as a PNG.
 */
package com.beltanor.playp2p;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app under Robolectric, its host here, and writes the first screen to
 * target/first-screen.png. Not a test: the test command leaves it out; README names its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the pictures come in one a second
        for (int i = 0; i < 6; i++) {
            // Each call advances the paused main looper's clock by one second and runs whatever
            // was posted for that time.
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        }
        View window = activity.getWindow().getDecorView();
        // NATIVE graphics mode makes draw produce real pixels. A decor view with zero width or
        // height would make createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder is missing.
        File file = new File("target/first-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("first screen: " + file.getAbsolutePath());
    }
}
