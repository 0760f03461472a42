/*
 * Totals the sales table for the current filter with one aggregate query over rows joined to their
 * headers and firms, giving the net sum, total quantity and document count.
 */
package tangram.server.sales;

import java.util.List;

import tangram.lib.Convert;
import tangram.lib.Str;
import tangram.lib.browser.BrwSummary;
import tangram.lib.data.DataBuffer;
import tangram.lib.data.SummaryArray;
import tangram.lib.data.SummaryModel;
import tangram.lib.spring.DB;

public class SalesSummary implements BrwSummary {

    @Override
    public List<SummaryModel> calculate(DB db, String sqlFilter) {
        System.out.println("SalesSummary filter = " + sqlFilter);
        // The join repeats each header once per row, so the count uses distinct R.xh to count
        // documents, not rows, while the sums run over rows.
        String select = """
            SELECT
                sum(R.uc_suma) as ucsuma,
                sum(R.mnv) as mnv,
                count(distinct R.xh) as pocet
            FROM SKLADR R
            JOIN SKLADH H ON (R.Xh=H.Xx)
            LEFT JOIN FIRMY F ON (F.Xx=TNG.FirmaXX(H.Firma, H.Pobocka))
            """ +
            Str.takeIf(Str.isNonEmpty(sqlFilter), "WHERE "+ sqlFilter);

        DataBuffer data = db.queryFirstSelect(select);

        return new SummaryArray()
            .put("ucsuma", "Suma bez DPH", Convert.formatNum2(data.getBigDecimal("ucsuma")), "Eur")
            .put("mnv", "Množstvo celkom", Convert.formatNum3(data.getBigDecimal("mnv")), null)
            .put("pocet", "Počet dokladov", Convert.formatInt(data.getBigDecimal("pocet")), null);
    }
}
