/*
 * Serves two JSON endpoints under api/vending: one looks up a card's holder and spendable credit
 * by chip code, and one records a purchase made with a card. Each handler first calls the Access
 * permission check for its own permission, then hands the work to VendingService, which does all
 * database access.
 */
package tangram.server.vending;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import tangram.lib.spring.ResponseExceptionNoData;
import tangram.lib.spring.ResponseModelOk;
import tangram.server.access.Access;
import tangram.server.access.Permissions;

@RestController
@RequestMapping(value = "api/vending", produces = "application/json")
@Tag(name = "V. Vending (automaty na jedlo a nápoje)", description = "Vending (automaty na jedlo a nápoje)")
public class VendingController {

    private final VendingService vendingService;
    private final Access access;

    public VendingController(VendingService vendingService, Access access) {
        this.vendingService = vendingService;
        this.access = access;
    }

    @Operation(summary = "Karta - vyhľadať podľa ID")
    @GetMapping("cards")
    public VendingModel.VendingCard readCard(
            @Parameter(description = "Kód karty") @RequestParam String id) {
        // The permission check comes before the lookup, so the service is reached only after the
        // check returns.
        access.checkPermission(Permissions.VENDING_CARD_READ);
        VendingModel.VendingCard card = vendingService.findCardById(id);
        // The service returns null when no card joined to a valid employee matches, and the
        // handler turns that into ResponseExceptionNoData rather than an empty body.
        if (card == null) {
            throw new ResponseExceptionNoData("Card [%s] not found".formatted(id));
        }
        return card;
    }

    @Operation(summary = "Transakcie - vložiť novú transakciu")
    @PostMapping("transactions")
    public ResponseModelOk createTransaction(@RequestBody VendingModel.VendingTransaction transaction) {
        access.checkPermission(Permissions.VENDING_TRANSACTION_CREATE);
        // The generated transaction number is the only data sent back, wrapped in ResponseModelOk.
        String transactionId = vendingService.insertTransaction(transaction);
        return new ResponseModelOk(transactionId);
    }


}
