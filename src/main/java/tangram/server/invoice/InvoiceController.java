/*
 * Spring REST controller for issued invoices that produces JSON under api/invoices. Its single
 * endpoint, GET all, declares the same optional customer, start-date and change-window parameters
 * as the order list, with an extended order header list as its declared result type.
 */
package tangram.server.invoice;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import tangram.lib.browser.BrwExecutor;
import tangram.lib.spring.DB;
import tangram.server.access.Access;
import tangram.server.order.OrderModel;
import tangram.server.sales.SalesService;

@RestController
@RequestMapping(value = "api/invoices", produces = MediaType.APPLICATION_JSON_VALUE)
@Tag(name = "07. Faktúry (predaj - vydané faktúry)")
public class InvoiceController
{
    private final DB db;
    private final BrwExecutor brwExecutor;
    private final SalesService salesService;
    private final Access access;

    private final Logger logger = LoggerFactory.getLogger(getClass());


    /**
     * Spring supplies all four dependencies through the constructor.
     */
    public InvoiceController(DB db, BrwExecutor brwExecutor, SalesService salesService, Access access)
    {
        this.db = db;
        this.brwExecutor = brwExecutor;
        this.salesService = salesService;
        this.access = access;
    }


    /**
     * customer_id and date_begin may be omitted; hours and minutes default to 0 when absent, and
     * date_begin arrives as plain text rather than as a parsed date.
     */
    @GetMapping(value = "all")
    @Operation(summary = "Zoznam vydaných faktúr (not ready yet)")
    public List<OrderModel.OrderHeaderExt> listOrders(
            @RequestParam(required = false)
            @Parameter(description = "ID zákazníka") String customer_id,

            @RequestParam(required = false)
            @Parameter(example = "2022-01-01") String date_begin,

            @RequestParam(required = false, defaultValue = "0")
            @Parameter(description = "Len zmenené za posledných n-hodín") int hours,

            @RequestParam(required = false, defaultValue = "0")
            @Parameter(description = "Len zmenené za posledných n-minút") int minutes
    )
    {
        return null;
    }


}
