/*
 * Keeps a browser's filter conditions, one item per column id, and turns them into SQL conditions
 * through tangram.lib.db.Filter. Items are written to JSON as an array. createFilter looks up each
 * item's column to get its SQL expression and value type, and logs and skips any item it cannot
 * use.
 */
package tangram.lib.browser;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tangram.lib.Convert;
import tangram.lib.db.Filter;

public class BrwFilter {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * LinkedHashMap keeps insertion order. Putting an id that already exists replaces the item but
     * keeps its original position.
     */
    private final LinkedHashMap<String, BrwFilterItem> items = new  LinkedHashMap<>();
    
    public BrwFilter(){
    }
    
    @JsonCreator
    public BrwFilter(List<BrwFilterItem> items){
        for (BrwFilterItem item : items) {
            // A later item with the same id replaces an earlier one.
            this.items.put(item.id, item);
        }
    }
    
    @JsonValue
    public Collection<BrwFilterItem> getList(){
        return items.values();
    }
    
    @Override
    public String toString(){
        return "BrwFilter="+items.values();
    }
    
    public void removeItemByName(String columnName){
        items.remove(columnName);
    }

    public void add(BrwFilterItem filterItem){
        // Null is ignored, so applyCommand can pass filterAdd without checking it.
        if (filterItem != null){
            items.put(filterItem.id, filterItem);
        }
    }
    
    public void clear(){
        items.clear();
    }
    
    public boolean isEmpty(){
        return items.isEmpty();
    }
    
    public String createFilter(BrwColumns columns){
        Filter sqlFlt = new Filter();
        for (BrwFilterItem item : items.values()) {
            String columnID = item.id;
            BrwColumn column = columns.findById(columnID);
            if (column==null){
                logger.error("FILTER ITEM %s NOT FOUND IN BROWSER COLUMNS".formatted(columnID));
                continue;
            }
            System.out.println("COLUMN "+column.sql+", FILTER ITEM "+item);
            String title = "COLUMN "+column.sql+", FILTER ITEM "+item;
            if (item.operator == null){
                logger.error(title + "ILLEGAL OPERATOR");
                continue;
            }
            // This check runs before the operator switch, so ISNULL and ISNOTNULL items also need
            // at least one value or they are skipped.
            if (item.values.isEmpty()){
                logger.error(title + "NO VALUE DEFINED");
                continue;
            }
            String sqlColumn = column.sql;
            List<String> values = item.values;
            switch(item.operator){
                // EQ uses only the first value, converted by the column type; a NUMBER column, for
                // example, gives a BigDecimal.
                case EQ:      sqlFlt.equal(sqlColumn, column.convertValue(values.get(0))); break;
                case SUBSTR:  sqlFlt.quick(sqlColumn, values.get(0)); break;
                // BETWEEN applies only to NUMBER, DATE and DATETIME columns, and other types add
                // no condition. With only one value, the upper bound passed is null.
                case BETWEEN: if (column.type==BrwColumnType.NUMBER){
                                BigDecimal val1 = Convert.toBigDecimal(values.get(0));
                                BigDecimal val2 = values.size() > 1 ? Convert.toBigDecimal(values.get(1)) : null;
                                sqlFlt.numberBetween(sqlColumn, val1, val2);
                              }
                              if (column.type==BrwColumnType.DATE){
                                LocalDate val1 = Convert.toLocalDate(values.get(0));
                                LocalDate val2 = values.size() > 1 ? Convert.toLocalDate(values.get(1)) : null;
                                sqlFlt.dateBetween(sqlColumn, val1, val2);
                              }
                              if (column.type==BrwColumnType.DATETIME){
                                LocalDateTime val1 = Convert.toLocalDateTime(values.get(0));
                                LocalDateTime val2 = values.size() > 1 ? Convert.toLocalDateTime(values.get(1)) : null;
                                sqlFlt.timestampBetween(sqlColumn, val1, val2);
                              }
                              break;
                // IN passes every value as given, without type conversion.
                case IN:      sqlFlt.in(sqlColumn, values); break;
                case ISNULL:    sqlFlt.isNull(sqlColumn); break;
                case ISNOTNULL: sqlFlt.isNotNull(sqlColumn); break;
            }
        }
        // Returns the combined conditions of all usable items.
        return sqlFlt.getFilter();
    }
}
