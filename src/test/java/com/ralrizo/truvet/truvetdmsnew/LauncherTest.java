/*
 * The app's start is checked in two steps: the launcher intent is resolved through the package
 * manager to show the manifest points it at LoginActivity, then that activity is built from the
 * same intent. After checking that the login fields and button are visible, the test draws the
 * window into a bitmap and saves it as a PNG. NATIVE graphics mode makes the drawing produce real
 * pixels rather than empty stubs.
 */
package com.ralrizo.truvet.truvetdmsnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The app's start: the manifest's launcher opens the login screen. Saves it as target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest extends AppTest {

    @Test
    public void launcherShowsLoginScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // resolveActivity returns null when nothing matches, which makes the next line throw and
        // fails the test.
        ResolveInfo launcher = context.getPackageManager().resolveActivity(main, 0);
        assertEquals(LoginActivity.class.getName(), launcher.activityInfo.name);

        // setup() runs the activity through create, start, resume and visible, so the views are
        // laid out and have a real size before the screen is drawn.
        Activity activity = Robolectric.buildActivity(LoginActivity.class, main).setup().get();
        EditText phone = activity.findViewById(R.id.login_phone);
        EditText password = activity.findViewById(R.id.login_password);
        assertTrue(phone.isShown());
        assertTrue(password.isShown());
        assertTrue(activity.findViewById(R.id.login_button).isShown());

        View screen = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this relies on the layout done by
        // setup().
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory and needs a target folder there; for PNG
        // the quality value 100 has no effect because the format is lossless.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
