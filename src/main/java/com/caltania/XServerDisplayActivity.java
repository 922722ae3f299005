/*
 * The app's start: shows the X server's display with the touchpad, lays the HUD and the soft
 * keyboard over it, starts the link to the game's bridge and the macro engine, and joins them.
 */
package com.caltania;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.caltania.core.AppUtils;
import com.caltania.widget.TouchpadView;
import com.caltania.xserver.XServer;

public class XServerDisplayActivity extends Activity {
    private XServer xServer;
    private SkybladeMobileHudView hudView;
    private SkybladeMobileKeyboard keyboard;
    private SkybladeBridgeReceiver bridgeReceiver;
    private SkybladeMacroEngine macroEngine;
    private SkybladeHudOverlayController overlayController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        xServer = new XServer(800, 600);
        FrameLayout root = new FrameLayout(this);
        TouchpadView touchpad = new TouchpadView(this);
        root.addView(touchpad, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        hudView = new SkybladeMobileHudView(this, xServer, touchpad, true);
        root.addView(hudView);
        setContentView(root);

        keyboard = new SkybladeMobileKeyboard(this, xServer);
        // Without the floating KB button, which would cover top icons 2 and 3; the login pill's
        // Keyboard button and the chat controls open the keyboard.
        keyboard.attach(root, false);

        bridgeReceiver = new SkybladeBridgeReceiver();
        bridgeReceiver.start();
        macroEngine = new SkybladeMacroEngine(this, hudView, bridgeReceiver);
        overlayController = new SkybladeHudOverlayController(this, root, hudView, keyboard, macroEngine, bridgeReceiver);

        hudView.setKeyboard(keyboard);
        hudView.setMacroEngine(macroEngine);
        hudView.setOverlayController(overlayController);
        hudView.setBridgeReceiver(bridgeReceiver);
        keyboard.setHudView(hudView);
        keyboard.setBridgeReceiver(bridgeReceiver);
        keyboard.setOnVisibilityListener(hudView::setTemporarilyHiddenForKeyboard);
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            keyboard.onImeVisibilityChanged(insets.isVisible(WindowInsets.Type.ime()));
            return insets;
        });
        hudView.setOnAnyTouchCallback(() -> AppUtils.hideSystemUI(this));
        macroEngine.setListener((running, status) -> overlayController.onMacroStateChanged());
    }

    @Override
    protected void onDestroy() {
        macroEngine.destroy();
        bridgeReceiver.stop();
        super.onDestroy();
    }

    public XServer getXServer() { return xServer; }
    public SkybladeMobileHudView getHudView() { return hudView; }
    public SkybladeMobileKeyboard getKeyboard() { return keyboard; }
    public SkybladeBridgeReceiver getBridgeReceiver() { return bridgeReceiver; }
    public SkybladeMacroEngine getMacroEngine() { return macroEngine; }
}
