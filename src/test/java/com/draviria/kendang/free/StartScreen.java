/*
 * A command-line tool run through the Robolectric runner. main stores the screen name in the
 * system property screen and runs start with JUnitCore, exiting with 0 on success and 1 otherwise.
 * start switches to landscape, asks the package manager for the app's launcher activities and
 * builds the one whose class name ends with that name, using a launcher intent. It then prints the
 * view tree, draws the decor view into a bitmap and writes it as a PNG. An unknown name fails with
 * a list of the entries found.
 */
package com.draviria.kendang.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (no test; surefire does not run it): opens the manifest's launcher entry named
 * on the command line the way the launcher does, in landscape, prints its views and saves what it
 * shows as target/screens/&lt;Screen&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    public static void main(String[] args) {
        // KetipungKidal is used when no argument is given. The name travels in a system property
        // because JUnitCore creates the instance itself.
        System.setProperty("screen", args.length > 0 ? args[0] : "KetipungKidal");
        Result result = new JUnitCore().run(StartScreen.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen");
        // Set before any activity is built, so the screen inflates its landscape resources.
        RuntimeEnvironment.setQualifiers("+land");
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        StringBuilder entries = new StringBuilder();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            String name = info.activityInfo.name;
            entries.append(' ').append(name.substring(name.lastIndexOf('.') + 1));
            // Matching on "." plus the name stops a suffix match; for example, Tamborin would not
            // match a class named MyTamborin.
            if (name.endsWith("." + screen)) {
                Intent intent = new Intent(launcher).setClassName(app, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
                // Idling runs work posted to the main thread during setup before the tree is read
                // and drawn.
                shadowOf(Looper.getMainLooper()).idle();
                View root = activity.getWindow().getDecorView();
                print(root, "");
                // The bitmap takes the decor view's laid-out size; NATIVE graphics mode makes draw
                // produce real pixels.
                Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(shot));
                File png = new File("target/screens/" + screen + ".png");
                png.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(png)) {
                    shot.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("saved " + png);
                // Returns at the first match, so falling out of the loop means no entry matched.
                return;
            }
        }
        throw new IllegalArgumentException("no launcher entry " + screen + "; the launcher entries are:" + entries);
    }

    private static void print(View view, String indent) {
        // Views with an id of 0 or less, such as View.NO_ID (-1), have no resource name, so none
        // is printed.
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String label = view.getContentDescription() != null ? " (" + view.getContentDescription() + ")" : "";
        String shown = view.getVisibility() == View.VISIBLE ? "" : " hidden";
        System.out.println(indent + view.getClass().getSimpleName() + id + text + label + shown
                + " [" + (int) view.getX() + "," + (int) view.getY() + " " + view.getWidth() + "x" + view.getHeight() + "]");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level of nesting adds two spaces of indent.
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
