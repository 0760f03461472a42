/*
 * Exposes the retail REST endpoints under api/retail: sales totals per customer, one customer's
 * receipts, a single receipt, receipt insertion and cash register configuration. Each handler
 * first checks a permission through Access, RETAIL_READ for reads and RETAIL_CREATE for insertion,
 * then converts its query strings and delegates to RetailService. Lookups that return null become
 * ResponseExceptionNoData carrying the requested id.
 */
package tangram.server.retail;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.LocalDate;
import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import tangram.lib.Convert;
import tangram.lib.spring.ResponseExceptionNoData;
import tangram.lib.spring.ResponseModelOk;
import tangram.server.access.Access;
import tangram.server.access.Permissions;

@RestController
@RequestMapping(value = "api/retail", produces = "application/json")
@Tag(name = "05. Retail (maloobchodný predaj)", description = "Údaje z pokladničného systému Tangram PCkasa")
public class RetailController {

    private final RetailService retailService;
    private final Access access;

    public RetailController(RetailService retailService, Access access) {
        this.retailService = retailService;
        this.access = access;
    }


    @GetMapping("sales")
    @Operation(summary = "Rekapitulácia predaja podľa zákazníkov")
    public List<RetailModelSales> salesGroupCustomer(
            @RequestParam(required = false)  @Parameter(example = "2022-01-01") String date_begin,
            @RequestParam(required = false)  @Parameter(example = "2022-06-30") String date_end)
    {
        // The permission check runs before date parsing and before the service call.
        access.checkPermission(Permissions.RETAIL_READ);

        // Both dates are optional; whatever Convert.toLocalDate returns for an absent value is
        // passed on unchanged.
        LocalDate dateBegin = Convert.toLocalDate(date_begin); // YYYY-MM-DD
        LocalDate dateEnd = Convert.toLocalDate(date_end);

        return retailService.salesGroupCustomer(dateBegin, dateEnd);
    }


    @GetMapping("receipts")
    @Operation(summary = "Zoznam dokladov pre jedného zákazníka")
    public List<RetailModelReceipts> receiptsByCustomer(
            @RequestParam(required = false) @Parameter(example = "2022-01-01") String date_begin,
            @RequestParam(required = false) @Parameter(example = "2022-06-30") String date_end,
            @RequestParam @Parameter(example = "DEMO123456") String customer_id)
    {
        access.checkPermission(Permissions.RETAIL_READ);

        LocalDate dateBegin = Convert.toLocalDate(date_begin); // YYYY-MM-DD
        LocalDate dateEnd = Convert.toLocalDate(date_end);   // YYYY-MM-DD

        // customer_id is required by its @RequestParam, unlike the two dates.
        return retailService.receiptsByCustomer(dateBegin, dateEnd, customer_id);
    }


    @GetMapping("receipt")
    @Operation(summary = "Detaily jedného dokladu podľa ID (hlavička + riadky)")
    public RetailModelReceipt receiptByID(@RequestParam @Parameter(description = "ID pokladničného dokladu") String id) {
        access.checkPermission(Permissions.RETAIL_READ);

        RetailModelReceipt receipt = retailService.receiptById(id);
        // Not found is reported as an exception instead of an empty body.
        if (receipt == null)
            throw new ResponseExceptionNoData("PCkasa doklad nenájdený [%s]".formatted(id));

        return receipt;
    }


    @PostMapping("receipt")
    @Operation(summary = "Vloženie pokladničného dokladu do databázy (hlavička + riadky)")
    public ResponseModelOk postReceipt(
            @RequestBody @io.swagger.v3.oas.annotations.parameters.RequestBody(description = """
                    Polia __header.id__ a __row.id__ nevypĺňajte, vygenerujú sa automaticky<br>
                    Vygenerovaný ID dokladu sa vráti v poli __message__<br>
                    Minimálne dáta pre header: kasa, cdok<br>
                    Minimálne dáta pre rows: kod, mn, cena, sadzba_dph<br>
                    Ak sa nevyplní rekapitulácia DPH, dopočíta sa z riadkov dokladu<br>
                    Ak sa nevyplní zoznam platieb, doplní sa platba v hotovosti
                    """) RetailModelReceipt data)
    {
        // Insertion needs RETAIL_CREATE, a separate permission from the one the read endpoints
        // check.
        access.checkPermission(Permissions.RETAIL_CREATE);

        retailService.insertReceipt(data);

        // header.id is read after insertReceipt, so an id filled in on this object during the
        // insert is the one the response carries.
        return new ResponseModelOk(data.header.id);
    }


    @GetMapping("ecr")
    @Operation(summary = "Parametre (konfigurácia) pokladnice")
    public RetailModelKasa getKasa(@RequestParam @Parameter(description = "ID pokladnice") String id)
    {
        access.checkPermission(Permissions.RETAIL_READ);

        // Same null-to-ResponseExceptionNoData handling as receiptByID, keyed by the register id.
        RetailModelKasa kasa = retailService.kasaById(id);
        if (kasa == null)
            throw new ResponseExceptionNoData("PCkasa [%s] nenájdená".formatted(id));

        return kasa;
    }


    @GetMapping("ecr/list")
    @Operation(summary = "Zoznam pokladníc pre maloobchod")
    public List<RetailModelKasa> listKasa()
    {
        access.checkPermission(Permissions.RETAIL_READ);

        // Takes no filter parameters; the whole list comes from kasaList.
        return retailService.kasaList();
    }
}
