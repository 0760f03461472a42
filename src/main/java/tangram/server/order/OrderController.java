/*
 * REST endpoints for customer orders under api/orders: creating, reading, partially updating and
 * listing orders, serving table views and XLSX exports, and adding or cancelling single rows.
 * Every handler except the order-type lookup first checks the matching ORDER permission through
 * Access, then delegates to OrderService or BrwExecutor. Creation runs validation, normalization
 * and insertion in that order, and may then publish a print event that OrderEvents handles
 * asynchronously. The table and export endpoints for each view build the same default filter, so a
 * download contains what the table shows.
 */
package tangram.server.order;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletResponse;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import tangram.lib.Convert;
import tangram.lib.Str;
import tangram.lib.browser.BrwCommand;
import tangram.lib.browser.BrwExecutor;
import tangram.lib.browser.BrwResponse;
import tangram.lib.db.Filter;
import tangram.lib.spring.ResponseExceptionError;
import tangram.lib.spring.ResponseExceptionNoData;
import tangram.lib.spring.ResponseModelOk;
import tangram.server.access.Access;
import tangram.server.access.Permissions;
import tangram.server.configuration.AppConfig;

@RestController
@RequestMapping(value = "api/orders", produces = MediaType.APPLICATION_JSON_VALUE)
@Tag(name = "04. Objednávky", description = "Evidencia prijatých (odberateľských) objednávok")
public class OrderController
{
    private final BrwExecutor brwExecutor;
    private final OrderService orderService;
    private final AppConfig appConfig;
    private final Access access;
    /**
     * Used only for the optional print event that follows order creation.
     */
    private final ApplicationEventPublisher eventPublisher;

    private final Logger logger = LoggerFactory.getLogger(getClass());


    public OrderController(BrwExecutor brwExecutor, OrderService orderService, AppConfig appConfig, Access access,
                           ApplicationEventPublisher eventPublisher)
    {
        this.brwExecutor = brwExecutor;
        this.orderService = orderService;
        this.appConfig = appConfig;
        this.access = access;
        this.eventPublisher = eventPublisher;
    }


    @PostMapping
    @Operation(summary = "Vytvorenie novej objednávky")
    public ResponseModelOk createOrder(
            @RequestParam(defaultValue = "false")
            @Parameter(description = "Kontrola kódu zákazníka (true=kontrolovať)") Boolean validate,

            @org.springframework.web.bind.annotation.RequestBody
            @RequestBody(description = """
                    Hlavička by mala obsahovať minimálne polia __customer__ a __extcis__, ostatné potrebné údaje sa doplnia podľa konfigurácie<br>
                    Riadok musí obsahovať aspoň __kod__ a __mn__<br>
                    Ak sa uvedie aspoň jedno z polí __cm_cena__ alebo __cd_cena__, použije sa ako Záväzná cena (musí sa vždy zadať __sadzba_dph__)<br>
                    Ak sa neuvedie cena, tak sa cena vyhľadá podľa podmienok pre príslušného zákazníka a druh objednávky<br>
                    Response __message__ obsahuje interné ID vytvorenej objednávky
                    """) OrderModel order
    )
    {
        // The permission is checked before the body is logged or processed, so a caller without
        // ORDER_CREATE causes no work at all.
        access.checkPermission(Permissions.ORDER_CREATE);

        logger.debug(order.dump());

        // validate & normalize
        orderService.validateOrder(order, validate);
        // normalizeOrder runs only after validateOrder has returned, where the validate flag
        // decides whether the customer code is checked; insertOrder then stores the normalized
        // order.
        orderService.normalizeOrder(order);

        logger.debug("OBJEDNAVKA=" + order.toString());

        // insert
        orderService.insertOrder(order);

        // Printing is switched on by configuration and is only published as an event, so this
        // request does not wait for the report.
        if (appConfig.isOrderPrint())
        {
            eventPublisher.publishEvent(new OrderEvent(OrderEvent.TYPE.PRINT, order.header.id));
        }

        // The header id is read after insertOrder, so the response message carries the id the
        // order was stored under.
        return new ResponseModelOk(order.header.id);
    }

    @GetMapping
    @Operation(summary = "Načítanie existujúcej objednávky podľa ID")
    public OrderModel readOrder(

            @RequestParam
            @Parameter(description = "ID objednávky") String id,

            @RequestParam(required = false, defaultValue = "true")
            @Parameter(description = "Načítať riadky") boolean rows,

            @RequestParam(required = false, defaultValue = "false")
            @Parameter(description = "Načítať údaje o tovare do každého riadka") boolean productinfo
    )
    {
        access.checkPermission(Permissions.ORDER_READ);

        OrderModel order = orderService.selectOrder(id, rows, productinfo);

        // A missing order becomes a no-data error instead of an empty body.
        if (order == null) throw new ResponseExceptionNoData("Objednávka [%s] nenájdená".formatted(id));

        return order;
    }


    @PatchMapping
    @Operation(
            summary = "Oprava vybraných polí v hlavičke existujúcej objednávky",
            description = """
                    Request body musí obsahovať hodnoty, ktoré sa majú zmeniť<br>
                    Ostatné polia zostanú bez zmeny
                    """)
    public ResponseModelOk updateOrder(
            @RequestParam
            @Parameter(description = "ID objednávky") String id,

            @org.springframework.web.bind.annotation.RequestBody
            @Parameter(description = "Updatované hodnoty", schema = @Schema(implementation = OrderModel.OrderHeader.class)) Map<String, Object> requestBody
    )
    {
        access.checkPermission(Permissions.ORDER_UPDATE);

        // Only the keys present in the body are passed on; a result of zero updated rows means the
        // id matched nothing, and that is reported as NOTFOUND.
        int count = orderService.updateOrderHeader(id, requestBody);
        if (count == 0) throw new ResponseExceptionError("NOTFOUND", "Záznam " + id + " nenájdený");

        return new ResponseModelOk();
    }


    @GetMapping("all")
    @Operation(summary = "Zoznam objednávok")
    public List<OrderModel.OrderHeaderExt> listOrders(

            @Parameter(description = "ID zákazníka")
            @RequestParam(required = false) String customer_id,

            @Parameter(example = "2022-01-01")
            @RequestParam(required = false) String date_begin,

            @Parameter(description = "Len zmenené za posledných n-hodín")
            @RequestParam(required = false, defaultValue = "0") int hours,

            @Parameter(description = "Len zmenené za posledných n-minút")
            @RequestParam(required = false, defaultValue = "0") int minutes,

            @Parameter(description = "Zobraziť aj uzatvorené objednávky")
            @RequestParam(required = false, defaultValue = "false") boolean closed
    )
    {
        access.checkPermission(Permissions.ORDER_READ);

        // date_begin is converted from text here, and the service receives it together with the
        // change window and the closed flag.
        LocalDate dateBegin = Convert.toLocalDate(date_begin);

        return orderService.listOrders(customer_id, dateBegin, hours, minutes, closed);
    }


    // BROWSERS


    @PostMapping("table")
    @Operation(summary = "Objednávky - tabuľka pre jedného alebo všetkých zákazníkov")
    public BrwResponse tableOrders(
            @RequestParam(required = false)
            @Parameter(description = "ID zákazníka (filter)", example = "DEMO123456")
            String customer_id,

            @org.springframework.web.bind.annotation.RequestBody(required = false)
            @RequestBody(description = "parametre tabuľky (filter, order)")
            BrwCommand brwCommand
    ) throws Exception
    {
        access.checkPermission(Permissions.ORDER_READ);

        // When customer_id is given, equalCustomer restricts the rows to that customer under the
        // qualifier H, and the browser name switches to the per-customer variant on the same
        // condition.
        String filterDefault = new Filter().equalCustomer("H", customer_id).getFilter();
        String browserName = Str.isNullOrEmpty(customer_id) ? "orders" : "orders_customer";
        // OrderSummary is handed to the executor along with the default filter.
        return brwExecutor.execute(browserName, brwCommand, filterDefault, new OrderSummary());
    }


    @GetMapping("table")
    @Operation(summary = "Objednávky - tabuľka pre jedného alebo všetkých zákazníkov - export do XLSX")
    public void exportOrders(
            @RequestParam(required = false)
            @Parameter(description = "ID zákazníka (filter)", example = "DEMO123456") String customer_id,
            HttpServletResponse response) throws Exception
    {
        access.checkPermission(Permissions.ORDER_READ);

        // Uses the same default filter and browser choice as tableOrders, so the export matches
        // the table.
        String filterDefault = new Filter().equalCustomer("H", customer_id).getFilter();
        String browserName = Str.isNullOrEmpty(customer_id) ? "orders" : "orders_customer";
        brwExecutor.exportXLSX(browserName, filterDefault, response);
    }


    @PostMapping("detail")
    @Operation(summary = "Objednávky - detail jednej objednávky (browser)")
    public BrwResponse tableOrderDetails(
            @RequestParam
            @Parameter(description = "ID objednávky") String id,

            @org.springframework.web.bind.annotation.RequestBody(required = false)
            @RequestBody(description = "parametre tabuľky (filter, order)")
            BrwCommand brwCommand
    ) throws Exception
    {
        access.checkPermission(Permissions.ORDER_READ);

        // Detail rows are those whose xh equals the order id.
        String filter = new Filter().equal("R.xh", id).getFilter();
        return brwExecutor.execute("order_detail", brwCommand, filter);
    }


    @GetMapping("detail")
    @Operation(summary = "Objednávky - detail jednej objednávky - export do XLSX")
    public void exportOrderDetails(
            @RequestParam
            @Parameter(description = "ID objednávky") String id,
            HttpServletResponse response) throws Exception
    {
        access.checkPermission(Permissions.ORDER_READ);

        // Uses the same filter as the detail table.
        String filter = new Filter().equal("R.xh", id).getFilter();
        brwExecutor.exportXLSX("order_detail", filter, response);
    }


    // R I A D K Y


    @PostMapping(value = "rows")
    @Operation(summary = "Pridanie riadka do existujúcej objednávky", description = """
            Request body musí obsahovať minimálne polia __kod__ a __mn__, ostatné potrebné údaje sa doplnia podľa konfigurácie<br>
            Nevypĺňajte polia __id__ a __headId__, generujú sa automaticky<br>
            Response __message__ obsahuje ID vytvoreného riadka""")
    public ResponseModelOk addRow(
            @RequestParam
            @Parameter(description = "ID objednávky") String order_id,

            @org.springframework.web.bind.annotation.RequestBody
            @Parameter(description = "Riadok objednávky") OrderModel.OrderRow row)
    {
        access.checkPermission(Permissions.ORDER_UPDATE);

        // row.id is read after the service call, which is where the id returned in the message
        // comes from.
        orderService.addRowToExistingOrder(order_id, row);
        return new ResponseModelOk(row.id);
    }


    @DeleteMapping(value = "rows")
    @Operation(summary = "Stornovanie existujúceho riadka v objednávke")
    public ResponseModelOk delRow(
            @RequestParam
            @Parameter(description = "ID riadka objednávky") String row_id)
    {
        access.checkPermission(Permissions.ORDER_UPDATE);

        // The cancelled row's id is echoed back in the response message.
        orderService.delRowInExistingOrder(row_id);
        return new ResponseModelOk(row_id);
    }


    @GetMapping("types")
    @Operation(summary = "Parametre pre jeden druh objednávky")
    public CisObp getCisObp(@RequestParam String id)
    {
        // Returns the settings of one order type, looked up by its id.
        return orderService.getCisObp(id);
    }


}
