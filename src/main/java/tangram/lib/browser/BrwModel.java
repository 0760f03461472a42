/*
 * Holds one browser definition read from JSON: the SQL FROM part, a default table alias, the
 * orders, filters and columns, and a flag for audit columns. After deserialization, normalize must
 * run so the optional audit columns are appended and the column list is prepared with the default
 * alias.
 */
package tangram.lib.browser;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tangram.lib.db.DbUtils;

public class BrwModel {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @JsonProperty
    protected String sqlFrom;

    @JsonProperty
    private String defaultAlias;

    @JsonProperty
    private Boolean timestamp = true;  // pridaj stlpec spolocne aj pre vsetky

    @JsonProperty
    private final BrwOrderModel orders = new BrwOrderModel();

    @JsonProperty
    private final BrwFilterModel filters = new BrwFilterModel();

    @JsonProperty
    private final BrwColumns columns = new BrwColumns();

    @Override
    public String toString() {
        return getClass().getName() + " FROM=" + sqlFrom + " ORDERS=" + orders + " FILTERS=" + filters + " COLUMNS=" + columns;
    }

    /**
     * The getters are hidden from JSON, so serialization goes through the annotated fields only.
     */
    @JsonIgnore
    public String getSqlFrom() {
        return sqlFrom;
    }

    @JsonIgnore
    public BrwColumns getColumns() {
        return columns;
    }

    @JsonIgnore
    public BrwOrderModel getOrders() {
        return orders;
    }

    @JsonIgnore
    public BrwFilterModel getFilters() {
        return filters;
    }

    public void addCustomColumn(String id, String sql, String title, String tooltip, BrwColumnType type) {
        columns.addCustom(id, sql, title, tooltip, type);
    }

    /**
     * The four audit columns are added before columns.normalize, so they are normalized along with
     * the rest. Each SQL expression is built by DbUtils.aliasColumn from defaultAlias and the
     * column name.
     */
    public void normalize() {
        if (timestamp) {
            addCustomColumn("xio", DbUtils.aliasColumn(defaultAlias, "xio"), "Vložil", "Operátor, ktorý vložil záznam", BrwColumnType.STRING);
            addCustomColumn("xid", DbUtils.aliasColumn(defaultAlias, "xid"), "Dátum+čas", "Dátum a čas vloženia záznamu", BrwColumnType.DATETIME);
            addCustomColumn("xuo", DbUtils.aliasColumn(defaultAlias, "xuo"), "Zmenil", "Operátor, ktorý naposledy zmenil záznam", BrwColumnType.STRING);
            addCustomColumn("xud", DbUtils.aliasColumn(defaultAlias, "xud"), "Dátum+čas", "Dátum a čas poslednej zmeny záznamu", BrwColumnType.DATETIME);
        }
        columns.normalize(defaultAlias);
    }

}
