/*
 * A single Robolectric test that reuses Phone's helpers to reach the same ready state as the
 * first-launch test, then reports the screen twice: as a text dump from the recursive print and as
 * a bitmap drawn from the decor view. Drawing real pixels relies on the native graphics mode.
 */
package com.obvevo.freechatapplication;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start (README): opens MainActivity against the stand-in, waits for the anonymous name
 * and the group chat's online count, prints the screen and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp extends Phone {

    @Test
    public void run() throws Exception {
        final MainActivity main = openMain();
        final DatabaseHelper dh = new DatabaseHelper(app);
        final TextView count = (TextView) main.findViewById(R.id.onlineUserCount);
        // waitFor idles the looper and starts requested services between checks, failing after 20
        // seconds.
        waitFor(() -> dh.getConfig("anon_username") != null && count.length() > 0);

        System.out.println("Anonymous name from the stand-in: " + dh.getConfig("anon_username"));
        System.out.println("Screen: " + main.getTitle());
        print(main.getWindow().getDecorView(), "  ");

        View root = main.getWindow().getDecorView();
        // The size comes from the layout done by setup(); a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws if target/ does not exist under the working directory.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }

    private static void print(View view, String indent) {
        // Returning here also skips the whole subtree of a hidden or gone view.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field with a hint still prints, e.g. an EditText with hint "Message" gives
            // "EditText: (Message)"; an empty view without a hint prints nothing.
            if (text.length() > 0 || text.getHint() != null) {
                String shown = text.length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
                System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The indent is passed on unchanged, so every line shares one indent and nesting
                // is not shown.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
