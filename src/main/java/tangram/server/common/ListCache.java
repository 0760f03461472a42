/*
 * Keeps one lazily loaded ListData per lookup table as a single shared Spring bean, all reading
 * through the same injected DB. The constructor only binds each field to a table name and, for
 * some fields, chains setters that change the name column, sort by name, or include inactive rows.
 * No query runs here; each ListData loads on its first read and reloads itself later.
 * ListController reads these fields directly.
 */
package tangram.server.common;

import org.springframework.stereotype.Component;

import tangram.lib.spring.DB;

/**
 * Default singleton scope, so every injected reference sees the same caches and their loaded rows.
 */
@Component
public class ListCache
{
    /**
     * Each field is assigned exactly once in the constructor. The table it reads is the string
     * given there, not the field name; for example, activity reads C_FIRAKTIVITY.
     */
    public final ListData activity;
    public final ListData alias;
    public final ListData censkup;
    public final ListData danurad;
    public final ListData funkcia;
    public final ListData k1;
    public final ListData k2;
    public final ListData k3;
    public final ListData kalkpol;
    public final ListData kraj;
    public final ListData kampan;
    public final ListData lead;
    public final ListData mena;
    public final ListData merjed;
    public final ListData obchzast;
    public final ListData odberskup;
    public final ListData okres;
    public final ListData pobocka;
    public final ListData prodskup;
    public final ListData psc;
    public final ListData sklad;
    public final ListData spedicia;
    public final ListData stat;
    public final ListData stredisko;
    public final ListData tovskup;
    public final ListData trasa;
    public final ListData uctskup;
    public final ListData zakazka;
    public final ListData zamestnanec;
    public final ListData znacka;

    /**
     * These five fields back the documents, orders/, quotations/ and sales/ endpoints of
     * ListController.
     */
    public final ListData documentDruhdok;
    public final ListData orderDruhdok;
    public final ListData orderStav;
    public final ListData quotationDruhdok;
    public final ListData salesDruhdok;

    /**
     * Only configures the caches; the setters must be chained before the first getData, because
     * the SELECT text is built at reload time from the settings.
     */
    public ListCache(DB db)
    {
        activity = new ListData(db, "C_FIRAKTIVITY");
        alias = new ListData(db, "C_SKALIAS");
        censkup = new ListData(db, "C_SKCENSKUP");
        // Name is built from three columns joined by spaces: nazov30 'A', ulica 'B' and mesto 'C'
        // give "A B C". Rows are sorted by that combined text.
        danurad = new ListData(db, "C_DANURADY").setNameExpression("nazov30 || ' ' || ulica || ' ' || mesto").setSortByName();
        funkcia = new ListData(db, "C_FUNKCIA");
        k1 = new ListData(db, "C_K1");
        k2 = new ListData(db, "C_K2");
        k3 = new ListData(db, "C_K3");
        kalkpol = new ListData(db, "C_KP");
        kraj = new ListData(db, "C_KRAJE").setSortByName();
        kampan = new ListData(db, "C_KAMPAN").setSortByName();
        lead = new ListData(db, "C_LEAD").setSortByName();
        mena = new ListData(db, "C_MENY");
        merjed = new ListData(db, "C_MERJED");
        obchzast = new ListData(db, "C_OBCHZAST").setSortByName();
        odberskup = new ListData(db, "C_SKODBSKUP");
        okres = new ListData(db, "C_OKRESY").setSortByName();
        // clearActiveOnly drops the neaktivna filter, so every ADRESA row is listed, ordered by
        // xx.
        pobocka = new ListData(db, "ADRESA").setNameExpression("nazov1 || ' ' || nazov2 || ' ' || ulica || ' ' || mesto").clearActiveOnly();
        prodskup = new ListData(db, "C_PRODSKUP");
        // The name is only the city, sorted alphabetically. A search can still hit a row through
        // its code prefix in xx.
        psc = new ListData(db, "C_PSC").setNameExpression("mesto").setSortByName();
        sklad = new ListData(db, "C_SKLADY");
        spedicia = new ListData(db, "C_SPEDICIA");
        stat = new ListData(db, "C_STATY").setSortByName();
        stredisko = new ListData(db, "C_STR");
        tovskup = new ListData(db, "C_SKDRUH");
        trasa = new ListData(db, "C_TRASY");
        uctskup = new ListData(db, "C_TOVUCT");
        zakazka = new ListData(db, "C_ZAK");
        // Includes inactive rows. The zamestnanec endpoint does not read this field; it queries
        // C_ZAM through ListService instead.
        zamestnanec = new ListData(db, "C_ZAM").clearActiveOnly();
        znacka = new ListData(db, "C_SKZNACKY");

        documentDruhdok = new ListData(db, "C_DOKDRUH");
        orderDruhdok = new ListData(db, "C_OBP");
        // Order states keep inactive rows as well.
        orderStav = new ListData(db, "C_OBPSTAV").clearActiveOnly();
        quotationDruhdok = new ListData(db, "C_OBCP");
        salesDruhdok = new ListData(db, "C_SKDOK");
    }
}
