/*
 * Launches the app the way a device launcher would and records what its first screen shows, both
 * as printed text and as a PNG. The launcher activity is found through the package manager rather
 * than named in code, so the test follows whatever the manifest declares. After setup, the main
 * looper is run once so posted work can land. Then the decor view and any dialog still showing are
 * walked for text and drawn into one bitmap the size of the configured screen, with the dialog
 * centred over a dimmed copy of the screen.
 */
package com.xj.go_chess;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The start (README: mvn -Pstart test): the host's part only. Robolectric has created
 * MyApplication; this starts the stand-in server, launches the manifest's launcher activity
 * through its launcher intent, prints the texts on screen and saves target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Calling get() first starts the server and sets the system properties the app reads for
        // its server address, so this must happen before the activity is built.
        System.out.println("stand-in server: " + ServerSupport.get().url());
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // resolveActivity returns null if the manifest has no launcher activity, and the next line
        // would then throw a NullPointerException.
        ResolveInfo info = context.getPackageManager().resolveActivity(launcher, 0);
        launcher.setClassName(context, info.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // and are attached to a window.
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        // A condition that is already true makes await idle the main looper exactly once and
        // return, which runs whatever the activity posted during setup.
        ServerSupport.await(() -> true);

        View screen = activity.getWindow().getDecorView();
        // This is null when no dialog has been created; a dialog that was created and then
        // dismissed is filtered out below by isShowing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        printTexts(screen);
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog ==");
            printTexts(dialog.getWindow().getDecorView());
        }

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // With mdpi density one dp is one pixel, so the w360dp-h780dp qualifiers give a 360 by 780
        // pixel bitmap.
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(screen, canvas, metrics.widthPixels, metrics.heightPixels, false);
        if (dialog != null && dialog.isShowing()) {
            // Alpha 120 out of 255 darkens the screen to roughly half brightness, as behind a
            // dialog.
            canvas.drawColor(Color.argb(120, 0, 0, 0));
            // The dialog gets 90% of the width (360 * 9 / 10 = 324 px) and at most the full
            // height, then it is centred.
            draw(dialog.getWindow().getDecorView(), canvas, metrics.widthPixels * 9 / 10, metrics.heightPixels, true);
        }
        // FileOutputStream throws if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/start-screen.png");
    }

    private static void printTexts(View view) {
        // Both INVISIBLE and GONE views stop the walk, so nothing inside a hidden container is
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextView subclasses, so their labels and contents are
        // printed too; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    /** Lays the window's view out at the given size and draws it, centred when asked. */
    private static void draw(View view, Canvas canvas, int width, int height, boolean centred) {
        // Full-screen drawing fixes both dimensions. A centred dialog is fixed only in width and
        // may be shorter than the canvas.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, centred ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY));
        // Drawing uses the layout bounds, so a view that was measured but never laid out would
        // draw nothing.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        canvas.save();
        if (centred) {
            // For a 324 px wide dialog on the 360 px canvas, the x offset is (360 - 324) / 2 = 18
            // px; the y offset is likewise half of the height left over.
            canvas.translate((canvas.getWidth() - view.getMeasuredWidth()) / 2f,
                    (canvas.getHeight() - view.getMeasuredHeight()) / 2f);
        }
        // save and restore keep the translation from carrying over to later drawing on the same
        // canvas.
        view.draw(canvas);
        canvas.restore();
    }
}
