package com.caltania;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.caltania.bridge.GameBridgeStandIn;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: runs XServerDisplayActivity in Robolectric while the game-bridge stand-in
 * sends stubs/sample-state.json, then prints the X events and bridge commands and writes
 * target/hud.png. Run by name only: mvn test -Dtest=HudLauncher
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HudLauncher {
    @Test
    public void start() throws Exception {
        ActivityController<XServerDisplayActivity> controller = Robolectric.buildActivity(XServerDisplayActivity.class).setup();
        XServerDisplayActivity activity = controller.get();
        GameBridgeStandIn bridge = new GameBridgeStandIn("stubs/sample-state.json", SkybladeBridgeReceiver.DEFAULT_PORT, 4000);
        Thread bridgeThread = new Thread(bridge);
        bridgeThread.start();
        for (int i = 0; i < 60; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // A tap on the ground clicks there; two taps on a mob lock it, then attack it.
        View hud = activity.getHudView();
        for (float[] p : new float[][]{{400, 120}, {452, 228}, {452, 228}}) {
            GameLink.tap(hud, p[0], p[1]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        bridgeThread.join();

        View window = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/hud.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("X events: " + activity.getXServer().getEvents());
        System.out.println("Bridge commands: " + bridge.getCommands());
        System.out.println("Wrote target/hud.png (" + shot.getWidth() + "x" + shot.getHeight() + ")");
        controller.pause().stop().destroy();
    }
}
