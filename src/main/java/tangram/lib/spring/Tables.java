package tangram.lib.spring;

import java.util.HashMap;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.stereotype.Component;

import tangram.lib.db.Table;

/**
 * Caches result-set metadata per table so each table is queried once per bean; access goes through
 * the synchronized getTable.
 */
@Component
public class Tables {
    
    private final JdbcTemplate jdbcTemplate;
    private final HashMap<String, Table> tables;

    public Tables(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
        this.tables = new HashMap<>();
    }

    public synchronized Table getTable(String tableName) {
        // Keys are lower-cased, so "Orders" and "ORDERS" share one cache entry, and the first
        // spelling requested is the one stored in the Table.
        String key = tableName.toLowerCase();
        if (this.tables.containsKey(key)) {
            return this.tables.get(key);
        }
        // "WHERE 1=0" returns no rows but still yields column metadata; tableName is concatenated
        // into the SQL as is.
        SqlRowSet rs = this.jdbcTemplate.queryForRowSet("SELECT * FROM " + tableName + " WHERE 1=0");        
        Table table = new Table(tableName, rs.getMetaData());
        this.tables.put(key, table);
        System.out.println("TABLE LOADED:\n" + table);
        return table;
    }
    
    public static String tableFullName(String schema, String table) {
        // A null schema gives the bare table name. The names are pasted into SQL, so each part
        // must be a plain SQL identifier; an empty schema is refused like any other bad name.
        String name = schema == null ? table : schema + "." + table;
        if (!name.matches("([A-Za-z][\\w$#]*\\.)?[A-Za-z][\\w$#]*"))
            throw new ResponseExceptionInvalidInput("Invalid table name [" + name + "]");
        return name;
    }

}
