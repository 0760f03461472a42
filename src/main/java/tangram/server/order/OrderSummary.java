/*
 * Implements BrwSummary by totalling the order rows matched by a raw SQL condition. It returns the
 * sums of cd_suma, cm_suma, mn and mnzost and the number of distinct orders, each formatted into a
 * labelled SummaryArray entry. The condition may use the aliases R, H and F, and when it is empty
 * no WHERE is added, so every row is totalled.
 */
package tangram.server.order;

import java.util.List;

import tangram.lib.Convert;
import tangram.lib.Str;
import tangram.lib.browser.BrwSummary;
import tangram.lib.data.DataBuffer;
import tangram.lib.data.SummaryArray;
import tangram.lib.data.SummaryModel;
import tangram.lib.spring.DB;

public class OrderSummary implements BrwSummary {

    @Override
    public List<SummaryModel> calculate(DB db, String sqlFilter) {
        System.out.println("OrderSummary filter = " + sqlFilter);
        String select = """
                SELECT
                    sum(R.cd_suma) as cdsuma,
                    sum(R.cm_suma) as cmsuma,
                    sum(R.mn) as mn,
                    sum(R.mnzost) as mnzost,
                    count(distinct R.xh) as pocet
                FROM OBPR R
                JOIN OBPH H ON (R.Xh=H.Xx)
                LEFT JOIN FIRMY F ON (F.Xx=TNG.FirmaXX(H.Firma, H.Pobocka))
                """ + Str.takeIf(Str.isNonEmpty(sqlFilter), "WHERE " + sqlFilter);

        // An aggregate query without GROUP BY always returns one row; with no matching rows the
        // sums are SQL NULL and pocet is 0.
        DataBuffer data = db.queryFirstSelect(select);
        return new SummaryArray()
                .put("cdsuma", "Suma s DPH", Convert.formatNum2(data.getBigDecimal("cdsuma")), "Eur")
                .put("cmsuma", "Suma bez DPH", Convert.formatNum2(data.getBigDecimal("cmsuma")), "Eur")
                .put("mn", "Množstvo celkom", Convert.formatNum3(data.getBigDecimal("mn")), null)
                .put("mnzost", "Množstvo nedodané", Convert.formatNum3(data.getBigDecimal("mnzost")), null)
                .put("pocet", "Počet objednávok", Convert.formatInt(data.getBigDecimal("pocet")), null);
    }
}
