/*
 * Runs the app from its launcher activity against the local server, then shows what the final
 * screen holds, without asserting anything. It prints the activity's class name, the action bar
 * title when one is shown, and the text of every visible view. It also renders the window into a
 * bitmap with native graphics, centres the latest showing dialog on top and saves the result as a
 * PNG.
 */
package com.norlano.totalcarcare;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README, "Commands"): starts the server replacement, launches the launcher
 * activity and follows the activities it starts, then prints what is on screen and writes
 * target/start-screen.png (the -DbuildDir folder when given). Excluded from the normal test run; run with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The server must be running before startApp, because the splash screen syncs with it.
        TestSupport.startServer();
        Activity activity = TestSupport.startApp();

        System.out.println("Écran : " + activity.getClass().getSimpleName());
        ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
        // The title is printed only when the activity has a support action bar and that bar is
        // showing.
        if (bar != null && bar.isShowing()) {
            System.out.println("Titre : " + bar.getTitle());
        }
        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        // The bitmap matches the decor view's laid-out size, in 32-bit ARGB.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // A dialog has its own window, outside the activity's decor view, so it is printed and
        // drawn separately.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            System.out.println("Dialogue :");
            printTexts(window);
            // Centring offset: a 320-pixel-wide screen with a 280-pixel dialog translates by (320
            // - 280) / 2 = 20 pixels.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        // The folder comes from the buildDir system property and defaults to "target", relative to
        // the working directory.
        File png = new File(System.getProperty("buildDir", "target"), "start-screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so Android ignores the quality value 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Image : " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped in full.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                System.out.println("  " + text.getText());
            } else if (view instanceof EditText && text.getHint() != null) {
                System.out.println("  [" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited depth-first in their order within the group, which is the order
            // of the printed lines.
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
