package com.caltania;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class XServerDisplayActivityTest {
    private ActivityController<XServerDisplayActivity> controller;
    private GameLink game;

    @Before
    public void setUp() throws Exception {
        controller = Robolectric.buildActivity(XServerDisplayActivity.class).setup();
        game = new GameLink();
    }

    @After
    public void tearDown() {
        game.close();
        controller.pause().stop().destroy();
    }

    @Test
    public void inGameStateShowsAndHidesTheHud() throws Exception {
        XServerDisplayActivity activity = controller.get();
        SkybladeMobileHudView hud = activity.getHudView();
        JSONObject state = GameLink.sampleState();
        game.send(activity.getBridgeReceiver(), state);
        assertTrue(hud.isHudVisible());
        state.put("inGame", false);
        game.send(activity.getBridgeReceiver(), state);
        assertFalse(hud.isHudVisible());
    }
}
