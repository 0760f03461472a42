/*
 * Serves purchase endpoints under api/purchase: invoice lookup, approval and image download,
 * reading an order and forwarding it to a supplier, and last purchase prices. Each handler apart
 * from createInvoice first calls access.checkPermission with the matching Permissions value and
 * only then reaches PurchaseService. readInvoice, downloadInvoiceImage, readOrder and exportOrder
 * turn a null from the service into ResponseExceptionNoData. Only exportOrder calls outside the
 * application, posting the order to the supplier URL with basic auth from tangram.supplier
 * properties.
 */
package tangram.server.purchase;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import tangram.lib.FileUtils;
import tangram.lib.httpclient.RestClient;
import tangram.lib.spring.ResponseBuilder;
import tangram.lib.spring.ResponseExceptionError;
import tangram.lib.spring.ResponseExceptionNoData;
import tangram.lib.spring.ResponseModelOk;
import tangram.server.access.Access;
import tangram.server.access.Permissions;

@Tag(name = "08. Nákup (objednávky, príjem tovaru, došlé faktúry)")
@RestController
@RequestMapping(value = "api/purchase", produces = "application/json")
public class PurchaseController {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private final PurchaseService purchaseService;
    private final Access access;

    /**
     * Target URL and basic-auth user and password used only by exportOrder; each can be overridden
     * through its tangram.supplier property.
     */
    @Value("${tangram.supplier.url:https://connect.supplier.example/api/customer/partner/createOrder}")
    private String supplierUrl;
    @Value("${tangram.supplier.user:<API_USER>}")
    private String supplierUser;
    @Value("${tangram.supplier.password:<API_PASSWORD>}")
    private String supplierPassword;

    public PurchaseController(PurchaseService purchaseService, Access access) {
        this.purchaseService = purchaseService;
        this.access = access;
    }

    @Hidden
    @PostMapping("invoices")
    @Operation(summary = "Vložene nákupnej faktúry do databázy (NOT READY YET)")
    public ResponseModelOk createInvoice(@RequestBody String invoice) {
        return new ResponseModelOk("tu bude ID");
    }

    @Hidden
    @GetMapping("invoices")
    @Operation(summary = "Vyhľadanie nákupnej faktúry podľa ID (NOT READY YET)")
    public PurchaseModel.Invoice readInvoice(@RequestParam @Parameter(description = "ID faktúry", example = "01234") String id) {
        // The permission check runs before the service call; a missing invoice is reported through
        // ResponseExceptionNoData with the requested id in the message.
        access.checkPermission(Permissions.PURCHASE_INVOICE_READ);
        PurchaseModel.Invoice invoice = purchaseService.readInvoice(id);
        if (invoice==null)
            throw new ResponseExceptionNoData("Faktúra [%s] nenájdená".formatted(id));
        return invoice;
    }

    @PatchMapping("invoices/approve")
    @Operation(summary = "Schválenie nákupnej faktúry podľa ID (nastaví sa príznak Schválená)")
    public ResponseModelOk patchApproveInvoice(@RequestParam @Parameter(description = "ID faktúry", example = "01234") String id) {
        access.checkPermission(Permissions.PURCHASE_INVOICE_APPROVE);
        purchaseService.approveInvoice(id);
        // Success is reported with an empty ResponseModelOk once approveInvoice returns without
        // throwing.
        return new ResponseModelOk();
    }


    @GetMapping("invoices/image")
    @Operation(summary = "Download obrazu faktúry (druh dokumentu VIEW), chyba 400 ak súbor neexistuje")
    public Object downloadInvoiceImage( @Parameter(description = "ID faktúry", example = "01234")
                                        @RequestParam String id,
                                        @Parameter(description = "Druh dokladu", example = "PDFIMG")
                                        @RequestParam(defaultValue = "VIEW") String type) throws Exception {
        access.checkPermission(Permissions.PURCHASE_INVOICE_READ);
        File fileDocument = purchaseService.findImageFile(id,type);
        if (fileDocument==null)
            throw new ResponseExceptionNoData("No image (%s) for invoice [%s]".formatted(type,id));
        // The download name is the invoice id, a dot, and the extension FileUtils.fileExt takes
        // from the stored file, so the client gets a name tied to the id rather than the stored
        // file's own name; type falls back to VIEW when omitted.
        String fileName = id+"."+FileUtils.fileExt(fileDocument.getName());
        logger.debug("DOWNLOAD IMAGE "+fileDocument.getAbsolutePath()+" -> "+fileName);
        return ResponseBuilder.sendFile(fileDocument,fileName);
    }

    @GetMapping("orders")
    @Operation(summary = "Načítanie existujúcej objednávky podľa ID")
    public PurchaseModel.Order readOrder( @RequestParam String id) {
        access.checkPermission(Permissions.PURCHASE_ORDER_READ);
        PurchaseModel.Order order =  purchaseService.readOrder(id);
        if (order==null)
            throw new ResponseExceptionNoData("Objednávka [%s] nenájdená".formatted(id));
        return order;
    }


    @GetMapping("orders/export/mno")
    @Operation(summary = "Export objednávky podľa ID (partner)")
    public ResponseModelOk exportOrder( @RequestParam String id) {
        access.checkPermission(Permissions.PURCHASE_ORDER_READ);
        PurchaseModel.Order order =  purchaseService.readOrder(id);
        if (order==null)
            throw new ResponseExceptionNoData("Objednávka [%s] nenájdená".formatted(id));
        // A fresh RestClient per call carries the supplier credentials; the order object is passed
        // to post, and the supplier's reply is only logged, never returned.
        RestClient client = new RestClient();
        client.setBasicAuth(supplierUser,supplierPassword);
        try {
            String response = client.post(supplierUrl,order);
            logger.debug(response);
            return new ResponseModelOk("odoslane");
        } catch (Exception e) {
            throw new ResponseExceptionError("SYSTEM ERROR",e.getMessage());
        }
    }

    @GetMapping("prices/last")
    @Operation(summary = "Posledná nákupná cena pre jeden alebo viac produktov")
    public List<PurchaseModel.StockPrice> getPricesLast(
            @RequestParam(required = false) @Parameter(description = "Kód produktu (filter)", example = "012345") String product_id,
            @RequestParam(required = false) @Parameter(description = "Produktová skupina (filter)", example = "1528") String product_group,
            @RequestParam(required = false) @Parameter(description = "Len ceny z jedného skladu (filter)", example = "001") String store)
    {
        access.checkPermission(Permissions.PURCHASE_PRICE_READ);
        // All three filters are optional and reach listPrices as null when omitted; the request
        // parameter names keep their snake_case form.
        return purchaseService.listPrices(product_id,product_group,store);
    }


}
