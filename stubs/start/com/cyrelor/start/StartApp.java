// The start command: runs the app under Robolectric (its host here) against the backend replacement,
// then saves a screenshot and prints the texts on screen. Run by the README's start command.
package com.cyrelor.start;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.cyrelor.reader.AppTest;
import com.cyrelor.reader.activities.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * A returning user (onboarding seen on the first launch), as every AppTest starts.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        MainActivity activity = launch(MainActivity.class, new Intent());
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        View root = root(activity);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
        for (String text : texts(root)) {
            if (!text.isEmpty()) {
                System.out.println(text);
            }
        }
    }
}
