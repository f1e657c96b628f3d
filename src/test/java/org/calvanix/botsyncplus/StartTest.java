/*
 * Runs the first start end to end: reset, launch through InitActivity with storage permissions
 * granted, then check the main screen's welcome label while no connection exists. In native
 * graphics mode the window's decor view is drawn into an ARGB bitmap of its laid-out size. The
 * bitmap is written as PNG to target/main-screen.png, and the absolute path is printed.
 */
package org.calvanix.botsyncplus;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.calvanix.botsyncplus.activities.NavigationActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The README's start: launches the app as Android does, allows the storage permissions, reaches
 * the main screen and saves what it shows as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startReachesMainScreenWithWelcome() throws Exception {
        Harness.reset();
        NavigationActivity navigation = Harness.start();

        TextView welcome = navigation.findViewById(R.id.label_welcome);
        assertNotNull("the welcome help shows while there is no connection", welcome);
        assertEquals("Welcome!", welcome.getText().toString());

        View decor = navigation.getWindow().getDecorView();
        // This relies on the layout pass done by start(), because a width or height of zero would
        // make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png").getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen saved to " + png);
    }
}
