/*
 * Tests the launch screen startTime, which syncs the clock with a time host, stores the synced
 * time and opens the next screen. launch builds the screen from a MAIN intent, and synced reads
 * the stored time back. A fresh install leads to Settaggio, a confirmed record leads to OnePage
 * plus a setiua call, and unreachable hosts leave a reload button that tries each host in turn
 * before falling back to the device clock.
 */
package com.dornera.timbappnfc_b;

import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StartTimeTest extends ServiceTest {

    static ActivityController<startTime> launch(String... hosts) {
        Intent main = new Intent(Intent.ACTION_MAIN).setClassName(app(), startTime.class.getName());
        ActivityController<startTime> c = Robolectric.buildActivity(startTime.class, main);
        // The hosts field is replaced before setup(), which creates the activity, so the screen
        // uses these hosts and not its own.
        if (hosts.length > 0) c.get().hosts = hosts;
        return c.setup();
    }

    static long synced() {
        return utility.readPreferencesData(app());
    }

    @Test
    public void freshInstallSyncsTheClockAndOpensSettaggio() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
        startTime screen = launch().get();
        waitFor("the sync", screen::isFinishing);
        // Syncing must leave the default time zone unchanged. The stored time must be within two
        // hours (7,200,000 ms) of the device clock.
        assertEquals("the device's zone stays", "Europe/Rome", TimeZone.getDefault().getID());
        assertTrue(((TextView) screen.findViewById(R.id.txtmsg)).getText().toString().startsWith("Orario Sincronizzato!"));
        assertTrue(Math.abs(synced() - System.currentTimeMillis()) < 2 * 3600 * 1000);
        Intent next = nextStarted();
        assertEquals(Settaggio.class.getName(), next.getComponent().getClassName());
        assertEquals("0", next.getStringExtra("id"));
    }

    @Test
    public void confirmedRecordSendsTheIuaAndOpensOnePage() {
        register("Rossi", "Anna", "B100", R.id.rbusata_OU);
        String iua = ws.iuaFor("B100");
        startTime screen = launch().get();
        waitFor("the sync", screen::isFinishing);
        assertEquals(OnePage.class.getName(), nextStarted().getComponent().getClassName());
        waitFor("setiua", () -> ws.calls.contains("setiua {\"iua\":\"" + iua + "\",\"versione\":\"1.0\"}"));
    }

    @Test
    public void withoutTimeServerReloadTriesEachHostThenTakesTheDeviceTime() {
        // Hosts under ".invalid" never resolve, so each attempt fails. The reload label counts
        // hosts tried over the total, "(0/2)" and then "(1/2)".
        startTime screen = launch("no-time-1.invalid", "no-time-2.invalid").get();
        Button reload = screen.findViewById(R.id.btnreload);
        waitFor("the first host to fail", reload::isEnabled);
        assertEquals("Sincronizza orario (0/2)", reload.getText().toString());
        reload.setEnabled(false);
        // A success that returns "0" re-enables reload just as a failure does, so a zero time
        // counts as no time.
        screen.asynResultdataora.onResultSuccess(true, "0");
        idle();
        assertTrue("a zero time lets reload try the next host", reload.isEnabled());
        reload.performClick();
        assertEquals("Sincronizza orario (1/2)", reload.getText().toString());
        waitFor("the second host to fail", reload::isEnabled);
        assertEquals(0, synced());

        // With automatic time turned off, reload only shows a toast asking to turn it on and
        // starts nothing.
        Settings.System.putString(app().getContentResolver(), Settings.System.AUTO_TIME, "0");
        reload.performClick();
        assertEquals("Impostare data/ora e fuso orario in modo automatico", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        Settings.System.putString(app().getContentResolver(), Settings.System.AUTO_TIME, "1");
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
        // Once both hosts have failed again, the next reload takes the device time, stores it and
        // opens Settaggio.
        for (int host = 1; host <= 2; host++) {
            reload.performClick();
            waitFor("host " + host + " to fail", reload::isEnabled);
        }
        reload.performClick();
        waitFor("the device time", screen::isFinishing);
        assertTrue(Math.abs(synced() - System.currentTimeMillis()) < 2 * 3600 * 1000);
        assertEquals(Settaggio.class.getName(), nextStarted().getComponent().getClassName());
    }
}
