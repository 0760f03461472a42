/*
 * Exposes sales documents for reading over HTTP under api/sales. One handler returns a single
 * document through SalesService. Two pairs of handlers serve a table view (POST) and an XLSX
 * export (GET) of the same data through BrwExecutor. Each handler calls checkPermission with
 * Permissions.SALES_READ before any query. The table pair filters on header alias H and the detail
 * pair on row alias R, the same aliases SalesSummary's query defines.
 */
package tangram.server.sales;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import tangram.lib.Str;
import tangram.lib.browser.BrwCommand;
import tangram.lib.browser.BrwExecutor;
import tangram.lib.browser.BrwResponse;
import tangram.lib.db.Filter;
import tangram.lib.spring.ResponseExceptionNoData;
import tangram.server.access.Access;
import tangram.server.access.Permissions;

@RestController
@RequestMapping(value = "api/sales", produces = "application/json")
@Tag(name = "06. Sales (všetky predajné kanály)", description = "Prehľad predaja (všetky kanály)")
public class SalesController {
    private final BrwExecutor brwExecutor;
    private final SalesService salesService;
    private final Access access;
    private final Logger logger = LoggerFactory.getLogger(getClass());

    public SalesController(BrwExecutor brwExecutor, SalesService salesService, Access access) {
        this.brwExecutor = brwExecutor;
        this.salesService = salesService;
        this.access = access;
    }

    /**
     * rows defaults to true and productinfo to false, so a bare id returns the header and rows
     * without product data.
     */
    @GetMapping
    @Operation(summary = "Načítanie existujúceho dodacieho listu podľa ID")
    public SalesModel readSales(
            @RequestParam @Parameter(description = "ID dokladu") String id,
            @RequestParam(required = false, defaultValue = "true") @Parameter(description = "Načítať riadky") boolean rows,
            @RequestParam(required = false, defaultValue = "false") @Parameter(description = "Načítať údaje o tovare do každého riadka") boolean productinfo
    ) {
        access.checkPermission(Permissions.SALES_READ);
        SalesModel doklad = salesService.readSales(id, rows, productinfo);
        // A missing document becomes ResponseExceptionNoData carrying the id, so this handler
        // never returns null.
        if (doklad == null)
            throw new ResponseExceptionNoData("Doklad [%s] nenájdený".formatted(id));
        return doklad;
    }

    @PostMapping("table")
    @Operation(summary = "Predaje (tabuľka) pre jedného alebo všetkých zákazníkov")
    public BrwResponse tableSales(
        @RequestParam(required = false) @Parameter(description = "ID zákazníka (filter)", example = "DEMO123456") String customer_id,
        @RequestBody(required = false) @io.swagger.v3.oas.annotations.parameters.RequestBody(description = "parametre tabuľky (filter)") BrwCommand brwCommand
    ) throws Exception {
        access.checkPermission(Permissions.SALES_READ);
        // Limits the table to headers with kategoria "D", combined with the customer condition
        // that equalCustomer builds from customer_id on alias H.
        String defaultFilter = new Filter().equalCustomer("H", customer_id).equal("H.kategoria", "D").getFilter();
        // A customer id selects the sales_customer model, otherwise the sales model. The export
        // below makes the same choice, so both read the same model.
        String modelName = Str.isNonEmpty(customer_id) ? "sales_customer" : "sales";
        // brwCommand may be null because the body is optional; SalesSummary supplies the totals
        // for the filtered rows.
        return brwExecutor.execute(modelName, brwCommand, defaultFilter, new SalesSummary());
    }

    @GetMapping("table")
    @Operation(summary = "Predaje (tabuľka) pre jedného alebo všetkých zákazníkov - export do XLSX")
    public void exportSales(
            @RequestParam(required = false) @Parameter(description = "ID zákazníka (filter)", example = "DEMO123456") String customer_id,
            HttpServletResponse response
    ) throws Exception {
        access.checkPermission(Permissions.SALES_READ);
        String defaultFilter = new Filter().equalCustomer("H", customer_id).equal("H.kategoria", "D").getFilter();
        String modelName = Str.isNonEmpty(customer_id) ? "sales_customer" : "sales";
        // Writes the workbook straight to the servlet response, which is why the handler returns
        // void; no summary is passed here.
        brwExecutor.exportXLSX(modelName, defaultFilter, response);
    }

    @PostMapping("detail")
    @Operation(summary = "Predaje - detail jedného dokladu (tabuľka)")
    public BrwResponse detailSales(
        @RequestParam  @Parameter(description = "ID dokladu") String id,
        @RequestBody(required = false) @io.swagger.v3.oas.annotations.parameters.RequestBody(description = "parametre tabuľky (filter)") BrwCommand brwCommand
    ) throws Exception {
        access.checkPermission(Permissions.SALES_READ);
        // Rows are matched on their header id, so id must be a header id such as the one readSales
        // takes.
        String filter = new Filter().equal("R.xh", id).getFilter();
        // No summary object is passed for detail tables.
        return brwExecutor.execute("sales_detail", brwCommand, filter);
    }

    @GetMapping("detail")
    @Operation(summary = "Predaje - detail jedného dokladu - export do EXLS")
    public void exportSalesDetail(
            @RequestParam  @Parameter(description = "ID dokladu") String id,
            HttpServletResponse response
    ) throws Exception {
        access.checkPermission(Permissions.SALES_READ);
        String filter = new Filter().equal("R.xh", id).getFilter();
        brwExecutor.exportXLSX("sales_detail", filter, response);
    }
}
