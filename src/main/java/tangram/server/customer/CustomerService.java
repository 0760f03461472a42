/*
 * Customer-side data access for a Spring service: it looks up, creates, updates and lists customer
 * rows, their contacts, cards and activities, and keeps a loyalty-points ledger. Each method
 * builds a filter or an SQL string with the Filter helper and hands it to the injected DB, so the
 * query shape is decided here and execution happens in DB. A customer id is either supplied by the
 * caller or generated from the highest existing E-plus-nine-digits id, while a contact id comes
 * from the table's current maximum. Contact and card updates pass through a step that turns a
 * combined customer_id into separate firma and pobocka columns. Activity browsing checks the read
 * permission before any query runs.
 */
package tangram.server.customer;

import jakarta.servlet.http.HttpServletResponse;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import tangram.lib.Convert;
import tangram.lib.Str;
import tangram.lib.browser.BrwCommand;
import tangram.lib.browser.BrwExecutor;
import tangram.lib.browser.BrwResponse;
import tangram.lib.db.DbUtils;
import tangram.lib.db.Filter;
import tangram.lib.spring.DB;
import tangram.lib.spring.HttpUtils;
import tangram.server.access.Access;
import tangram.server.access.Permissions;
import tangram.server.configuration.AppParams;
import tangram.server.customer.CustomerModel.Activity;
import tangram.server.customer.CustomerModel.Card;
import tangram.server.customer.CustomerModel.Contact;
import tangram.server.customer.CustomerModel.Customer;
import tangram.server.customer.CustomerModel.PointsPrm;
import tangram.server.customer.CustomerModel.Talos;

@Service
public class CustomerService
{
    private final DB db;
    private final BrwExecutor brwExecutor;
    private final Access access;
    private final AppParams appParams;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Table name used in hand-built SQL, by the contact id generator and by delete; listContacts
     * aliases it as K, and the contact search columns below depend on that alias.
     */
    private final String tableContact = "FIRKONTAKT";

    private final String[] searchContact = {"K.Priezvisko", "K.Meno", "K.Funkcia", "K.Telefon", "K.Mobil", "K.Email", "K.Poznamka"};
    /**
     * Columns searched by listCustomers; unlike the contact columns they carry no table alias,
     * because those queries are built by the table helper.
     */
    private final String[] searchCustomer = {"Xx", "Nazov1", "Nazov2", "Mesto"};


    public CustomerService(DB db, BrwExecutor brwExecutor, Access access, AppParams appParams)
    {
        this.db = db;
        this.brwExecutor = brwExecutor;
        this.access = access;
        this.appParams = appParams;
    }


    public Customer customerById(String id)
    {
        return db.queryTableById(Customer.class, id);
    }

    /**
     * Combines the two key parts into the single id that the table lookup expects.
     */
    public Customer customerById(String firma, String pobocka)
    {
        return customerById(DbUtils.firmaXX(firma, pobocka));
    }

    public Customer customerByIco(String ico)
    {
        // Rows with neaktivna set are excluded, so inactive customers with the same ico are
        // ignored; when several active rows match, only the first is returned.
        String filter = new Filter().equal("ico", ico).add("neaktivna is null").getFilter();
        return db.queryTableFirst(Customer.class, filter);
    }

    public Customer customerByLogin(String login)
    {
        // Uses the same active-only rule as customerByIco, matching the login against flg_eshop.
        String filter = new Filter().equal("flg_eshop", login).add("neaktivna is null").getFilter();
        return db.queryTableFirst(Customer.class, filter);
    }

    public String customerCreate(Customer customer)
    {
        // A blank id gets the next generated E-number; a supplied id is kept as it is.
        if (Str.isNullOrEmpty(customer.id))
        {
            customer.id = generateCustomerId();
        }

        // afterLoad runs before insert so derived fields are filled in on the stored row. A new
        // customer may pay by H, D and V; a stored null spuhrady (invoices forbidden) stays null.
        customer.afterLoad();
        if (Str.isNullOrEmpty(customer.spuhrady)) customer.spuhrady = "H,D,V";

        logger.debug("CUSTOMER=" + customer);
        db.insert(customer);
        return customer.id;
    }

    public int updateCustomerHeader(String id, Map<String, Object> data)
    {
        return db.update(Customer.class, id, data);
    }

    public int deleteCustomerHeader(String id)
    {
        return db.delete(Customer.class, id);
    }

    public List<Customer> listCustomers(String search, String id, int hours, int minutes)
    {
        // Only customers with flg_eshop set are listed; hours and minutes narrow the list to
        // recently changed rows, and search may match any of the searchCustomer columns.
        Filter flt = new Filter().isNotNull("flg_eshop").changed(null, hours, minutes).search(search, searchCustomer);
        // Matches the id itself or any id below it after a dot, e.g. ABC matches ABC and ABC.2 but
        // not ABCD; quotes are doubled, and %% becomes a literal % in the LIKE pattern.
        if (Str.isNonEmpty(id)) flt.add("(xx='%s' or xx like '%s.%%')".formatted(id.replace("'", "''"), id.replace("'", "''")));

        return db.queryTableToList(Customer.class, flt.getFilter());
    }

    public BigDecimal cardBallance(String id)
    {
        // The counting period starts at the date stored in this TN_PRM parameter row; the upper
        // bound passed to dateBetween is null, so every movement from that date onward is counted.
        String datumStr = db.selectString("SELECT valstr FROM TN_PRM WHERE xx='PcKasaManager/Talos/Obdobie'", null);
        LocalDate datum = Convert.toLocalDate(datumStr);

        String filter = new Filter().equal("karta", id).dateBetween("datum", datum, null).toString();
        // nvl treats a missing column as zero, e.g. rows with bodyplus 10 and with bodyminus 3
        // give a balance of 7.
        String select = "SELECT sum(nvl(bodyplus,0) - nvl(bodyminus,0)) FROM TALOS_BODY WHERE " + filter;

        return db.selectBigDecimal(select);
    }

    public List<Talos> listTalos(String cardId, LocalDate dateBegin)
    {
        String flt = new Filter().equal("karta", cardId).dateGTE("datum", dateBegin).getFilter();
        // Sorted by datum and then by xid, so movements on the same day keep a stable order.
        return db.queryTableToList(Talos.class, flt, "datum, xid");
    }

    public String addTalos(PointsPrm prm)
    {
        Talos data = new Talos();

        data.id = DbUtils.createXX();
        data.datum = LocalDate.now();

        data.card_id = prm.card_id;
        data.pohyb = prm.operation;
        data.popis = prm.comment;
        data.doktyp = prm.doctype;
        data.dokxx = prm.docid;
        data.sklad = prm.sklad;
        data.xio = prm.operator;

        // For A and D a positive value is a credit; a negative value is stored as a positive
        // debit, e.g. -5 becomes bodyminus 5, and zero also ends up in bodyminus.
        if (Str.oneOf(prm.operation, "A", "D"))
        {
            if (prm.value.signum() > 0) data.bodyplus = prm.value;
            else data.bodyminus = prm.value.negate();
        }

        // B works the other way round: e.g. 5 gives bodyminus 5 and -5 gives bodyplus 5. Any other
        // operation leaves both columns empty.
        if (prm.operation.equals("B"))
        {
            if (prm.value.signum() > 0) data.bodyminus = prm.value;
            else data.bodyplus = prm.value.negate();
        }

        db.insert(data);

        return data.id;
    }


    public Contact selectContact(String id)
    {
        return db.queryTableById(Contact.class, id);
    }

    public String insertContact(Contact data)
    {
        if (Str.isNullOrEmpty(data.id))
        {
            // The DB helper derives the next id from the current maximum of column xx in the
            // contact table.
            data.id = db.genIdMaxPlus(tableContact, "xx", 8);
        }

        db.insert(data);
        return data.id;
    }

    public int updateContact(String id, Map<String, Object> data)
    {
        return db.update(Contact.class, id, splitCustomerId(data));
    }

    public int updateCard(String id, Map<String, Object> data)
    {
        return db.update(Card.class, id, splitCustomerId(data));
    }

    /**
     * Changes and returns the caller's own map: a customer_id key is replaced by its firma and
     * pobocka parts, which are the columns the tables store. Maps without that key pass through
     * unchanged.
     */
    private static Map<String, Object> splitCustomerId(Map<String, Object> data)
    {
        if (data.containsKey("customer_id"))
        {
            String customer_id = Convert.toStr(data.get("customer_id"));
            data.put("firma", DbUtils.firmaFirma(customer_id));
            data.put("pobocka", DbUtils.firmaPobocka(customer_id));
            data.remove("customer_id");
        }
        return data;
    }

    public int deleteContact(String id)
    {
        return db.delete(tableContact, id);
    }

    public List<Contact> listContacts(String customerId, String search)
    {
        String flt = new Filter().equalCustomer(null, customerId).search(search, searchContact).getWhere();
        // getWhere supplies the WHERE clause, so the statement is assembled by hand with its own
        // ordering by name and company.
        String select = "SELECT * FROM " + tableContact + " K" + flt + "ORDER BY Priezvisko, Meno, Firma";
        return db.queryForList(Contact.class, select);
    }


    // A K T I V I T Y


    public List<Activity> listActivities(String customerId)
    {
        String flt = new Filter().equal("firmaxx", customerId).getFilter();
        return db.queryTableToList(Activity.class, flt, "d_termin, t_termin");
    }


    public BrwResponse browseActivities(boolean browser, String customer_id, boolean own, BrwCommand brwCommand, HttpServletResponse response) throws Exception
    {
        // The permission check runs before any filter or query is built.
        access.checkPermission(Permissions.ACTIVITY_READ);

        // When a customer id is given, a customer-specific browser definition is used.
        String brwName = Str.isNonEmpty(customer_id) ? "activities_customer" : "activities";

        Filter filter = new Filter();
        filter.equal("A.firmaxx", customer_id);

        // With own set, the rows are limited to activities whose zam is the logged-in user.
        if (own) filter.equal("A.zam", HttpUtils.getCurrentUserId());

        // With browser set, a page is returned for display; otherwise the same filter is exported
        // as XLSX into the response, and null is returned.
        if (browser) return brwExecutor.execute(brwName, brwCommand, filter.getFilter());

        brwExecutor.exportXLSX(brwName, filter.getFilter(), response);

        return null;
    }


    // HELPERS


    private String generateCustomerId()
    {
        // translate turns every digit into 0, so only ids shaped as E followed by nine digits
        // match the pattern; max is then taken over their real values.
        String query = "SELECT max(Firma) FROM FIRMY WHERE translate(Firma, '0123456789', '0000000000') = 'E000000000'";
        // When no id matches, the default E000000000 is used, so the first generated id is
        // E000000001.
        String maxFirma = db.selectString(query, "E000000000");
        int max = Convert.toInt(maxFirma.substring(1));

        // Example: a maximum of E000000041 parses to 41, and the next id is E000000042,
        // zero-padded to nine digits.
        return "E%09d".formatted(max + 1);
    }

}
