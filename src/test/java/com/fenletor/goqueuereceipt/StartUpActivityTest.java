package com.fenletor.goqueuereceipt;

import android.app.Activity;

import com.fenletor.AppTestBase;
import com.fenletor.common.GoQueueApplication;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartUpActivityTest extends AppTestBase {

    @Test
    public void launcherFetchesConfigAndOpensKiosk() {
        assertTrue(app instanceof GoQueueApplication);
        Activity splash = launch();
        assertTrue(splash instanceof StartUpActivity);
        assertTrue(splash.isFinishing());
        Activity kiosk = followNextStarted();
        assertEquals(MainActivity.class, kiosk.getClass());
    }
}
