package com.dornera.timbappnfc_b;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.After;
import org.junit.Before;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import ws.WsStub;

/** Screen tests that talk to the web-service stand-in, started in-process on a fresh state. */
public abstract class ServiceTest extends AppTest {

    /** 05/03/2026 09:00 UTC: the synced time the screens count from. */
    static final long NOW = 1772701200000L;

    WsStub ws;

    @Before
    public void startService() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        ws = WsStub.start(80, Paths.get("stubs/wsdata.txt"));
    }

    @After
    public void stopService() {
        ws.stop();
    }

    /** Registers the operator through Settaggio as the app does: Salva, then Salva with the code. */
    DbManager register(String cognome, String nome, String badge, int use) {
        Settaggio s = open(new Intent(app(), Settaggio.class).putExtra("id", "0"), Settaggio.class);
        ((EditText) s.findViewById(R.id.txt_cognome)).setText(cognome);
        ((EditText) s.findViewById(R.id.nome)).setText(nome);
        ((EditText) s.findViewById(R.id.badge)).setText(badge);
        ((RadioButton) s.findViewById(use)).setChecked(true);
        s.salva_Click(null);
        DbManager db = new DbManager(app());
        waitFor("the IUA", () -> !field(db, 9).isEmpty());
        ((EditText) s.findViewById(R.id.etIUA)).setText(ws.codeFor(badge));
        s.salva_Click(null);
        nextStarted();
        app().getSharedPreferences("MyPref", 0).edit().putString("starttime", "" + NOW).commit();
        return db;
    }

    /** Opens the home screen and waits for its exchange with the service, the version check last. */
    OnePage home() {
        int asked = calls("aggiornamentitimbapp");
        OnePage home = open(OnePage.class);
        waitFor("OnePage's exchange", () -> calls("aggiornamentitimbapp") > asked);
        pause(300);
        return home;
    }

    int calls(String service) {
        int n = 0;
        synchronized (ws.calls) {
            for (String c : ws.calls) if (c.startsWith(service + " ")) n++;
        }
        return n;
    }

    /** Column i of the operator's record, "" when there is none. */
    static String field(DbManager db, int i) {
        Cursor rs = db.query("1");
        String v = rs.moveToFirst() && rs.getString(i) != null ? rs.getString(i) : "";
        rs.close();
        return v;
    }

    /** Column i of every row of the table, in id order. */
    static List<String> column(DbManager db, String table, int i) {
        Cursor rs = db.querySelect(table, "", "Id");
        List<String> values = new ArrayList<>();
        while (rs.moveToNext()) values.add(rs.getString(i));
        rs.close();
        return values;
    }
}
