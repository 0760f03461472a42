/*
 * Computes four totals for the quotation browser over the rows that match a ready-made SQL
 * condition: gross and net row sums, total quantity and the number of distinct quotations, each
 * formatted with its label and unit.
 */
package tangram.server.quotation;

import java.util.List;

import tangram.lib.Convert;
import tangram.lib.Str;
import tangram.lib.browser.BrwSummary;
import tangram.lib.data.DataBuffer;
import tangram.lib.data.SummaryArray;
import tangram.lib.data.SummaryModel;
import tangram.lib.spring.DB;

public class QuotationSummary implements BrwSummary {


    @Override
    public List<SummaryModel> calculate(DB db, String sqlFilter)
    {
        System.out.println("QuotationSummary filter = " + sqlFilter);
        // A null or empty filter leaves out WHERE, so the totals then cover every row.
        String where = Str.isNonEmpty(sqlFilter) ? "WHERE " + sqlFilter : "";

        // The inner join drops rows without a header, and FIRMY is joined so the filter may refer
        // to H or F columns as well as R.
        String select = """
                SELECT
                    sum(R.cd_suma) as cdsuma,
                    sum(R.cm_suma) as cmsuma,
                    sum(R.mn) as mn,
                    count(distinct R.xh) as pocet
                FROM OBCPR R
                JOIN OBCPH H ON (R.Xh=H.Xx)
                LEFT JOIN FIRMY F ON (F.xx=H.firmaxx)
                """ +
                        where;

        DataBuffer data = db.queryFirstSelect(select);

        // Money is formatted with two decimals and quantity with three; pocet comes back as a
        // number and is formatted as an integer.
        return new SummaryArray()
                .put("cdsuma", "Suma s DPH", Convert.formatNum2(data.getBigDecimal("cdsuma")), "Eur")
                .put("cmsuma", "Suma bez DPH", Convert.formatNum2(data.getBigDecimal("cmsuma")),"Eur")
                .put("mn", "Množstvo celkom", Convert.formatNum3(data.getBigDecimal("mn")),null)
                .put("pocet", "Počet ponúk", Convert.formatInt(data.getBigDecimal("pocet")),null);
    }

}
