/*
 * Reads and updates quotations: a header from OBCPH with its row totals and customer name, and
 * optionally its rows from OBCPR with product name and unit. The find and list paths both build
 * their SQL through createSelectHeader and differ only in the Filter and ORDER BY they pass in.
 * findQuotationById reuses findHeaderById and loads rows only once a header is found. updateHeader
 * runs validateStav first when a new state is sent, then writes only the fields the caller
 * supplied.
 */
package tangram.server.quotation;

import java.time.LocalDate;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import tangram.lib.Str;
import tangram.lib.data.DataBuffer;
import tangram.lib.db.DbUtils;
import tangram.lib.db.Filter;
import tangram.lib.spring.DB;
import tangram.lib.spring.ResponseExceptionInvalidInput;
import tangram.lib.spring.ResponseExceptionNoData;

@Service
public class QuotationService {

    /**
     * Shared data access used by every query and update here, injected through the constructor.
     */
    private final DB db;
    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Table name read by validateStav; the SELECTs below spell OBCPH out literally.
     */
    private final String QUOTATION_HEADER = "OBCPH";


    public QuotationService(DB db) {
        this.db = db;
    }


    public QuotationModel findQuotationById(String id, boolean rows)
    {
        // A missing id yields null rather than an exception, so the caller decides how to report
        // not found.
        QuotationModel.QuotationHeader header = findHeaderById(id);
        if (header == null)
            return null;

        QuotationModel quotation = new QuotationModel();
        quotation.header = header;
        // When rows is false the rows field is not assigned; the row query binds id as its only
        // parameter.
        if (rows)
            quotation.rows = db.queryForList(QuotationModel.QuotationRow.class, createSelectRows(), id);

        return quotation;
    }


    public QuotationModel.QuotationHeader findHeaderById(String id)
    {
        // The id filter on H.xx goes through the same SELECT used for listing, so a single header
        // also carries R_cena, R_riadky and F_nazov.
        String select = createSelectHeader(new Filter().equal("H.xx",id), "H.druhdok, H.cdok");
        return db.queryFirstSelect(QuotationModel.QuotationHeader.class, select);
    }


    public List<QuotationModel.QuotationHeader> listHeaders(String customer_id, LocalDate dateBegin, int hours, int minutes, boolean closed)
    {
        // The customer filter compares the company parts of H.Firmaxx and customer_id, so every
        // branch of that company matches. Open-only listing keeps stav '0' (Otvorená).
        Filter filter = new Filter()
                .equal("regexp_substr(H.Firmaxx, '[^.]+')", DbUtils.firmaFirma(customer_id))
                .dateBetween("H.datum",dateBegin,null)
                .changed("H",hours,minutes)
                .addIf(!closed,"H.stav='0'");

        logger.debug("SQL FILTER=" + filter.getFilter());

        return db.queryForList(QuotationModel.QuotationHeader.class, createSelectHeader(filter, "H.Datum, H.Druhdok, H.Cdok"));
    }


    /**
     * Fields left null in header are not written, so a partial object changes only what it
     * carries; validation runs first, so a refused state change throws before any update.
     */
    public void updateHeader(String id, QuotationModel.QuotationHeader header)
    {
        // validacne pravidla
        if (header.stav!=null)
            validateStav(id, header.stav);

        DataBuffer data = new DataBuffer();
        if (header.popis!=null)
            data.put("popis", header.popis);
        if (header.stav!=null)
            data.put("stav", header.stav);
        if (header.d_objed!=null)
            data.put("d_objed", header.d_objed);
        if (header.pravdepodobnost!=null)
            data.put("pravdepodobnost", header.pravdepodobnost);
        db.update(QuotationModel.QuotationHeader.class,id,data);
    }


    //=====================================================================================
    //                                   SQL SELECT
    //=====================================================================================

    private static String createSelectHeader(Filter filter, String order)
    {
        // The R subquery sums Cd_suma and counts rows per Xh; LEFT JOIN keeps headers without
        // rows, whose R_cena and R_riadky are then null. The filter text and order are inserted
        // verbatim.
        return """
                SELECT H.*, R.cena as R_cena, R.riadky as R_riadky, F.nazov1 as F_nazov
                FROM OBCPH H
                LEFT JOIN (SELECT R.Xh, sum(R.Cd_suma) as cena, count(*) as riadky FROM OBCPR R GROUP BY R.Xh) R ON (R.xh=H.xx)
                LEFT JOIN FIRMY F ON (F.xx=H.firmaxx)
                %s
                ORDER BY %s""".formatted(filter.getWhere(), order);
    }


    private static String createSelectRows()
    {
        // The single positional parameter is the header id; rows come back in xn order.
        return """
                SELECT R.*, T.nazov as p_nazov, T.mj as p_mj
                FROM OBCPR R
                LEFT JOIN TOVARY T ON (T.xx=R.kod)
                WHERE R.xh=?
                ORDER BY R.xn""";
    }


    //=====================================================================================
    //                                   VALIDACNE PRAVIDLA
    //=====================================================================================

    private void validateStav(String id, String stav)
    {
        // A null or empty stored state is treated as a missing quotation.
        String stavCodeOld = db.selectString(QUOTATION_HEADER,"stav",id);
        if (Str.isNullOrEmpty(stavCodeOld))
            throw new ResponseExceptionNoData("Quotation not found [" + id + "]");

        QuotationStav stavOld = QuotationStav.findStavByCode(stavCodeOld);
        QuotationStav stavNew = QuotationStav.findStavByCode(stav);
        // Only the new code is checked against UNKNOWN here; an unrecognised old code passes this
        // step and is then refused below.
        if (stavNew == QuotationStav.UNKNOWN)
            throw new ResponseExceptionInvalidInput("Parameter [stav], invalid value [" + stav + "]");

        // Accepted only when old and new states are both among Uzavretá, Zamietnutá and Zrušená
        // and differ: A to C passes, while 0 to A, C to 0 or C to C throws.
        if ((stavOld != QuotationStav.UZAVRETA && stavOld != QuotationStav.ZAMIETNUTA && stavOld != QuotationStav.ZRUSENA) ||
                ( stavNew != QuotationStav.UZAVRETA && stavNew != QuotationStav.ZAMIETNUTA && stavNew != QuotationStav.ZRUSENA) ||
                stavOld == stavNew)
            throw new ResponseExceptionInvalidInput("Nepovolená zmena stavu "  + stavOld.label + " -> " + stavNew.label);
    }

}
