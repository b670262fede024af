/*
 * Creates and migrates the app's SQLite database "TimpApp" through SQLiteOpenHelper. onCreate
 * builds all five tables in their current, version-3 form for a fresh install. onUpgrade brings an
 * older database forward one version step at a time. The SQL uses literal table and column names,
 * so they must be kept equal to the constants in DatabaseStrings by hand.
 */
package com.dornera.timbappnfc_b;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBhelper extends SQLiteOpenHelper {
    private static final String DB_NOME = "TimpApp";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases. Each schema
     * change must go both into onCreate and into a new step in onUpgrade.
     */
    private static final int DB_VERSIONE = 3;

    public DBhelper ( Context context ) {

        super(context, DB_NOME, null, DB_VERSIONE);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL ("CREATE TABLE Sistema ( " +
                "Id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "Cognome TEXT," +
                "Nome TEXT," +
                "NumeroBadge TEXT," +
                "NumeroTerminale TEXT,"+
                "NumeroNFC TEXT,"+
                "DateTime INT,"+
                "SMS INT," +
                "Network INT," +
                "IUA TEXT ," +
                "WebServer TEXT, " +
                "UserName TEXT, " +
                "Password TEXT, " +
                "ServizioSMS TEXT, " +
                "Usata TEXT, " +
                "NUMPRE INT, " +
                "MaxNumeroTimb INT, " +
                "BitConferma INT )"
        ) ;

        // NumeroPasti is already part of the table here, so a fresh install matches what an
        // upgraded version-2 database gets.
        db.execSQL ("CREATE TABLE TimAppAP ( " +
                "Id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "CodiceAttivita TEXT," +
                "Descrizione TEXT," +
                "TipoAP TEXT," +
                "Usata TEXT," +
                "Base INT," +
                "Giorno TEXT," +
                "Mese TEXT,"+
                "Anno TEXT," +
                "Ora TEXT," +
                "Minuti TEXT," +
                "NFC TEXT," +
                "DataAgg TEXT," +
                "NumeroPasti INT)"
        ) ;

        db.execSQL ("CREATE TABLE TimAppTimbrature ( " +
                "Id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "Giorno TEXT," +
                "Mese TEXT,"+
                "Anno TEXT," +
                "Ora TEXT," +
                "Minuti TEXT," +
                "NFCUtente TEXT," +
                "NFCOperatore TEXT,"+
                "CodiceAttivita TEXT," +
                "Latitudine TEXT," +
                "Longitudine TEXT," +
                "Verso TEXT," +
                "BitTrasmissione INT," +
                "IUA TEXT , " +
                "NOTA TEXT)"
        ) ;
        db.execSQL ("CREATE TABLE RelTimAppTimbrature ( " +
                "Id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "id_TimAppTimbrature TEXT," +
                "CodiceAttivita TEXT )"
        ) ;

        // Same definition as the version-2 upgrade step, so new and upgraded databases end up with
        // identical tables.
        db.execSQL ("CREATE TABLE ConsumoPasti ( " +
                "Id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "IDPAI TEXT," +
                "Data TEXT," +
                "SINO TEXT, " +
                "BitTrasmissione INT )"
        ) ;
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("onUpgrade:","NV "+newVersion + " oV "+oldVersion);
        // The steps are cumulative and run in order. From version 1, both blocks run: ConsumoPasti
        // is created, then NumeroPasti is added. From version 2, only the second block runs.
        if (oldVersion < 2)
        {

            db.execSQL ("CREATE TABLE ConsumoPasti ( " +
                    "Id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "IDPAI TEXT," +
                    "Data TEXT," +
                    "SINO TEXT, " +
                    "BitTrasmissione INT )"
            ) ;

        }
        if (oldVersion < 3)
        {
            // aggiunge nella tabella delle attività progetto il campo int NumeroPasti, inizializzato a 0
            db.execSQL ("ALTER TABLE TimAppAP ADD COLUMN NumeroPasti INT" ) ;
            // ADD COLUMN leaves existing rows with NULL, so they are set to 0 explicitly.
            db.execSQL ("Update TimAppAP SET NumeroPasti=0" ) ;

        }

    }
}
