package com.calmetro.bangtabs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.calmetro.bangtabs.activity.SixLineActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import me.evtatia.app.player.decorate.multipleRows.ProRecycleView;

/**
 * The start run, not a test (the normal test run skips it): mvn -B -ntp test -Dtest=AppRun.
 * Starts the API stand-in, launches the manifest's launcher activity, lets its lists load and
 * writes the screen to target/screens/main.png. With -Dsong=N it then taps row N of the hot list
 * and writes the tab player's screen, once the song is shown, to target/screens/player.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRun {

    @Test
    public void run() throws Exception {
        StubServer.start();
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> start =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(start, launcher).setup().get();
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        StubServer.waitFor(() -> list.getCount() > 0);
        screen(activity, "main");

        String row = System.getProperty("song");
        if (row != null) {
            int position = Integer.parseInt(row);
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
            Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Activity player = Robolectric.buildActivity(SixLineActivity.class, open).setup().get();
            final ProRecycleView tab = (ProRecycleView) player.findViewById(R.id.id_recyclerview_mult);
            StubServer.waitFor(() -> tab.getBeatCounts() > 0);
            screen(player, "player");
        }
    }

    /** Lets the main looper run a while (layout, drawing), then writes target/screens/NAME.png. */
    static File screen(Activity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written: " + file.getAbsolutePath());
        return file;
    }
}
