/*
 * Reads cash-register receipts and stores new ones. The read side has three views: per-customer
 * totals over a date range, one customer's receipts with their totals, and one full receipt
 * assembled from four tables (header, lines, payments, VAT). insertReceipt writes a receipt in a
 * fixed order inside one transaction. The header is stored first. The lines follow and set the
 * header's total. The VAT summary and payments come next; when the client omits them, they are
 * derived from what is already stored. Last, the header's payment columns are summed from the
 * payment rows.
 */
package tangram.server.retail;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tangram.lib.Num;
import tangram.lib.Str;
import tangram.lib.data.DataBuffer;
import tangram.lib.db.Filter;
import tangram.lib.spring.DB;

@Service
public class RetailService {

    @Autowired
    private DB db;
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Vráti prehľad PC-kasa dokladov podľa zákazníka.
     *
     * @param dateBeg od dátumu
     * @param dateEnd do dátumu
     * @return prehľad PC-kasa dokladov podľa zákazníka
     */
    public List<RetailModelSales> salesGroupCustomer(LocalDate dateBeg, LocalDate dateEnd) {
        // Keeps only rows not marked deleted, of document type A, and dated within the range. The
        // filter's H. aliases must match the alias used inside the query it is pasted into.
        Filter flt = new Filter().isNull("H.zmazany").equal("H.typdokladu", "A").dateBetween("H.Datum", dateBeg, dateEnd);
        // The R subquery totals every receipt's lines first: list price as round(Cena_t*Mn, 2) per
        // line, paid Suma, and line count. Receipts are then grouped by customer. Because of the
        // LEFT JOIN, a receipt with no lines still adds 1 to Doklady but contributes null sums.
        String select = """
                    SELECT X.*, F.Nazov1 as name, F.Mesto FROM
                    (
                      SELECT H.Firma as Customer, sum(R.SumaCennik) as SumaCennik, sum(R.Suma) as Suma, sum(R.Riadky) as Riadky, count(*) as Doklady
                      FROM PCKASADOKH H
                      LEFT JOIN (SELECT Xh, sum(round(Cena_t * Mn, 2)) as SumaCennik, sum(Suma) as Suma, count(*) as Riadky FROM PCKASADOKR GROUP BY Xh) R ON (R.Xh=H.Xx)
                      WHERE %s
                      GROUP BY H.Firma
                    ) X
                    LEFT JOIN FIRMY F ON (F.Xx=X.Customer)
                    ORDER BY X.Customer
                """.formatted(flt.getFilter());
        return db.queryForList(RetailModelSales.class, select);
    }

    public List<RetailModelReceipts> receiptsByCustomer(LocalDate dateBeg, LocalDate dateEnd, String customerId) {
        Filter flt = new Filter().isNull("H.zmazany").equal("H.typdokladu", "A").equal("H.Firma", customerId).dateBetween("H.Datum", dateBeg, dateEnd);
        // The filter applies only inside the aggregate; the outer join brings back all header
        // columns for the receipts that passed. Here count(R.Xx) gives 0 lines for a receipt
        // without lines, unlike the count(*) in salesGroupCustomer.
        String select = """
                    SELECT H.*, X.SumaCennik, X.Suma, X.Riadky
                    FROM PCKASADOKH H JOIN
                    ( SELECT H.Xx, sum(round(R.Cena_t * R.Mn, 2)) as SumaCennik, sum(R.Suma) as Suma, count(R.Xx) as Riadky
                      FROM PCKASADOKH H LEFT JOIN PCKASADOKR R ON (H.Xx=R.Xh)
                      WHERE %s
                      GROUP BY H.Xx
                    ) X ON (H.Xx=X.Xx)
                    ORDER BY H.Datum, H.Cas, H.Xp, H.Cdok
                """.formatted(flt.getFilter());
        return db.queryForList(RetailModelReceipts.class, select);
    }

    /**
     * Returns null when no header has this id. Otherwise it runs three more queries by the same id
     * and bundles the results. Only the lines query skips rows marked deleted.
     */
    public RetailModelReceipt receiptById(String id) {
        // select hlavičku
        List<RetailModelReceipt.Header> headers = db.queryForList(RetailModelReceipt.Header.class, "SELECT * FROM PCKASADOKH WHERE Xx=?", id);
        // Takes the first match; a missing or empty list both end in null.
        var header = headers == null || headers.isEmpty() ? null : headers.get(0);
        if (header == null)
            return null;
        // select riadkov
        String select = """
                SELECT R.*, T.Nazov, T.Mj, T.Druh as tovskup
                FROM PCKASADOKR R LEFT JOIN TOVARY T ON (T.Xx=R.Kod)
                WHERE Zmazany is null and Xh=? ORDER BY Xn
                """;
        List<RetailModelReceipt.Row> rows = db.queryForList(RetailModelReceipt.Row.class, select, id);
        // select platieb
        String selectPlatby = """
                SELECT * FROM PCKASADOKP WHERE xh=? ORDER BY xn""";
        List<RetailModelReceipt.Payment> payments = db.queryForList(RetailModelReceipt.Payment.class, selectPlatby, id);
        // select DPH
        String selectDph = """
                SELECT * FROM PCKASADOKD WHERE xh=? ORDER BY xn""";
        List<RetailModelReceipt.Vat> vats = db.queryForList(RetailModelReceipt.Vat.class, selectDph, id);
        // spojiť a vrátiť
        RetailModelReceipt doklad = new RetailModelReceipt();
        doklad.header = header;
        doklad.rows = rows;
        doklad.payments = payments;
        doklad.vats = vats;
        return doklad;
    }

    /**
     * uloží PCKASA doklad
     *
     * @param data záznam dokladu
     */
    @Transactional
    public void insertReceipt(RetailModelReceipt data) {
        // Stores the header first, then its lines, VAT summary and payments, because each later
        // step reads rows written before it. One transaction: a failing step stores nothing.
        var header = data.header;
        // header podľa kódu kasy
        RetailModelKasa kasa = kasaById(header.kasa);
        // A register found by the header's kasa code replaces the header's warehouse and xp, but
        // only with non-empty values; otherwise the client's values stay.
        if (kasa != null) {
            if (Str.isNonEmpty(kasa.sklad))
                header.sklad = kasa.sklad;
            if (Str.isNonEmpty(kasa.xp))
                header.xp = kasa.xp;
        }
        logger.debug(header.toString());
        // header.id is the key each later step writes into its child rows.
        db.insert(header);
        insertRows(data, header.id);
        insertVats(data, header.id);
        insertPayments(data, header.id);
    }

    /**
     * Returns the register record by key, used by insertReceipt to fill header defaults.
     */
    public RetailModelKasa kasaById(String id) {
        return db.queryTableById(RetailModelKasa.class, id);
    }

    public List<RetailModelKasa> kasaList() {
        // Lists all registers ordered by their key.
        return db.queryForList(RetailModelKasa.class, "SELECT * FROM PCKASALIST ORDER BY xx");
    }

    // -----------------------
    // zapisuje riadky dokladu
    // aktualizuje celkovú sumu na hlavičke
    // -----------------------
    private void insertRows(RetailModelReceipt data, String headerId) {
        // Line numbers are reassigned from 1 in list order, overwriting any the client sent. The
        // running total needs each line's suma to be set.
        int rownum = 1;
        BigDecimal suma = BigDecimal.ZERO;
        for (RetailModelReceipt.Row r : data.rows) {
            r.headId = headerId;
            r.rownum = rownum;
            db.insert(r);
            suma = suma.add(r.suma);
            rownum++;
        }
        // celková suma na hlavičke
        db.update("UPDATE PCKASADOKH SET Suma=? WHERE Xx=?", suma, headerId);
    }

    // --------------------------------------------------------------
    // zapisuje prehľad DPH
    // ak nie je prehľad zadaný, tak automaticky podľa sadzby DPH
    // --------------------------------------------------------------
    private void insertVats(RetailModelReceipt data, String headerId) {
        // zadaný prehľad? uložiť
        if (data.vats != null && !data.vats.isEmpty()) {
            // Client-supplied VAT rows are stored as given, renumbered from 1, and nothing is
            // derived.
            int rownum = 1;
            for (RetailModelReceipt.Vat r : data.vats) {
                r.xh = headerId;
                r.rownum = rownum;
                db.insert(r);
                rownum++;
            }
            return;
        }
        // suma riadkov podľa sadzby DPH
        String select = "SELECT sadzba_dph, sum(suma) as suma FROM PCKASADOKR WHERE xh=? GROUP BY sadzba_dph ORDER by sadzba_dph";
        // Reads back the lines insertRows just wrote, so insertRows must run first. Gives one
        // total per VAT rate, in rate order.
        List<DataBuffer> totals = db.queryForListMap(select, headerId);
        int rownum = 1;
        for (DataBuffer t : totals) {
            RetailModelReceipt.Vat r = new RetailModelReceipt.Vat();
            r.xh = headerId;
            r.rownum = rownum;
            r.type = "A";
            r.rate = t.getBigDecimal("sadzba_dph");
            r.amount_incl = t.getBigDecimal("suma");
            // The base is derived from the gross at the rate with 2 decimals. VAT is taken as the
            // remainder, so base plus VAT always equals the gross.
            r.amount_excl = Num.cenaMinusDph(r.amount_incl, r.rate, 2);
            r.amount_vat = Num.sub(r.amount_incl, r.amount_excl);
            db.insert(r);
            rownum++;
        }
    }

    // -------------------------
    // zapisuje riadky platieb
    // a aktualizuje hlavičku
    // -------------------------
    private void insertPayments(RetailModelReceipt data, String headerId) {
        // zadané riadky platieb
        if (data.payments != null && !data.payments.isEmpty()) {
            int rownum = 1;
            for (RetailModelReceipt.Payment r : data.payments) {
                // kód platobného prostriedku
                String platbaDruh = db.selectString("C_PLATBY", "druh", r.type);
                r.platbadruh = Str.nvl(platbaDruh, "B");
                // ulož riadok platby
                r.xh = headerId;
                r.rownum = rownum;
                db.insert(r);
                rownum++;
            }
        }
        // nezadané platby: jedna platba v hotovosti so sumou z hlavičky dokladu
        else {
            // Reads the header total that insertRows wrote plus rounding (zaokr), with a null in
            // either counting as 0. So a receipt whose lines sum to 9.98 with zaokr 0.02 gets one
            // cash payment of 10.00.
            String select = "SELECT nvl(suma,0) + nvl(zaokr,0) as suma FROM PCKASADOKH WHERE xx='%s'".formatted(headerId);
            BigDecimal suma = db.selectBigDecimal(select);
            RetailModelReceipt.Payment r = new RetailModelReceipt.Payment();
            r.xh = headerId;
            r.rownum = 1;
            r.type = "CASH";
            r.platbadruh = "$"; // hotovosť
            r.amount = suma;
            db.insert(r);
        }
        // aktualizuj hlavičku dokladu podľa riadkov platieb: p_hotovost, p_banka,...
        String select = """
                SELECT
                    sum(case when platbadruh='$' then suma end) as p_hotovost,
                    sum(case when platbadruh in ('B','F') then suma end) as p_banka,
                    sum(case when platbadruh='C' then suma end) as p_poukazka,
                    sum(case when platbadruh='D' then suma end) as p_strlistok,
                    sum(case when platbadruh in ('E','G') then suma end) as p_food
                FROM PCKASADOKP
                WHERE xh=?
                """;
        // Each sum covers only its payment kinds and stays null when none are present. For
        // example, $ 10 and B 5 give p_hotovost 10 and p_banka 5, and leave the other three null.
        DataBuffer paysums = db.queryFirstSelect(select, headerId);
        // Writes the five sums onto the header row by its id.
        db.update(RetailModelReceipt.Header.class, headerId, paysums);
    }

}
