/*
 * Gathers the table and column names of the schema that DBhelper creates as string constants, one
 * group per table with its own prefix: FIELD_ for Sistema, AP_ for TimAppAP, T_ for
 * TimAppTimbrature, RAP_ for RelTimAppTimbrature and CP_ for ConsumoPasti. The values must match
 * the literal SQL in DBhelper character for character.
 */
package com.dornera.timbappnfc_b;

/**
 * Definizione delle tabelle e dei riferimenti relativi ai campi delle stesse del DB
 */

public class DatabaseStrings
{
    /**
     * Several tables share column names such as "Id", "Usata" and "IUA". Each group still has its
     * own constant, so a query must use the constant from the matching group.
     */
    public final static String TBL_NAME = "Sistema";
    public final static String FIELD_ID = "Id";
    public final static String FIELD_COGNOME = "Cognome";
    public final static String FIELD_NOME = "Nome";
    /**
     * The constant name is spelled differently from the column it holds, "NumeroBadge".
     */
    public final static String FIELD_NUMEROBAGE = "NumeroBadge";
    public final static String FIELD_NUMEROTERMINALE = "NumeroTerminale";
    public final static String FIELD_NUMERONFC = "NumeroNFC";
    public final static String FIELD_DATATIME = "DateTime";
    public final static String FIELD_SMS = "SMS";
    public final static String FIELD_NETWORK = "Network";
    public final static String FIELD_IUA = "IUA";
    public final static String FIELD_WEBSERVER = "WebServer";
    public final static String FIELD_USERNAME = "UserName";
    public final static String FIELD_PASSWORD = "Password";
    public final static String FIELD_SERVIZIOSMS = "ServizioSMS";
    public final static String FIELD_USATA = "Usata";
    public final static String FIELD_NUMPRE = "NUMPRE";
    public final static String FIELD_MAXTIMB = "MaxNumeroTimb";
    public final static String FIELD_CONFERMA = "BitConferma";


    /**
     * Columns of the TimAppAP table.
     */
    public final static String AP_TBLNAME = "TimAppAP";
    public final static String AP_ID = "Id";
    public final static String AP_CODICEATTIVITA = "CodiceAttivita";
    public final static String AP_DESCRIZIONE = "Descrizione";
    public final static String AP_USATA = "Usata";
    /**
     * The constant name does not follow the column name, which is "Base", an INT column.
     */
    public final static String AP_DEFAULT = "Base";
    public final static String AP_ANNO = "Anno";
    public final static String AP_NFC = "NFC";
    public final static String AP_GIORNO = "Giorno";
    public final static String AP_MESE = "Mese";
    public final static String AP_ORA = "Ora";
    public final static String AP_MINUTI = "Minuti";
    public final static String AP_TIPO = "TipoAP";
    public final static String AP_DATAAGG = "DataAgg";
    /**
     * This column only exists from database version 3; DBhelper.onUpgrade adds it and sets it to 0
     * on older rows.
     */
    public final static String AP_NUMEROPASTI = "NumeroPasti";

    /**
     * Columns of the TimAppTimbrature table.
     */
    public final static String T_TBLNAME = "TimAppTimbrature";
    public final static String T_ID = "Id";
    public final static String T_MESE = "Mese";
    public final static String T_GIORNO = "Giorno";
    public final static String T_ORA = "Ora";
    public final static String T_MINUTI = "Minuti";
    public final static String T_NFCOPERATORE = "NFCOperatore";
    public final static String T_ANNO = "Anno";
    public final static String T_NFCUTENTE = "NFCUtente";
    public final static String T_LATITUDINE = "Latitudine";
    public final static String T_LONGITUDINE = "Longitudine";
    public final static String T_VERSO = "Verso";
    public final static String T_CODICEATTIVITA = "CodiceAttivita";
    /**
     * An INT column in TimAppTimbrature, unlike most of its other columns, which are TEXT.
     */
    public final static String T_BITTRASMISSIONE = "BitTrasmissione";
    public final static String T_IUA = "IUA";
    public final static String T_NOTA = "NOTA";


    /**
     * Columns of the RelTimAppTimbrature table.
     */
    public final static String RAP_TBLNAME = "RelTimAppTimbrature";
    public final static String RAP_ID = "Id";
    public final static String RAP_CODICEATTIVITA = "CodiceAttivita";
    /**
     * Holds a TimAppTimbrature id, but the column is declared TEXT, so comparisons with the
     * INTEGER Id are between different types.
     */
    public final static String RAP_IDTimAppTimbrature = "id_TimAppTimbrature";

    /**
     * This table exists from database version 2 onward and is created by both onCreate and the
     * first upgrade step.
     */
    public final static String CP_TBLNAME = "ConsumoPasti";
    public final static String CP_ID = "Id";
    public final static String CP_DATA = "Data";
    public final static String CP_IDPAI = "IDPAI";
    public final static String CP_SI_NO = "SINO";
    public final static String CP_BITTRASMISSIONE = "BitTrasmissione";


}
