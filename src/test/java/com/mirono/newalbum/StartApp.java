/*
 * Runs under a JUnit test only to get a Robolectric host and asserts nothing. The cache service is
 * created and bound by hand before the activity starts, then started services are drained: each
 * playlist manager intent runs on a new service until it stops itself, and one second of looper
 * time after each intent lets the activity react, which may queue the next intent for the loop.
 */
package com.mirono.newalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric, its host here: launches Audio548706, runs the services it starts
 * as Android would, prints the track titles the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        Audio548706 activity = Robolectric.buildActivity(Audio548706.class).setup().get();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(Audio548706_PlaylistManager.class.getName())) {
                Service service = Robolectric.buildService(Audio548706_PlaylistManager.class, intent).create().startCommand(0, 1).get();
                // Unlike MainScreenTest's await, this loop has no time limit.
                while (!shadowOf(service).isStoppedBySelf()) {
                    Thread.sleep(10);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        ListView list = activity.findViewById(R.id.track_list);
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println((i + 1) + ". " + list.getItemAtPosition(i));
        }
        // Drawn outside a frame, the panel's finished fade would restart at its first, opaque step.
        activity.findViewById(R.id.loading_panel).clearAnimation();
        View root = activity.getWindow().getDecorView();
        // NATIVE graphics mode makes the canvas draw real pixels at the decor view's laid-out
        // size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }
}
