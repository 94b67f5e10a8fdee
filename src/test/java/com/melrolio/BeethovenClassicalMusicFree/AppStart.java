package com.melrolio.BeethovenClassicalMusicFree;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app in its host, Robolectric: the screen the "screen" property names (Audio451538
 * when none) is started from its launcher entry, and a picture of it is saved as
 * target/SCREEN.png. Run with: mvn -B test -Dtest=AppStart -Dscreen=Audio451538
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        String screen = System.getProperty("screen", "Audio451538");
        Activity activity = new AppHost().launch(screen).get();
        View window = activity.getWindow().getDecorView();
        // The decor view is measured and laid out by hand at 720x1280, so the picture has that
        // size on any host display.
        window.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 720, 1280);
        Bitmap picture = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        // GraphicsMode NATIVE makes draw paint real pixels; without it the picture would come out
        // blank.
        window.draw(new Canvas(picture));
        // target must already exist, as it does under Maven; each run overwrites the file.
        File file = new File("target", screen + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
