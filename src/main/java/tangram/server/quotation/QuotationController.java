/*
 * REST endpoints for quotations under api/quotations. Each endpoint first checks a permission
 * through Access: QUOTATION_UPDATE for the PATCH and QUOTATION_READ for all others. Listing,
 * reading and header updates go to QuotationService. The table and detail endpoints pass a browser
 * definition name and a default filter to BrwExecutor. The POST variants return a BrwResponse, and
 * the GET variants write an XLSX download straight into the HttpServletResponse.
 */
package tangram.server.quotation;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletResponse;

import java.time.LocalDate;
import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import tangram.lib.Convert;
import tangram.lib.Str;
import tangram.lib.browser.BrwCommand;
import tangram.lib.browser.BrwExecutor;
import tangram.lib.browser.BrwResponse;
import tangram.lib.db.Filter;
import tangram.lib.spring.ResponseExceptionNoData;
import tangram.lib.spring.ResponseModelOk;
import tangram.server.access.Access;
import tangram.server.access.Permissions;

@RestController
@RequestMapping(value = "api/quotations", produces = "application/json")
@Tag(name = "03. Cenové ponuky")
public class QuotationController {
    private final QuotationService quotationService;
    private final BrwExecutor brwExecutor;
    private final Access access;

    public QuotationController(QuotationService quotationService, BrwExecutor brwExecutor,
                               Access access) {
        this.quotationService = quotationService;
        this.brwExecutor = brwExecutor;
        this.access = access;
    }

    /**
     * Hours and minutes default to 0, and closed quotations are left out unless asked for.
     */
    @GetMapping("all")
    @Operation(summary = "Zoznam cenových ponúk")
    public List<QuotationModel.QuotationHeader> listQuotations(
            @RequestParam(required = false) @Parameter(description = "ID zákazníka") String customer_id,
            @RequestParam(required = false) @Parameter(example = "2023-01-01") String date_begin,
            @RequestParam(required = false, defaultValue = "0") @Parameter(description = "Len zmenené za posledných n-hodín") int hours,
            @RequestParam(required = false, defaultValue = "0") @Parameter(description = "Len zmenené za posledných n-minút") int minutes,
            @RequestParam(required = false, defaultValue = "false") @Parameter(description = "Zobraziť aj uzatvorené ponuky") boolean closed
    ) {
        // The permission check comes before any parsing or query, so a caller without read rights
        // gets no data.
        access.checkPermission(Permissions.QUOTATION_READ);
        // date_begin arrives as text, as in 2023-01-01, and is converted here so the service
        // receives a LocalDate.
        LocalDate dateBegin = Convert.toLocalDate(date_begin);
        return quotationService.listHeaders(customer_id, dateBegin, hours, minutes, closed);
    }

    @GetMapping
    @Operation(summary = "Načítanie existujúcej ponuky podľa ID")
    public QuotationModel readQuotation(
            @RequestParam @Parameter(description = "ID cenovej ponuky") String id,
            @RequestParam(required = false, defaultValue = "true") @Parameter(description = "Načítať riadky") boolean rows
    ) {
        access.checkPermission(Permissions.QUOTATION_READ);
        // The rows flag defaults to true; rows=false asks the service for the quotation without
        // loading its rows.
        QuotationModel quotation = quotationService.findQuotationById(id, rows);
        // A null from the service becomes a ResponseExceptionNoData carrying the requested id, so
        // the client gets an error response instead of an empty body.
        if (quotation == null) throw new ResponseExceptionNoData("Doklad [%s] nenájdený".formatted(id));
        return quotation;
    }

    @PatchMapping
    @Operation(summary = "Zmena poznámky alebo stavu v hlavičke ponuky")
    public ResponseModelOk updateQuotation(
            @RequestParam @Parameter(description = "ID cenovej ponuky") String id,
            @RequestBody @io.swagger.v3.oas.annotations.parameters.RequestBody(
                    description = """
                            Zmenia sa len polia, ktoré sú zadané a majú hodnotu not-null (môže byť prázdny text)<br>
                            V tejto verzii je povolená len zmena polí [popis], [stav], [d_objed] a [pravdepodobnost]<br>
                            Zmena stavu ponuky - povolené sú len Zamietnutie/Zrušenie alebo späť na Uzavretá
                            """
            ) QuotationModel.QuotationHeader header
    ) {
        // Changing a header needs the separate update permission; read rights alone are not
        // enough.
        access.checkPermission(Permissions.QUOTATION_UPDATE);
        // The id and the partial header go to the service unchanged; the controller answers with a
        // plain OK model once updateHeader returns without throwing.
        quotationService.updateHeader(id, header);
        return new ResponseModelOk();
    }

    @PostMapping("table")
    @Operation(summary = "Cenové ponuky - tabuľka pre jedného alebo všetkých zákazníkov")
    public BrwResponse tableQuotations(
            @RequestParam(required = false) @Parameter(description = "ID zákazníka (filter)", example = "DEMO123456") String customer_id,
            @RequestBody(required = false) @io.swagger.v3.oas.annotations.parameters.RequestBody(
                    description = "parametre tabuľky (filter, order)"
            ) BrwCommand brwCommand) throws Exception {
        access.checkPermission(Permissions.QUOTATION_READ);
        // The customer condition on H.firmaxx is the default filter that the executor receives
        // alongside any filter and order sent in brwCommand.
        String filterDefault = new Filter().equal("H.firmaxx", customer_id).getFilter();
        // With no customer_id, the general "quotations" definition is used; with one, such as
        // DEMO123456, the "quotations_customer" definition is used.
        String browserName = Str.isNullOrEmpty(customer_id) ? "quotations" : "quotations_customer";
        // A new QuotationSummary is passed with each call; the detail table passes none.
        return brwExecutor.execute(browserName, brwCommand, filterDefault, new QuotationSummary());
    }

    /**
     * XLSX files are zip archives, which fits the declared application/zip response type.
     */
    @GetMapping(value = "table", produces = "application/zip")
    @Operation(summary = "Cenové ponuky - export tabuľky do XLSX súboru (download)")
    public void exportQuotations(
            @RequestParam(required = false) @Parameter(description = "ID zákazníka (filter)", example = "DEMO123456") String customer_id,
            HttpServletResponse response) throws Exception {
        access.checkPermission(Permissions.QUOTATION_READ);
        String filterDefault = new Filter().equal("H.firmaxx", customer_id).getFilter();
        // The same browser choice as the POST table, so the export uses the same definition as the
        // on-screen table for that customer.
        String browserName = Str.isNullOrEmpty(customer_id) ? "quotations" : "quotations_customer";
        // The file is written into the servlet response, so the method returns nothing. No
        // BrwCommand is given here, so only the default filter applies.
        brwExecutor.exportXLSX(browserName, filterDefault, response);
    }

    @PostMapping("detail")
    @Operation(summary = "Cenové ponuky - detail jednej ponuky (tabuľka)")
    public BrwResponse tableQuotationDetail(
            @RequestParam @Parameter(description = "ID dokladu") String id,
            @RequestBody(required = false) @io.swagger.v3.oas.annotations.parameters.RequestBody(
                    description = "parametre tabuľky (filter, order)"
            ) BrwCommand brwCommand) throws Exception {
        access.checkPermission(Permissions.QUOTATION_READ);
        // Restricting R.xh to the given id limits the table to the rows of a single quotation.
        String filter = new Filter().equal("R.xh", id).getFilter();
        return brwExecutor.execute("quotation_detail", brwCommand, filter);
    }

    @GetMapping("detail")
    @Operation(summary = "Cenové ponuky - detail jednej ponuky - export do XLSX")
    public void exportQuotationDetail(
            @RequestParam @Parameter(description = "ID dokladu") String id,
            HttpServletResponse response) throws Exception {
        access.checkPermission(Permissions.QUOTATION_READ);
        // The same definition and filter as the POST detail table, so the export contains the same
        // rows of that one document.
        String filter = new Filter().equal("R.xh", id).getFilter();
        brwExecutor.exportXLSX("quotation_detail", filter, response);
    }
}
