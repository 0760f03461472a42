/*
 * REST endpoints under api/saldo for open receivables (P) and payables (Z). Each handler calls
 * Access.checkPermission first and then hands the work to SaldoService. Each table path has two
 * forms. POST returns a page of rows for a browser table, using an optional BrwCommand body. GET
 * on the same path writes an XLSX export into the servlet response. The saldo code passed on is P,
 * Z, or null for the combined view. The service widens P to include advances and null to P, Z and
 * advances.
 */
package tangram.server.saldo;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import tangram.lib.browser.BrwCommand;
import tangram.lib.browser.BrwResponse;
import tangram.server.access.Access;
import tangram.server.access.Permissions;

@RestController
@RequestMapping(value = "api/saldo", produces = "application/json")
@Tag(name = "10. Saldokonto (pohľadávky a záväzky)")
public class SaldoController {

    /**
     * Both collaborators arrive through the constructor and are never replaced.
     */
    private final SaldoService saldoService;
    private final Access access;

    public SaldoController(SaldoService saldoService, Access access) {
        this.saldoService = saldoService;
        this.access = access;
    }

    /**
     * Detailed list for one customer. customer_id is a required parameter here, unlike the table
     * endpoints where it is optional. The service returns only receivable rows with flg_par unset,
     * ordered by date and invoice number.
     */
    @GetMapping(value = "all")
    @Operation(summary = "Pohľadávky pre jedného zákazníka - podrobne")
    public List<SaldoModel.Saldo> saldoCustomerDetail(
            @RequestParam
            @Parameter(description = "ID zákazníka") String customer_id) {
        access.checkPermission(Permissions.SALDO_P);
        return saldoService.saldoCustomerDetail(customer_id);
    }

    // ====================
    //  tabuľky pohľadávky
    // ====================

    @PostMapping(value = "table/p")
    @Operation(summary = "Pohľadávky (tabuľka) pre jedného alebo všetkých zákazníkov")
    public BrwResponse tableSaldoP(@Parameter(description = "ID zákazníka (filter)", example = "DEMO123456") @RequestParam(required = false) String customer_id,
                                   @Parameter(description = "parametre tabuľky (filter)") @RequestBody(required = false) BrwCommand brwCommand) throws Exception {
        // Receivables need only SALDO_P. The table the service builds from P also includes advance
        // rows (B).
        access.checkPermission(Permissions.SALDO_P);
        return saldoService.tableSaldo(customer_id, brwCommand, "P");
    }

    @GetMapping(value = "table/p")
    @Operation(summary = "Pohľadávky (tabuľka) pre jedného alebo všetkých zákazníkov - export do XLSX")
    public void exportSaldoP(@Parameter(description = "ID zákazníka (filter)", example = "DEMO123456") @RequestParam(required = false) String customer_id,
                             HttpServletResponse response) throws Exception {
        // The export uses the same filter as the POST table but writes straight to the response,
        // so nothing is returned.
        access.checkPermission(Permissions.SALDO_P);
        saldoService.exportSaldo(customer_id, "P", response);
    }

    // =================
    //  tabuľky záväzky
    // =================

    @PostMapping(value = "table/z")
    @Operation(summary = "Záväzky (tabuľka) pre jedného alebo všetkých zákazníkov")
    public BrwResponse tableSaldoZ(@Parameter(description = "ID zákazníka (filter)", example = "DEMO123456") @RequestParam(required = false) String customer_id,
                                   @Parameter(description = "parametre tabuľky (filter)") @RequestBody(required = false) BrwCommand brwCommand) throws Exception {
        // Payables need only SALDO_Z. Z is passed on unchanged, so only Z rows are listed.
        access.checkPermission(Permissions.SALDO_Z);
        return saldoService.tableSaldo(customer_id, brwCommand, "Z");
    }

    @GetMapping(value = "table/z")
    @Operation(summary = "Záväzky (tabuľka) pre jedného alebo všetkých zákazníkov - export do XLSX")
    public void exportSaldoZ(@Parameter(description = "ID zákazníka (filter)", example = "DEMO123456") @RequestParam(required = false) String customer_id,
                             HttpServletResponse response) throws Exception {
        // The payables export is checked with the same SALDO_Z permission as its table form.
        access.checkPermission(Permissions.SALDO_Z);
        saldoService.exportSaldo(customer_id, "Z", response);
    }

    // =======================
    //  tabuľky pohľadávky a záväzky
    // =======================

    @PostMapping(value = "table")
    @Operation(summary = "Saldokonto (tabuľka) pre jedného alebo všetkých zákazníkov")
    public BrwResponse tableSaldo(@Parameter(description = "ID zákazníka (filter)", example = "DEMO123456") @RequestParam(required = false) String customer_id,
                                  @Parameter(description = "parametre tabuľky (filter)") @RequestBody(required = false) BrwCommand brwCommand) throws Exception {
        // The combined view needs both permissions, checked in turn before the service is called.
        access.checkPermission(Permissions.SALDO_P);
        access.checkPermission(Permissions.SALDO_Z);
        // A null saldo makes the service include P, Z and B rows, and passes null to the table
        // summary.
        return saldoService.tableSaldo(customer_id, brwCommand, null);
    }

    @GetMapping(value = "table")
    @Operation(summary = "Saldokonto (tabuľka) pre jedného alebo všetkých zákazníkov - export do XLSX")
    public void exportSaldo(@Parameter(description = "ID zákazníka (filter)", example = "DEMO123456") @RequestParam(required = false) String customer_id,
                            HttpServletResponse response) throws Exception {
        access.checkPermission(Permissions.SALDO_P);
        access.checkPermission(Permissions.SALDO_Z);
        // The combined export uses the same two checks and the same null saldo as the combined
        // table.
        saldoService.exportSaldo(customer_id, null, response);
    }
}
