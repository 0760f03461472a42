/*
 * Exposes a JSON REST interface under api/customers for customers, loyalty cards and their points,
 * contacts and activities. Most handlers call access.checkPermission with the permission matching
 * their entity and action before they touch data, then delegate to CustomerService, to the generic
 * DB helper or to BrwExecutor. Lookups that return null, and updates or deletes that report zero
 * affected rows, are turned into not-found errors rather than empty success responses. Each
 * "table" path serves two roles by HTTP method: POST returns a table page built from a BrwCommand,
 * and GET streams the same table as XLSX into the servlet response. The controller keeps no
 * mutable state of its own, only the four injected collaborators and a logger.
 */
package tangram.server.customer;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletResponse;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import tangram.lib.Convert;
import tangram.lib.Num;
import tangram.lib.Str;
import tangram.lib.browser.BrwCommand;
import tangram.lib.browser.BrwExecutor;
import tangram.lib.browser.BrwResponse;
import tangram.lib.data.DataBuffer;
import tangram.lib.db.Filter;
import tangram.lib.spring.DB;
import tangram.lib.spring.ResponseExceptionError;
import tangram.lib.spring.ResponseExceptionInvalidInput;
import tangram.lib.spring.ResponseExceptionNoData;
import tangram.lib.spring.ResponseModelOk;
import tangram.server.access.Access;
import tangram.server.access.Permissions;
import tangram.server.customer.CustomerModel.Activity;
import tangram.server.customer.CustomerModel.Card;
import tangram.server.customer.CustomerModel.Contact;
import tangram.server.customer.CustomerModel.Customer;
import tangram.server.customer.CustomerModel.PointsPrm;
import tangram.server.customer.CustomerModel.Talos;

/**
 * Every mapping below is relative to api/customers and is declared to produce JSON. The XLSX
 * exports write straight to the HttpServletResponse and return nothing.
 */
@RestController
@RequestMapping(value = "api/customers", produces = "application/json")
@Tag(name = "01. Zákazníci", description = "Zákazníci, obchodní partneri, kontakty a ďalšie")
public class CustomerController {

    /**
     * Used directly for single-record operations: card read, insert and delete, activity insert,
     * read, update and delete, and customer patch. The other operations go through
     * customerService.
     */
    private final DB db;
    /**
     * Runs the named table definitions ("customers", "contacts", "contacts_customer") for both
     * paged results and XLSX export.
     */
    private final BrwExecutor brwExecutor;
    private final CustomerService customerService;
    private final Access access;
    /**
     * Used only for the constructor trace and the per-id debug lines in the two delete loops.
     */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Spring supplies all four collaborators through this single constructor. The fields are
     * final, so they are fixed for the life of the bean.
     */
    public CustomerController(DB db, BrwExecutor brwExecutor, CustomerService customerService, Access access) {
        this.db = db;
        this.brwExecutor = brwExecutor;
        this.customerService = customerService;
        this.access = access;
        this.logger.debug(this.getClass().getName() + " CLASS CONSTRUCTOR EXECUTED");
    }

    @PostMapping
    @Operation(summary = "Vytvorenie nového zákazníka")
    public ResponseModelOk createCustomer(@RequestBody @io.swagger.v3.oas.annotations.parameters.RequestBody(description = """
ID zákazníka, ktoré musí byť unikátne v rámci databázy. Alfa znaky musia byť uppercase. Zákazníci-firmy aj zákazníci-občania
sa nachádzajú v spoločnej databáze.<br>
Ak sa ID nezadá, server ho vygeneruje a vráti v Response v poli message<br>
Formát ID pre firmy je [Firma.pobočka] alebo len [Firma]. Kód firmy je max 10 znakov, kód pobočky max 6 znakov.
Firma s pobočkami má vždy jeden záznam pre centrálu (len kód firmy) a ďalšie záznamy pre každú pobočku
(kódy v tvare [firma.pobočka]). Pre kód firmy sa často používa IČO.<br>
Formát ID pre občanov registrovaných cez e-shop doporučujeme v tvare [Ennnnnnnnn], kde nnn je poradové
číslo alebo iný unikátny identifikátor z e-shop databázy.<br>
Každý občan sa registruje ako samostatná firma. Kód zákazníka musí byť vytvorený tak, aby nekolidoval s
kódmi vytvorenými priamo v systéme Tangram. <br>
Pri pokuse o pridanie zákazníka s existujúcim kódom sa vráti chyba 'EXIST'<br>
<br>
Vstupné dáta musia obsahovať minimálne pole __nazov1__, ostatné potrebné údaje sa doplnia podľa konfigurácie<br>
""") Customer customer)
    {
        // The permission check runs before customerCreate, so the service is reached only after
        // the check returns normally.
        access.checkPermission(Permissions.CUSTOMER_CREATE);
        // The returned id is passed back in the response message. Per the request description, it
        // is generated by the server when the body carries none.
        String customerId = customerService.customerCreate(customer);
        return new ResponseModelOk(customerId);
    }

    @GetMapping
    @Operation(summary = "Vyhľadanie zákazníka podľa ID, IČO alebo Login")
    public Customer readCustomer(
            @RequestParam(required = false) @Parameter(description = "Kód zákazníka (ID)", example = "DEMO123456") String id,
            @RequestParam(required = false) @Parameter(description = "IČO zákazníka", example = "36460737") String ico,
            @RequestParam(required = false) @Parameter(description = "E-shop login", example = "zakaznik@eshop.example") String login

    ) {
        access.checkPermission(Permissions.CUSTOMER_READ);
        // Parameters are tried in a fixed order: id, then ico, then login, and the first non-empty
        // one decides. For example, id=DEMO123456 together with ico=36460737 searches by id only.
        // If that id is missing, the result is no-data even if the ICO would have matched.
        if (Str.isNonEmpty(id)) {
            Customer data = customerService.customerById(id);
            if (data == null)
                throw new ResponseExceptionNoData("Customer [%s] not found".formatted(id));
            return data;
        }
        if (Str.isNonEmpty(ico)) {
            Customer data = customerService.customerByIco(ico);
            if (data == null)
                throw new ResponseExceptionNoData("Customer with ICO [%s] not found".formatted(ico));
            return data;
        }
        if (Str.isNonEmpty(login)) {
            Customer data = customerService.customerByLogin(login);
            if (data == null)
                throw new ResponseExceptionNoData("Customer with LOGIN [%s] not found".formatted(login));
            return data;
        }
        // Reached only when all three parameters are absent or empty.
        throw new ResponseExceptionInvalidInput("No parameter specified (ID, ICO or LOGIN)");
    }

    @PatchMapping
    @Operation(summary = "Zákazník - oprava vybraných údajov podľa ID")
    public ResponseModelOk updateCustomer(
            @RequestParam @Parameter(description = "Kód zákazníka (ID)", example = "DEMO123456") String id,
            @RequestBody() @io.swagger.v3.oas.annotations.parameters.RequestBody(description = "Polia, ktoré sa majú zmeniť (okrem ID)") @Parameter(schema = @Schema(implementation = Customer.class)) DataBuffer data
    )
    {
        access.checkPermission(Permissions.CUSTOMER_UPDATE);
        // The body holds only the fields to change. db.update returns the number of affected rows,
        // so zero means no customer has this id.
        int count = db.update(Customer.class, id, data);
        if (count == 0)
            throw new ResponseExceptionNoData("Customer [%s] not found".formatted(id));
        return new ResponseModelOk();
    }

    @DeleteMapping
    @Operation(summary = "Vymazanie zákazníka z databázy")
    public ResponseModelOk deleteCustomer(@RequestParam String id)
    {
        access.checkPermission(Permissions.CUSTOMER_DELETE);
        // Deletion goes through the service's deleteCustomerHeader, which returns the count that
        // the not-found check below relies on.
        int count = customerService.deleteCustomerHeader(id);
        if (count == 0)
            throw new ResponseExceptionNoData("Customer [%s] not found".formatted(id));
        // The deleted id is echoed back in the response message.
        return new ResponseModelOk(id);
    }

    @GetMapping(value = "all")
    @Operation(summary = "Zoznam zákazníkov z databázy")
    public List<Customer> listCustomers(
            @Parameter(description = "Full-text hľadanie", example = "demo") @RequestParam(required = false) String search,
            @Parameter(description = "Zoznam všetkých pobočiek jedného zákazníka (ID zákazníka)", example = "1234") @RequestParam(required = false) String id,
            @Parameter(description = "Len záznamy zmenené za posledných n hodín", example = "24") @RequestParam(required = false, defaultValue = "0") int hours,
            @Parameter(description = "Len záznamy zmenené za posledných n minút", example = "10") @RequestParam(required = false, defaultValue = "0") int minutes)
    {
        // hours and minutes default to 0 when omitted and are passed unchanged to the service,
        // together with the optional search text and id.
        access.checkPermission(Permissions.CUSTOMER_READ);
        return customerService.listCustomers(search, id, hours, minutes);
    }

    @PostMapping("table")
    @Operation(summary = "Zákazníci - tabuľka")
    public BrwResponse tableCustomers(
            @RequestBody(required = false) @io.swagger.v3.oas.annotations.parameters.RequestBody(description = "parametre tabuľky (filter, order)") BrwCommand brwCommand) throws Exception
    {
        access.checkPermission(Permissions.CUSTOMER_READ);
        // The body is optional, so brwCommand may be null when it is handed to the executor.
        return brwExecutor.execute("customers", brwCommand);
    }

    @GetMapping("table")
    @Operation(summary = "Zákazníci - export do XLSX")
    public void exportCustomers(HttpServletResponse response) throws Exception {
        access.checkPermission(Permissions.CUSTOMER_READ);
        // The null argument means no default filter, unlike exportContacts, which passes a
        // customer filter string in the same position.
        brwExecutor.exportXLSX("customers", null, response);
    }

    @PostMapping(value = "cards")
    @Operation(summary = "Vloženie karty do databázy")
    public ResponseModelOk createCard(@RequestBody Card card) {
        access.checkPermission(Permissions.CARD_CREATE);
        // Unlike contacts and activities, a card has no generated id, so a null or empty id is
        // rejected before anything is written.
        if (Str.isNullOrEmpty(card.id))
            throw new ResponseExceptionInvalidInput("Nezadaný kód karty (id)");
        // afterLoad is called on the deserialized card before the insert, so the inserted record
        // is the card as it stands after that call.
        card.afterLoad();
        db.insert(card);
        return new ResponseModelOk(card.id);
    }

    @GetMapping("cards")
    @Operation(summary = "Vyhľadanie karty podľa ID")
    public Card readCard(@RequestParam String id) {
        access.checkPermission(Permissions.CARD_READ);
        // queryTableById returns null for an unknown id, which becomes a no-data error.
        Card card = db.queryTableById(Card.class, id);
        if (card == null)
            throw new ResponseExceptionNoData("Karta " + id + " nenájdená");
        return card;
    }

    @PatchMapping("cards")
    @Operation(summary = "Karta - opraviť podľa ID")
    public ResponseModelOk updateCard(@RequestParam String id, @RequestBody DataBuffer data) {
        access.checkPermission(Permissions.CARD_UPDATE);
        // The card update goes through the service instead of db.update, but it keeps the same
        // rule: a count of zero means not found.
        int count = customerService.updateCard(id, data);
        if (count == 0)
            throw new ResponseExceptionNoData("Karta " + id + " nenájdená");
        return new ResponseModelOk(id);
    }

    @DeleteMapping("cards")
    @Operation(summary = "Vymazanie karty podľa ID")
    public ResponseModelOk deleteCard(@RequestParam String id) {
        access.checkPermission(Permissions.CARD_DELETE);
        int count = db.delete(Card.class, id);
        if (count == 0) {
            throw new ResponseExceptionNoData("Karta " + id + " nenájdená");
        }
        return new ResponseModelOk(id);
    }

    @GetMapping(value = "cards/ballance")
    @Operation(summary = "Vyhľadanie zostatku karty podľa ID",
               description = "Vracia zostatok karty v tvare {\"ballance\":26.80} ")
    public DataBuffer calcCardBallance(@RequestParam String id) {
        access.checkPermission(Permissions.CARD_READ);
        // The balance comes from the service. The value placed in the result is Num.add of that
        // balance and zero, not the raw service value.
        BigDecimal ballance = customerService.cardBallance(id);
        var result = new DataBuffer();
        // The key is spelled "ballance" to match the JSON shape in the operation description, for
        // example {"ballance":26.80}.
        result.put("ballance", Num.add(ballance, BigDecimal.ZERO));
        return result;
    }

    @PostMapping("cards/points")
    @Operation(summary = "Pridanie nového záznamu do evidencie bodov, vracia ID záznamu")
    public ResponseModelOk addTalos(@RequestBody PointsPrm prm) {
        access.checkPermission(Permissions.CARD_CREATE);
        // validate returns an error message, or null when the parameters are acceptable. A message
        // aborts the request as invalid input before addTalos runs.
        var err = prm.validate();
        if (err != null) throw new ResponseExceptionInvalidInput(err);
        var talosId = customerService.addTalos(prm);
        return new ResponseModelOk(talosId);
    }

    @GetMapping("cards/history")
    @Operation(summary = "História operácií s vernostnými bodmi pre jednu kartu")
    public List<Talos> listTalos(
            @Parameter(description = "Kód zákazníckej karty", example = "90001234") @RequestParam String card_id,
            @Parameter(description = "Dátum od (vrátane)", example = "2024-01-01") @RequestParam String date_begin
    ) {
        access.checkPermission(Permissions.CARD_READ);
        // The date string is converted by Convert.toLocalDate, for example "2024-01-01". The
        // resulting LocalDate is the inclusive start of the history passed to the service.
        LocalDate dateBegin = Convert.toLocalDate(date_begin);
        return customerService.listTalos(card_id, dateBegin);
    }

    @GetMapping("contacts")
    @Operation(summary = "Vyhľadanie kontaktu podľa ID")
    public Contact selectContact(@RequestParam String id) {
        access.checkPermission(Permissions.CONTACT_READ);
        // Contact and activity lookups signal absence with ResponseExceptionError code "NOTFOUND",
        // whereas customer and card lookups use ResponseExceptionNoData.
        Contact contact = customerService.selectContact(id);
        if (contact == null)
            throw new ResponseExceptionError("NOTFOUND", "Záznam " + id + " nenájdený");
        return contact;
    }

    @PostMapping("contacts")
    @Operation(summary = "Vytvorenie nového kontaktu")
    public ResponseModelOk insertContact(@RequestBody @io.swagger.v3.oas.annotations.parameters.RequestBody(description = """
ID kontaktu nezadávajte, vygeneruje sa automaticky<br>
Response __message__ obsahuje ID nového kontaktu
""") Contact contact) {
        access.checkPermission(Permissions.CONTACT_CREATE);
        // The response reads contact.id after insertContact, so it returns whatever id the service
        // set on this object.
        customerService.insertContact(contact);
        return new ResponseModelOk(contact.id);
    }

    @PatchMapping("contacts")
    @Operation(summary = "Zmena vybraných údajov kontaktu podľa ID")
    public ResponseModelOk updateContact(
            @RequestParam @Parameter(description = "ID kontaktu", example = "00000016") String id,
            @RequestBody @io.swagger.v3.oas.annotations.parameters.RequestBody(description = "Polia, ktoré sa majú zmeniť (okrem ID)") @Parameter(schema = @Schema(implementation = Contact.class)) DataBuffer requestBody
    ) {
        access.checkPermission(Permissions.CONTACT_UPDATE);
        int count = customerService.updateContact(id, requestBody);
        if (count == 0)
            throw new ResponseExceptionError("NOTFOUND", "Záznam " + id + " nenájdený");
        return new ResponseModelOk(id);
    }

    @DeleteMapping("contacts")
    @Operation(summary = "Vymazanie jedného alebo viac kontaktov z databázy")
    public ResponseModelOk deleteContact(@RequestParam List<String> id) {
        access.checkPermission(Permissions.CONTACT_DELETE);
        // Spring binds repeated or comma-separated id parameters into the list. Ids are deleted
        // one at a time, and the first one with a zero count throws and ends the loop. For
        // example, with id=A,B,C and B absent, A's delete has already run, B raises NOTFOUND, and
        // C is never attempted.
        for (String xx : id) {
            int count = customerService.deleteContact(xx);
            if (count == 0)
                throw new ResponseExceptionError("NOTFOUND", "Nenájdený záznam ID=" + xx);
            logger.debug("KONTAKTY: deleted " + xx);
        } // for
        return new ResponseModelOk();
    }

    @GetMapping(value = "contacts/all")
    @Operation(summary = "Zoznam kontaktov pre jedného alebo viac zákazníkov")
    public List<Contact> listContacts(
            @Parameter(description = "kontakty pre jedného zákazníka", example = "DEMO123456") @RequestParam(required = false) String customer_id,
            @Parameter(description = "fulltext hľadanie") @RequestParam(required = false) String search)
    {
        access.checkPermission(Permissions.CONTACT_READ);
        return customerService.listContacts(customer_id, search);
    }

    @PostMapping("contacts/table")
    @Operation(summary = "Kontakty - tabuľka pre jedného alebo všetkých zákazníkov")
    public BrwResponse tableContacts(
            @RequestParam(required = false) @Parameter(description = "kontakty pre jedného zákazníka", example = "DEMO123456") String customer_id,
            @RequestBody(required = false) @io.swagger.v3.oas.annotations.parameters.RequestBody(description = "parametre tabuľky (filter, order)") BrwCommand brwCommand) throws Exception
    {
        access.checkPermission(Permissions.CONTACT_READ);
        // Without a customer, the unfiltered "contacts" definition is used. With one, the
        // "contacts_customer" definition is run with a default filter built for that customer.
        if (Str.isNullOrEmpty(customer_id)) return brwExecutor.execute("contacts", brwCommand);
        // The Filter is built for this customer id and rendered to the string that BrwExecutor
        // receives as the default filter.
        String filterDefault = new Filter().equalCustomer("K", customer_id).getFilter();
        return brwExecutor.execute("contacts_customer", brwCommand, filterDefault);
    }

    @GetMapping(value = "contacts/table")
    @Operation(summary = "Kontakty pre jedného alebo všetkých zákazníkov - export do XLSX")
    public void exportContacts(
            @RequestParam(required = false) @Parameter(description = "kontakty pre jedného zákazníka", example = "DEMO123456") String customer_id,
            HttpServletResponse response) throws Exception
    {
        access.checkPermission(Permissions.CONTACT_READ);
        // This follows the same branching as tableContacts, so the export matches the table a
        // client sees for the same customer_id.
        if (Str.isNullOrEmpty(customer_id)) {
            brwExecutor.exportXLSX("contacts", null, response);
            return;
        }
        String filterDefault = new Filter().equalCustomer("K", customer_id).getFilter();
        // Here the filter string fills the argument that exportCustomers leaves null.
        brwExecutor.exportXLSX("contacts_customer", filterDefault, response);
    }

    @PostMapping(value = "activities")
    @Operation(summary = "Vytvorenie novej aktivity")
    public ResponseModelOk createActivity(@RequestBody @io.swagger.v3.oas.annotations.parameters.RequestBody(description = """
ID záznamu nezadávajte, vygeneruje sa automaticky<br>
Response __message__ obsahuje ID nového záznamu
""") Activity activity) {
        access.checkPermission(Permissions.ACTIVITY_CREATE);
        // activity.id is read after db.insert, so the response carries the id that exists on the
        // object once the insert returns.
        db.insert(activity);
        return new ResponseModelOk(activity.id);
    }

    @GetMapping("activities")
    @Operation(summary = "Vyhľadanie aktivity podľa ID")
    public Activity getActivity(@RequestParam String id) {
        access.checkPermission(Permissions.ACTIVITY_READ);
        Activity activity = db.queryTableById(Activity.class, id);
        if (activity == null)
            throw new ResponseExceptionError("NOTFOUND", "Záznam " + id + " nenájdený");
        return activity;
    }

    @PatchMapping("activities")
    @Operation(summary = "Aktivita - opraviť údaje podľa ID")
    public ResponseModelOk updateActivity(
            @RequestParam @Parameter(description = "ID aktivity", example = "639857B386125409") String id,
            @RequestBody @io.swagger.v3.oas.annotations.parameters.RequestBody(description = "Polia, ktoré sa majú zmeniť") @Parameter(schema = @Schema(implementation = Activity.class)) DataBuffer data
    ) {
        access.checkPermission(Permissions.ACTIVITY_UPDATE);
        // As with customers, the DataBuffer lists only the fields to change, and zero affected
        // rows becomes no-data.
        int count = db.update(Activity.class, id, data);
        if (count == 0) throw new ResponseExceptionNoData("Záznam " + id + " nenájdený");
        return new ResponseModelOk(id);
    }

    @DeleteMapping("activities")
    @Operation(summary = "Vymazanie jednej alebo viac aktivít z databázy")
    public ResponseModelOk deleteActivity(@RequestParam @Parameter(description = "ID aktivity (alebo zoznam oddelený čiarkami)", example = "639857B386125409") List<String> id) {
        access.checkPermission(Permissions.ACTIVITY_DELETE);
        for (String xx : id) {
            // A count of zero or less counts as not found and stops the loop, with the same
            // partial-progress behaviour as deleteContact.
            if (db.delete(Activity.class, xx) <= 0) throw new ResponseExceptionError("NOTFOUND", "Nenájdený záznam ID=" + xx);
            logger.debug("AKTIVITY: deleted " + xx);
        } // for
        return new ResponseModelOk();
    }

    @GetMapping(value = "activities/all")
    @Operation(summary = "Zoznam aktivít pre jedného alebo viac zákazníkov")
    public List<Activity> listActivities(@RequestParam(required = false) @Parameter(description = "Vyhľadanie aktivít pre jedného zákazníka") String customer_id)
    {
        access.checkPermission(Permissions.ACTIVITY_READ);
        // customer_id is optional and is forwarded as given, so it may be null.
        return customerService.listActivities(customer_id);
    }

    @PostMapping("activities/table")
    @Operation(summary = "Aktivity - tabuľka pre jedného alebo všetkých zákazníkov")
    public BrwResponse browseActivities(
            @RequestParam(required = false) @Parameter(description = "ID zákazníka (filter)", example = "DEMO123456") String customer_id,
            @RequestParam(required = false, defaultValue = "false") @Parameter(description = "Len moje vlastné aktivity") boolean own,
            @RequestBody(required = false) @io.swagger.v3.oas.annotations.parameters.RequestBody(description = "parametre tabuľky (filter, order)") BrwCommand brwCommand) throws Exception
    {
        // The leading true selects the table-page mode, which takes the BrwCommand and a null
        // servlet response. The service applies the customer_id and own filters.
        return customerService.browseActivities(true, customer_id, own, brwCommand, null);
    }

    @GetMapping("activities/table")
    @Operation(summary = "Aktivity - export tabuľky do XLSX pre jedného alebo všetkých zákazníkov")
    public void exportActivities(
            @RequestParam(required = false) @Parameter(description = "ID zákazníka (filter)", example = "DEMO123456") String customer_id,
            @RequestParam(required = false, defaultValue = "false") @Parameter(description = "Len moje vlastné aktivity") boolean own,
            HttpServletResponse response) throws Exception
    {
        // This is the same service call in export mode: false, no BrwCommand, and the servlet
        // response as the output target. Its return value is ignored because the XLSX is written
        // into the response.
        customerService.browseActivities(false, customer_id, own, null, response);
    }
}
