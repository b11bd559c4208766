/*
 * A manual run rather than an assertion test. It builds the launcher activity and lets its started
 * services finish. It then prints every non-empty text in the view tree depth-first and renders
 * the decor view into a PNG.
 */
package com.belbevex.nellakharismaalbum;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on its host: launches the launcher activity under Robolectric with the playlist
 * file -Dplaylist names (else the arrays' placeholder tracks), lets it load its playlist, prints
 * the texts on the screen and writes a screenshot to -Dscreenshot (target/screenshot.png).
 * Run it with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
  @Test
  public void start() throws Exception {
    String playlist = System.getProperty("playlist");
    if (playlist != null) {
      // Copied before the activity is built, so its first load finds this file instead of saving
      // the arrays' playlist.
      Files.copy(Paths.get(playlist), RuntimeEnvironment.getApplication()
          .getFileStreamPath(PlayerActivity.PLAYLIST_FILE).toPath());
    }
    Activity activity = Robolectric.buildActivity(Audioplayer_1602607648_cc0938afd5.class)
        .setup().get();
    Android.runStartedServices();
    View screen = activity.getWindow().getDecorView();
    print(screen);
    Bitmap bitmap =
        Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    // NATIVE graphics mode makes this draw real pixels rather than Robolectric's stubbed canvas.
    screen.draw(new Canvas(bitmap));
    String file = System.getProperty("screenshot", "target/screenshot.png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: " + file);
  }

  private static void print(View view) {
    // Buttons extend TextView, so their labels print too; empty texts are skipped and only
    // ViewGroups are descended into.
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println(((TextView) view).getText());
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
