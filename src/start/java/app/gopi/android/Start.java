package app.gopi.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: the app as a phone runs it, with Robolectric as its host. The server's
 * address (-Dserver, the stand-in's by default) goes into the stored "server" setting, MainActivity
 * is launched as the launcher does, and what the screen shows is printed, with a screenshot in
 * target/screen.png. Run: mvn -q test -Dtest=Start -Dserver=http://127.0.0.1:8080
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private WebView web;

    @Test public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("gopi", Context.MODE_PRIVATE).edit().putString("server", System.getProperty("server", "http://127.0.0.1:8080")).commit();
        View screen = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get().getWindow().getDecorView();
        show(screen, false);
        // The session check runs on the app's network thread and answers on the main looper.
        for (int i = 0; i < 100 && shadowOf(web).getLastLoadedUrl() == null; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        System.out.println("Page: " + shadowOf(web).getLastLoadedUrl());
        show(screen, true);
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Screenshot: target/screen.png");
    }
    /** Finds the WebView and, with print, prints the texts that are shown. */
    private void show(View v, boolean print) {
        if (v instanceof WebView) web = (WebView) v;
        else if (v instanceof TextView && v.isShown() && print) System.out.println("Text: " + ((TextView) v).getText());
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) show(((ViewGroup) v).getChildAt(i), print);
    }
}
