/*
 * Covers the screens outside the day-centre flow. One test opens every activity in the manifest
 * with a shared set of extras; for screens that have a myThread field, it checks that the thread
 * stops after destroy. Other tests cover Guida's clock and close button, Login's demo buttons and
 * the use they store, and TestLettoreNFC's tag id display. text and use are helpers that other
 * test classes import statically.
 */
package com.dornera.timbappnfc_b;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class OlderScreensTest extends AppTest {

    @Test
    public void everyScreenOfTheManifestOpensAndStopsItsClockWhenClosed() throws Exception {
        ActivityInfo[] screens = app().getPackageManager()
                .getPackageInfo(app().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // The test fails whenever a screen is added to or removed from the manifest.
        assertEquals(21, screens.length);
        for (ActivityInfo a : screens) {
            // A single intent carries every extra the screens may read, including both spellings
            // of the person and code keys.
            Intent i = new Intent().setClassName(app(), a.name)
                    .putExtra("time", "0").putExtra("id", "0")
                    .putExtra("Beneficiario", "Rossi Anna").putExtra("CodicePAI", "PAI1")
                    .putExtra("beneficiario", "Rossi Anna").putExtra("codiceattivita", "PAI1");
            ActivityController<?> c = Robolectric.buildActivity(
                    Class.forName(a.name).asSubclass(android.app.Activity.class), i).setup();
            assertNotNull(a.name, c.get().getWindow().getDecorView());
            try {
                // getDeclaredField searches only the screen's own class; screens without myThread
                // throw NoSuchFieldException and are checked for opening only.
                java.lang.reflect.Field clock = c.get().getClass().getDeclaredField("myThread");
                clock.setAccessible(true);
                // The thread is read after destroy, so the check applies to whatever thread the
                // screen left in the field.
                c.pause().stop().destroy();
                Thread thread = (Thread) clock.get(c.get());
                // Waits up to 3 s for the thread to end before checking whether it is alive.
                thread.join(3000);
                assertFalse(a.name + "'s clock runs on after it closed", thread.isAlive());
            } catch (NoSuchFieldException noClock) {
            }
        }
    }

    @Test
    public void guidaShowsTheClockAndChiudiOpensOnePage() {
        Guida guida = open(Guida.class);
        waitFor("the clock", () -> text(guida, R.id.textClock1).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals("01/01/1970", text(guida, R.id.textData));
        guida.btnChiudi_Click(null);
        Intent next = nextStarted();
        assertEquals(OnePage.class.getName(), next.getComponent().getClassName());
        // The time extra must parse as a long.
        assertNotNull(Long.valueOf(next.getStringExtra("time")));
    }

    @Test
    public void loginDemoButtonsStoreTheUseAndOpenMain() {
        DbManager db = new DbManager(app());
        db.salvaAnagrafica("Rossi", "Anna", "", "B100", "CD", "");
        Login login = open(Login.class);
        login.btnDemoOS_Click(null);
        assertEquals("OS", use(db));
        Main main = open(nextStarted(), Main.class);
        assertEquals("Anna Rossi", text(main, R.id.textnominativo));
        // A demo button also finishes the login screen.
        assertTrue(login.isFinishing());

        open(Login.class).btnDemo_Click(null);
        assertEquals("OU", use(db));
        assertEquals(Main.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void testLettoreNfcShowsTheTagIdInReverseByteOrder() {
        ActivityController<TestLettoreNFC> c =
                Robolectric.buildActivity(TestLettoreNFC.class, screen(TestLettoreNFC.class)).setup();
        c.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG,
                Tag.createMockTag(new byte[]{0x04, 0x0A, (byte) 0xFF}, new int[0], new Bundle[0], 0L)));
        assertEquals("ff0a04", text(c.get(), R.id.textserialNfCUtente));
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String use(DbManager db) {
        Cursor rs = db.query("1");
        // The cursor is closed after the read.
        rs.moveToFirst();
        String use = rs.getString(14);
        rs.close();
        return use;
    }
}
