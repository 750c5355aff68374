package com.mivorio.dev413647.app930293;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start (README), not a test: surefire leaves it out. It plays Android's part and no more:
 * it starts the screen that -Dscreen names (Audio495628 unless given) from the manifest's launcher
 * entry, runs the services that the screen starts and binds, prints what the screen shows and writes
 * a PNG of it under target/. The tracks come from the stand-in media server that the start command
 * runs beside it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenLauncher {

    @Test
    public void launch() throws Exception {
        String name = System.getProperty("screen", "Audio495628");
        ScreenHarness harness = new ScreenHarness();
        Activity screen = harness.start(Class.forName(getClass().getPackage().getName() + "." + name)
                .asSubclass(Activity.class));

        System.out.println("== " + name + ": " + screen.getTitle());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  row " + i + ": " + text(row, R.id.row_title) + "  [" + text(row, R.id.row_state) + "]");
        }
        View controls = screen.findViewById(R.id.music_controls);
        System.out.println("  track: " + text(controls, R.id.track_title) + "  " + text(controls, R.id.time_current)
                + " / " + text(controls, R.id.time_total));
        StringBuilder buttons = new StringBuilder();
        describeButtons(controls, buttons);
        System.out.println("  controls:" + buttons);

        View window = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File png = new File("target", name + ".png").getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: " + png);
        harness.close();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The shown buttons, each by its word. */
    private static void describeButtons(View view, StringBuilder buttons) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ImageView && view.getContentDescription() != null) {
            buttons.append(" [").append(view.getContentDescription()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describeButtons(((ViewGroup) view).getChildAt(i), buttons);
            }
        }
    }
}
