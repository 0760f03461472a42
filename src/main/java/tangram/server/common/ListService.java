/*
 * Provides lookup data from the database and from code. It builds SQL text for filtered id/name
 * lists and distinct column values, and passes generic insert, select, update and delete by table
 * name to DB. It also returns fixed code/label lists built fresh on each call. ListController uses
 * the queries that are not cached and the fixed lists.
 */
package tangram.server.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import tangram.lib.Str;
import tangram.lib.data.DataBuffer;
import tangram.lib.db.Filter;
import tangram.lib.spring.DB;

@Service
public class ListService
{
    private final DB db;
    private final Logger logger = LoggerFactory.getLogger(getClass());

    public ListService(DB db)
    {
        this.db = db;
    }



    /**
     * Every call queries the database. Filter conditions are combined into one WHERE: neaktivna
     * null when activeOnly is set, plus, when a search is given, an OR group of an xx prefix match
     * and Filter.quick on the name.
     */
    public List<ListUniModel> listUniTableEx(String tableName, String columnExpression, String search, boolean activeOnly)
    {
        Filter flt = new Filter();
        if (activeOnly) flt.isNull("neaktivna");

        if (Str.isNonEmpty(search))
        {
            // Parentheses keep a || expression together as one operand for quick.
            String columnNazov = Str.isNonEmpty(columnExpression) ? "(" + columnExpression + ")" : "nazov";
            flt.add(new Filter().setModeOr()
                    .add("xx like '" + search.toUpperCase().replace("'", "''") + "%'")
                    .quick(columnNazov, search).getFilter());
        }

        // The alias gives composite expressions the same nazov column name as the plain case.
        String columnNazov = Str.isNonEmpty(columnExpression) ? "(" + columnExpression + ") as nazov" : "nazov";
        String select = "SELECT xx, " + columnNazov + " FROM " + tableName + flt.getWhere() + "ORDER BY xx";
        logger.debug(select);
        return listUniSelect(select);
    }

    public List<ListUniModel> listUniSelect(String select)
    {
        return db.queryForList(ListUniModel.class, select);
    }

    /**
     * Both names are inserted verbatim into the SQL. Example: values A, A, B and null give ["A",
     * "B"].
     */
    public List<String> groupUniversal(String tableName, String columnName)
    {
        return db.queryForListString("SELECT %s FROM %s WHERE %s is not null GROUP BY %s ORDER BY 1"
                .formatted(columnName, tableName, columnName, columnName));
    }

    public void insertUniversal(String tableName, String id, String name)
    {
        // Writes only the xx and nazov columns.
        db.insert(tableName, Map.of("xx", id, "nazov", name));
    }

    public ListUniModel selectUniversal(String tableName, String id)
    {
        // The id is bound as a parameter; the table name is concatenated into the text.
        return db.queryFirstSelect(ListUniModel.class, "SELECT xx, nazov FROM " + tableName + " WHERE xx=?", id);
    }

    public int updateUniversal(String tableName, String id, DataBuffer data)
    {
        // Returns the int reported by db.updateTable; deleteUniversal likewise returns the result
        // of db.delete.
        return db.updateTable(tableName, id, data);
    }

    public int deleteUniversal(String tableName, String id)
    {
        return db.delete(tableName, id);
    }

    public ArrayList<ListUniModel> listPlatby()
    {
        // Entries keep the order added. Each call builds a new list, so callers may change it
        // freely.
        return new ListUniArray()
                .add("P", "Prevodný príkaz")
                .add("H", "Hotovosť")
                .add("D", "Dobierka")
                .add("I", "Inkaso")
                .add("V", "Platba vopred")
                .add("R", "Barter")
                .add("Z", "Zápočet")
                .add("X", "Iná platba")
                .add("Y", "Bez úhrady")
                .getData();
    }

    public ArrayList<ListUniModel> listObchodnyVztah()
    {
        return new ListUniArray()
                .add("D", "Dodávateľ")
                .add("O", "Odberateľ")
                .add("B", "Dodávateľ aj odberateľ")
                .getData();
    }

    public ArrayList<ListUniModel> listPravnaForma()
    {
        return new ListUniArray()
                .add("P", "Firma - právnická osoba")
                .add("F", "Firma - fyzická osoba")
                .add("O", "Občan")
                .add("I", "Iné")
                .getData();
    }

    public ArrayList<ListUniModel> listDruhStatu()
    {
        return new ListUniArray()
                .add("A", "Tuzemsko")
                .add("B", "Európska únia")
                .add("C", "Tretie krajiny")
                .getData();
    }

    public ArrayList<ListUniModel> listCustomerStav()
    {
        return new ListUniArray()
                .add("X", "Aktívny")
                .add("A", "Neaktívny (ukončený)")
                .add("B", "Čaká sa na overenie")
                .getData();
    }

    public ArrayList<ListUniModel> listCustomerTypZlavy()
    {
        return new ListUniArray()
                .add("A", "Zľavy zakázané")
                .add("B", "Zľava v riadkoch (štandard)")
                .add("C", "Zľava sumárna (logistická)")
                .getData();
    }

    public ArrayList<ListUniModel> listQuotationStav()
    {
        // The open state uses the code "0"; the other states use letters.
        return new ListUniArray()
                .add("0", "Otvorená")
                .add("A", "Uzavretá")
                .add("B", "Akceptovaná")
                .add("C", "Zamietnutá")
                .add("D", "Zrušená")
                .getData();
    }
}
