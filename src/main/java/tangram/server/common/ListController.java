/*
 * Serves read-only JSON lookup lists under api/list for pickers in the client, mostly as id/name
 * pairs. Most endpoints hand an optional search text to a ListCache field. Those answers come from
 * memory and follow that cache's filter, sort and refresh rules. The customers and zamestnanec
 * endpoints instead query through ListService on every call. Several endpoints return fixed lists
 * built in ListService, customer/contact runs a per-customer SELECT, and user/pracovisko returns
 * bare strings.
 */
package tangram.server.common;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import tangram.lib.db.DbUtils;

/**
 * The Tag groups these operations in the OpenAPI docs. RequestMapping prefixes every path with
 * api/list and declares JSON output.
 */
@Tag(name= "19. Číselníky")
@RestController
@RequestMapping(value = "api/list", produces = "application/json")
public class ListController
{
    /**
     * Used for the uncached table queries, the fixed code lists and the raw SELECT of
     * customer/contact.
     */
    private final ListService listService;
    /**
     * Shared singleton, so concurrent requests for the same list read the same cached ListData.
     */
    private final ListCache listCache;

    public ListController(ListService listService, ListCache listCache)
    {
        this.listService = listService;
        this.listCache = listCache;
    }

    /**
     * Without a search, or with an empty one, the whole cached list is returned in xx order.
     * Otherwise a row is kept when its id starts with the text or its name contains it, ignoring
     * case, as ListData.filteredData does. Only rows with neaktivna null are listed.
     */
    @GetMapping("activity")
    @Operation(summary = "Zákazníci - aktivity - druh aktivity")
    public List<ListUniModel> listDruhAktivity(@RequestParam(required = false) String search)
    {
        return listCache.activity.getData(search);
    }

    @GetMapping("alias")
    @Operation(summary = "Sklad - kódy skupín pre alternatívne názvy/údaje produktov")
    public List<ListUniModel> listAlias(@RequestParam(required = false) String search)
    {
        return listCache.alias.getData(search);
    }

    @GetMapping("censkup")
    @Operation(summary = "Sklad - cenové skupiny")
    public List<ListUniModel> listCenSkup(@RequestParam(required = false) String search)
    {
        return listCache.censkup.getData(search);
    }

    /**
     * Uncached: each call queries FIRMY for active rows. The name joins four columns, and a search
     * matches an xx prefix or Filter.quick on the joined expression. Results are ordered by xx
     * even though the name is composite.
     */
    @GetMapping("customers")
    @Operation(summary = "Zoznam zákazníkov pre zobrazenie do list boxu, filtrovateľný")
    public List<ListUniModel> listCustomers(@RequestParam(required = false) String search)
    {
        return listService.listUniTableEx("FIRMY", "nazov1 || ' ' || nazov2 || ' ' || ulica || ' ' || mesto", search, true);
    }

    /**
     * Sorted by the composed name of nazov30, street and city rather than by id.
     */
    @GetMapping("danurad")
    @Operation(summary = "Zoznam daňových úradov")
    public List<ListUniModel> listDanUrad(@RequestParam(required = false) String search)
    {
        return listCache.danurad.getData(search);
    }

    @GetMapping("documents")
    @Operation(summary = "Dokumenty - druhy dokumentov")
    public List<ListUniModel> listDocuments(@RequestParam(required = false) String search)
    {
        return listCache.documentDruhdok.getData(search);
    }

    @GetMapping("funkcia")
    @Operation(summary = "Osoby/používatelia - kódy funkcií (pracovné zaradenie)")
    public List<ListUniModel> listFunkcia(@RequestParam(required = false) String search)
    {
        return listCache.funkcia.getData(search);
    }

    /**
     * k1, k2 and k3 read three separate tables with identical behaviour.
     */
    @GetMapping("k1")
    @Operation(summary = "Zákazníci - členenie [kľúč 1]")
    public List<ListUniModel> listK1(@RequestParam(required = false) String search)
    {
        return listCache.k1.getData(search);
    }

    @GetMapping("k2")
    @Operation(summary = "Zákazníci - členenie [kľúč 2]")
    public List<ListUniModel> listK2(@RequestParam(required = false) String search)
    {
        return listCache.k2.getData(search);
    }

    @GetMapping("k3")
    @Operation(summary = "Zákazníci - členenie [kľúč 3]")
    public List<ListUniModel> listK3(@RequestParam(required = false) String search)
    {
        return listCache.k3.getData(search);
    }

    @GetMapping("kalkpol")
    @Operation(summary = "Účtovný okruh - kalkulačná položka")
    public List<ListUniModel> listKP(@RequestParam(required = false) String search)
    {
        return listCache.kalkpol.getData(search);
    }

    /**
     * Unlike the id-ordered lists, kraj, kampan, lead, okres and stat are sorted by name.
     */
    @GetMapping("kraj")
    @Operation(summary = "Zoznam krajov")
    public List<ListUniModel> listKraj(@RequestParam(required = false) String search)
    {
        return listCache.kraj.getData(search);
    }

    @GetMapping("kampan")
    @Operation(summary = "Obchodné kampane")
    public List<ListUniModel> listKampan(@RequestParam(required = false) String search)
    {
        return listCache.kampan.getData(search);
    }

    @GetMapping("lead")
    @Operation(summary = "Obchodné prípady (lead)")
    public List<ListUniModel> listLead(@RequestParam(required = false) String search)
    {
        return listCache.lead.getData(search);
    }

    @GetMapping("mena")
    @Operation(summary = "Financie - peňažné meny")
    public List<ListUniModel> listMena(@RequestParam(required = false) String search)
    {
        return listCache.mena.getData(search);
    }

    @GetMapping("merjed")
    @Operation(summary = "Sklad - merné jednotky")
    public List<ListUniModel> listMJ(@RequestParam(required = false) String search)
    {
        return listCache.merjed.getData(search);
    }

    /**
     * The path name differs from the cache field obchzast; results are sorted by name.
     */
    @GetMapping("obchodnyzastupca")
    @Operation(summary = "Zoznam vlastných obchodných zástupcov")
    public List<ListUniModel> listObchodnyZastupca(@RequestParam(required = false) String search)
    {
        return listCache.obchzast.getData(search);
    }

    @GetMapping("odberskup")
    @Operation(summary = "Sklad - odberateľské skupiny")
    public List<ListUniModel> listOdberSkup(@RequestParam(required = false) String search)
    {
        return listCache.odberskup.getData(search);
    }

    @GetMapping("okres")
    @Operation(summary = "Zoznam okresov")
    public List<ListUniModel> listOkres(@RequestParam(required = false) String search)
    {
        return listCache.okres.getData(search);
    }

    /**
     * Inactive rows are included, and the name joins two name columns, street and city.
     */
    @GetMapping("pobocka")
    @Operation(summary = "Zoznam vlastných pobočiek")
    public List<ListUniModel> listPobocka(@RequestParam(required = false) String search)
    {
        return listCache.pobocka.getData(search);
    }

    @GetMapping("prodskup")
    @Operation(summary = "Sklad - produktové skupiny")
    public List<ListUniModel> listProdSkup(@RequestParam(required = false) String search)
    {
        return listCache.prodskup.getData(search);
    }

    /**
     * Name is the city alone, so text search matches cities, and a leading code matches through
     * the id prefix.
     */
    @GetMapping("psc")
    @Operation(summary = "Poštové smerovacie čísla")
    public List<ListUniModel> listPSC(@RequestParam(required = false) String search)
    {
        return listCache.psc.getData(search);
    }

    @GetMapping("sklad")
    @Operation(summary = "Zoznam skladov")
    public List<ListUniModel> listSklad(@RequestParam(required = false) String search)
    {
        return listCache.sklad.getData(search);
    }

    @GetMapping("spedicia")
    @Operation(summary = "Špedičné služby")
    public List<ListUniModel> listSpedicia(@RequestParam(required = false) String search)
    {
        return listCache.spedicia.getData(search);
    }

    @GetMapping("stat")
    @Operation(summary = "Zoznam štátov")
    public List<ListUniModel> listStat(@RequestParam(required = false) String search)
    {
        return listCache.stat.getData(search);
    }

    @GetMapping("stredisko")
    @Operation(summary = "Účtovný okruh - hospodárske stredisko")
    public List<ListUniModel> listStredisko(@RequestParam(required = false) String search)
    {
        return listCache.stredisko.getData(search);
    }

    @GetMapping("tovskup")
    @Operation(summary = "Sklad - tovarové skupiny")
    public List<ListUniModel> listTovSkup(@RequestParam(required = false) String search)
    {
        return listCache.tovskup.getData(search);
    }

    @GetMapping("trasa")
    @Operation(summary = "Sklad - rozvozné trasy")
    public List<ListUniModel> listTrasa(@RequestParam(required = false) String search)
    {
        return listCache.trasa.getData(search);
    }

    @GetMapping("uctskup")
    @Operation(summary = "Sklad - účtovné skupiny pre produkty")
    public List<ListUniModel> listUctSkup(@RequestParam(required = false) String search)
    {
        return listCache.uctskup.getData(search);
    }

    @GetMapping("zakazka")
    @Operation(summary = "Účtovný okruh - zákazka")
    public List<ListUniModel> listZakazka(@RequestParam(required = false) String search)
    {
        return listCache.zakazka.getData(search);
    }

    /**
     * Bypasses ListCache.zamestnanec and hits C_ZAM on every call with activeOnly false. Inactive
     * employees are listed, the plain nazov column is the name, and rows are ordered by xx.
     */
    @GetMapping("zamestnanec")
    @Operation(summary = "Zoznam vlastných zamestnancov")
    public List<ListUniModel> listZamestnanec(@RequestParam(required = false) String search)
    {
        return listService.listUniTableEx("C_ZAM", null, search, false);
    }

    @GetMapping("znacka")
    @Operation(summary = "Sklad - produktové značky")
    public List<ListUniModel> listZnacka(@RequestParam(required = false) String search)
    {
        return listCache.znacka.getData(search);
    }



    @GetMapping("orders/druhdok")
    @Operation(summary = "Objednávka - druh objednávky")
    public List<ListUniModel> listOrderDruhdok(@RequestParam(required = false) String search)
    {
        return listCache.orderDruhdok.getData(search);
    }

    /**
     * Inactive states are returned too, since that cache has clearActiveOnly.
     */
    @GetMapping("orders/stav")
    @Operation(summary = "Objednávka - stavy (workflow)")
    public List<ListUniModel> listOrderStav(@RequestParam(required = false) String search)
    {
        return listCache.orderStav.getData(search);
    }



    @GetMapping("quotations/druhdok")
    @Operation(summary = "Cenové ponuky - druh dokladu")
    public List<ListUniModel> listQuotationDruhdok(@RequestParam(required = false) String search)
    {
        return listCache.quotationDruhdok.getData(search);
    }

    /**
     * Takes no search parameter; a search in the query string is not bound and the full fixed
     * five-entry list comes back.
     */
    @GetMapping("quotations/stav")
    @Operation(summary = "Cenové ponuky - stavy (workflow)")
    public List<ListUniModel> listQuotationStav()
    {
        return listService.listQuotationStav();
    }



    @GetMapping("sales/druhdok")
    @Operation(summary = "Predaje (sklad) - druh dokladu")
    public List<ListUniModel> listSalesDruhdok(@RequestParam(required = false) String search)
    {
        return listCache.salesDruhdok.getData(search);
    }



    /**
     * This and the following endpoints up to customer/zlava return lists defined in ListService
     * code, with no database read and no filtering.
     */
    @GetMapping("platba")
    @Operation(summary = "Fakturácia - spôsob platby")
    public List<ListUniModel> listPlatby()
    {
        return listService.listPlatby();
    }

    @GetMapping("obchodnyvztah")
    @Operation(summary = "Zákazníci - obchodný vzťah")
    public List<ListUniModel> listObchodnyVztah()
    {
        return listService.listObchodnyVztah();
    }

    @GetMapping("pravnaforma")
    @Operation(summary = "Zákazníci - právna forma")
    public List<ListUniModel> listPravnaForma()
    {
        return listService.listPravnaForma();
    }

    @GetMapping("druhstatu")
    @Operation(summary = "Zákazníci - druh štátu")
    public List<ListUniModel> listDruhStatu()
    {
        return listService.listDruhStatu();
    }

    /**
     * The method name says Status but it delegates to listCustomerStav.
     */
    @GetMapping("customer/stav")
    @Operation(summary = "Zákazník - stavy (aktívny/neaktívny)")
    public List<ListUniModel> listCustomerStatus()
    {
        return listService.listCustomerStav();
    }

    @GetMapping("customer/zlava")
    @Operation(summary = "Zákazník - typ zľavy")
    public List<ListUniModel> listCustomerTypZlavy()
    {
        return listService.listCustomerTypZlavy();
    }

    /**
     * customer_id is required; without it Spring rejects the request before this method runs.
     */
    @GetMapping("customer/contact")
    @Operation(summary = "Zákazník - kontakty pre jedného zákazníka")
    public List<ListUniModel> listCustomerContact(@RequestParam @Parameter(description = "Kód zákazníka (ID)", example = "DEMO123456") String customer_id)
    {
        // DbUtils.firmaFirma derives the FIRKONTAKT.firma value from the given id; the null check
        // below handles a null result.
        String firma = DbUtils.firmaFirma(customer_id);
        // Single quotes are doubled so a value such as O'X becomes O''X inside the SQL literal.
        // ORDER BY 2 sorts contacts by the composed surname, first name and title.
        String select = "SELECT xx, priezvisko || ' ' || meno || ' ' || titul as nazov FROM FIRKONTAKT " +
                        "WHERE firma='%s' ORDER BY 2".formatted(firma == null ? null : firma.replace("'", "''"));
        // Rows of xx and the nazov alias are mapped to ListUniModel by db.queryForList.
        return listService.listUniSelect(select);
    }



    /**
     * Returns plain strings, not id/name pairs: the distinct non-null Pracovisko values of
     * APPUSERS, sorted.
     */
    @GetMapping("user/pracovisko")
    @Operation(summary = "Používatelia - zoznam pracovísk (pole názvov)")
    public List<String> listUserPracovisko()
    {
        return listService.groupUniversal("APPUSERS", "Pracovisko");
    }
}
