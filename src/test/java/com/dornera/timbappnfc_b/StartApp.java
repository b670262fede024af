package com.dornera.timbappnfc_b;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command (start.sh): opens the launcher as Android does and prints what it shows.
 * Its name keeps it out of the test run; start.sh runs it against the stand-ins it started.
 */
public class StartApp extends AppTest {

    @Test
    public void launcher() {
        Intent main = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        startTime screen = Robolectric.buildActivity(startTime.class, main).setup().get();
        waitFor("the clock to sync", () -> screen.isFinishing());
        System.out.println("startTime: " + ((TextView) screen.findViewById(R.id.txtmsg)).getText());
        System.out.println("opened: " + nextStarted().getComponent().getShortClassName());
    }
}
