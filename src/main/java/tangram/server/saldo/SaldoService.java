/*
 * Builds ledger filters and hands them to the browse engine, which lists, pages, summarizes or
 * exports rows. Every table query excludes rows with flg_par set and narrows to one customer by
 * splitting the customer id into firma and pobocka. The saldo code picks which item types appear.
 * tableSaldo and exportSaldo build identical filters, so an export matches what the table shows.
 */
package tangram.server.saldo;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import tangram.lib.Str;
import tangram.lib.browser.BrwCommand;
import tangram.lib.browser.BrwExecutor;
import tangram.lib.browser.BrwResponse;
import tangram.lib.db.DbUtils;
import tangram.lib.db.Filter;
import tangram.lib.spring.DB;

@Service
public class SaldoService {

    private final DB db;
    private final BrwExecutor brwExecutor;
    private final Logger logger = LoggerFactory.getLogger(getClass());

    public SaldoService(DB db, BrwExecutor brwExecutor) {
        this.db = db;
        this.brwExecutor = brwExecutor;
    }

    public List<SaldoModel.Saldo> saldoCustomerDetail(String customerId) {
        // Only receivables (P) are returned here; advances are not included, unlike in tableSaldo
        // with P.
        String filter = new Filter()
                .equal("saldo", "P")
                .add("flg_par is null")
                .equalCustomer(null, customerId)
                .getFilter();
        return db.queryTableToList(SaldoModel.Saldo.class, filter, "datum, origdoklad");
    }

    public BrwResponse tableSaldo(String customerId, BrwCommand brwCommand, String saldo) throws Exception {
        Filter filter = new Filter()
                .add("S.flg_par is null")
                .equal("S.firma", DbUtils.firmaFirma(customerId))
                .equal("S.pobocka", DbUtils.firmaPobocka(customerId));
        // jeden typ saldokonta? Receivables come with the advances (B) that SaldoSummary adds up.
        if (Str.isNonEmpty(saldo))
            filter.in("S.saldo", "P".equals(saldo) ? List.of("P", "B") : List.of(saldo));
        else
            filter.add("S.saldo in ('P','Z','B')"); // receivables, payables and advances
        // The summary gets the saldo code as requested (null, P or Z), not the widened type list
        // used in the filter.
        SaldoSummary summary = new SaldoSummary(saldo, customerId);
        // With a customer the per-customer browse model is used; without one, the general model.
        String modelName = Str.isNonEmpty(customerId) ? "saldo_customer" : "saldo";
        return brwExecutor.execute(modelName, brwCommand, filter.getFilter(), summary);
    }

    public void exportSaldo(String customerId, String saldo, HttpServletResponse response) throws Exception {
        // Repeats tableSaldo's filter step for step; changing one without the other makes the
        // export differ from the table.
        Filter filter = new Filter()
                .add("S.flg_par is null")
                .equal("S.firma", DbUtils.firmaFirma(customerId))
                .equal("S.pobocka", DbUtils.firmaPobocka(customerId));
        // jeden typ saldokonta? Receivables come with the advances (B) that SaldoSummary adds up.
        if (Str.isNonEmpty(saldo))
            filter.in("S.saldo", "P".equals(saldo) ? List.of("P", "B") : List.of(saldo));
        else
            filter.add("S.saldo in ('P','Z','B')"); // receivables, payables and advances
        String modelName = Str.isNonEmpty(customerId) ? "saldo_customer" : "saldo";
        // No summary is passed; the export has only the filtered rows.
        brwExecutor.exportXLSX(modelName, filter.getFilter(), response);
    }
}
