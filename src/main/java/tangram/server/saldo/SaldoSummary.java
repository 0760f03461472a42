/*
 * Computes the summary figures for a saldo table. For the current SQL filter it runs one aggregate
 * query over SALDO for each selected side, formats each total or count, and collects them in a
 * SummaryArray under fixed keys. A null mode runs both the 'P' and the 'Z' block. A non-empty
 * customerId adds that firm's limits from FIRMY to the 'P' block.
 */
package tangram.server.saldo;

import java.util.List;

import tangram.lib.Convert;
import tangram.lib.Str;
import tangram.lib.browser.BrwSummary;
import tangram.lib.data.DataBuffer;
import tangram.lib.data.SummaryArray;
import tangram.lib.data.SummaryModel;
import tangram.lib.spring.DB;

public class SaldoSummary implements BrwSummary {
    private final String mode;
    private final String customerId;

    public SaldoSummary(String mode, String customerId) {
        this.mode = mode; //[null|P|Z]
        this.customerId = customerId;
    }

    @Override
    public List<SummaryModel> calculate(DB db, String sqlFilter) {
        System.out.printf("SaldoSummary mode=%s filter=%s%n", mode, sqlFilter);
        // The filter is appended unchanged after the FIRMY join, so it may refer to S or F
        // columns; both blocks share this WHERE text.
        String where = Str.isNonEmpty(sqlFilter) ? "WHERE " + sqlFilter : "";
        SummaryArray result = new SummaryArray();

        // A mode other than null, "P" or "Z" runs neither block and returns an empty result.
        if (mode == null || "P".equals(mode)) {
            // Each SUM over a CASE without ELSE gives NULL, not zero, when no row matches. nvl
            // treats a missing side as 0, so msumauc 100 with a null dsumauc gives 100. 'B' rows
            // enter sumZal with the opposite sign. A row due today is not overdue, because
            // splatnost must be before trunc(sysdate).
            String select = """
                SELECT
                    sum(case when S.saldo='P' then 1 end) as pocetPoh,
                    sum(case when S.saldo='P' then nvl(S.msumauc,0) - nvl(S.dsumauc,0) end) as sumPoh,
                    sum(case when S.saldo='P' and S.splatnost < trunc(sysdate) then 1 end) as pocetPohSpl,
                    sum(case when S.saldo='P' and S.splatnost < trunc(sysdate) then nvl(S.msumauc,0) - nvl(S.dsumauc,0) end) as sumPohSpl,
                    sum(case when S.saldo='B' then nvl(S.dsumauc,0) - nvl(S.msumauc,0) end) as sumZal
                FROM SALDO S LEFT JOIN FIRMY F ON (F.Xx=TNG.FirmaXx(S.Firma,S.Pobocka))
                """ + where;
            // An aggregate query without GROUP BY returns exactly one row, so data is used without
            // a null check.
            DataBuffer data = db.queryFirstSelect(select);
            result.put("sumPoh", "Pohľ. spolu", Convert.formatNum2(data.getBigDecimal("sumPoh")), "Eur");
            result.put("sumPohSpl", "Pohľ. po splatnosti", Convert.formatNum2(data.getBigDecimal("sumPohSpl")), "Eur");
            result.put("pocetPoh", "Pohľ. počet", Convert.formatInt(data.getBigDecimal("pocetPoh")), null);
            result.put("pocetPohSpl", "Pohľ. počet po splatnosti", Convert.formatInt(data.getBigDecimal("pocetPohSpl")), null);
            result.put("sumZal", "Prijaté zálohy", Convert.formatNum2(data.getBigDecimal("sumZal")), "Eur");

            // customerId is bound as a parameter; when no FIRMY row matches, both limit entries
            // are left out.
            if(Str.isNonEmpty(customerId)){
                DataBuffer firma = db.queryFirstSelect("SELECT saldo_max, saldo_lps FROM FIRMY WHERE xx=?", customerId);
                if(firma != null){
                    result.put("maxPoh", "Max. suma pohľadávok", Convert.formatNum2(firma.getBigDecimalOrNull("saldo_max")), "Eur");
                    result.put("maxPohSpl", "Max. suma po splatnosti", Convert.formatNum2(firma.getBigDecimalOrNull("saldo_lps")), "Eur");
                }
            }


        }

        // 'Z' amounts are dsumauc minus msumauc, the reverse of the 'P' side.
        if (mode == null || "Z".equals(mode)) {
            String select = """
                SELECT
                    sum(case when S.saldo='Z' then 1 end) as pocetZav,
                    sum(case when S.saldo='Z' then nvl(S.dsumauc,0) - nvl(S.msumauc,0) end) as sumZav,
                    sum(case when S.saldo='Z' and S.splatnost < trunc(sysdate) then 1 end) as pocetZavSpl,
                    sum(case when S.saldo='Z' and S.splatnost < trunc(sysdate) then nvl(S.dsumauc,0) - nvl(S.msumauc,0) end) as sumZavSpl
                FROM SALDO S LEFT JOIN FIRMY F ON (F.Xx=TNG.FirmaXx(S.Firma,S.Pobocka))
                """ + where;
            DataBuffer data = db.queryFirstSelect(select);

            result.put("sumZav", "Záv. spolu", Convert.formatNum2(data.getBigDecimal("sumZav")), "Eur");
            result.put("sumZavSpl", "Záv. po splatnosti", Convert.formatNum2(data.getBigDecimal("sumZavSpl")), "Eur");
            result.put("pocetZav", "Záv. počet", Convert.formatInt(data.getBigDecimal("pocetZav")), null);
            result.put("pocetZavSpl", "Záv. počet po splatnosti", Convert.formatInt(data.getBigDecimal("pocetZavSpl")), null);
        }

        return result;
    }
}
