/*
 * Holds the state of one browser: the active filter, search text, sort order, chosen columns and
 * row limit, all serialized to JSON when saved. applyCommand updates this state from a BrwCommand.
 * The create methods then combine it with the model looked up by browser name to produce SQL text
 * and a matching column list. createSelect and createColumns use the same visible column indexes,
 * so the query's columns and the returned columns line up.
 */
package tangram.lib.browser;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tangram.lib.Str;
import tangram.lib.db.Filter;

public class BrwContext {
    private final Logger logger = LoggerFactory.getLogger(getClass());    
    @JsonProperty private String          userId;
    @JsonProperty private String          browserName;
    @JsonProperty private String          search;
    @JsonProperty private final BrwFilter filter = new BrwFilter();
    @JsonProperty private final BrwOrder  order  = new BrwOrder();
    @JsonProperty private int             orderId;
    @JsonProperty private int[]           visibleColumns;
    /**
     * Default row limit; zero or less means no limit.
     */
    @JsonProperty private int             limitCount = 250;

    @Override
    public String toString(){
        return "BrwContext{userId="+userId+", browserName="+browserName+", limit="+limitCount+", order="+orderId+" "+order+", search="+search+", filter="+filter+", columns="+Arrays.toString(visibleColumns)+"}";
    }
    
    /**
     * The model is looked up on each call. If loading fails, the error is logged and a new empty
     * BrwModel is returned, so loading exceptions do not reach the caller.
     */
    @JsonIgnore
    public BrwModel getModel(){
        try {
            return BrwModels.getModel(browserName);
        } catch (Exception e) {
            logger.error("Browser model loading error "+e.getMessage());
            return new BrwModel();
        }
    }
    
    @JsonIgnore
    public String getBrowserName(){
        return browserName;
    }
    
    @JsonIgnore
    public String getSearch(){
        return search;
    }
    
    @JsonIgnore
    public BrwFilter getFilter(){
        return filter;
    }
    
    @JsonIgnore
    public BrwOrder getOrder(){
        return order;
    }    
    
    @JsonIgnore
    public int getOrderId() {
        return orderId;
    }
    
    @JsonIgnore
    public int[] getVisibleColumns(){
        return visibleColumns;
    }
    
    @JsonIgnore
    public int getColumnCount(){
        // The number of chosen columns, or the model's full column count when none are chosen.
        return visibleColumns != null && visibleColumns.length > 0 ? visibleColumns.length : getModel().getColumns().size();
    }
    
    @JsonIgnore
    public int getLimitCount(){
        return limitCount;
    }
    
    @JsonIgnore
    public BrwContext setUserId(String userId){
        this.userId = userId;
        return this;
    }
    
    @JsonIgnore
    public BrwContext setBrowserName(String browserName){
        this.browserName = browserName;
        return this;
    }
    
    /**
     * The steps run in a fixed order. A preset filter replaces the current items, then filterAdd
     * and filterRemove apply on top, and filterClear comes last and empties both the filter and
     * the search. Because search is set after the clear, a command with both filterClear and
     * search keeps the new search.
     */
    public void applyCommand(BrwCommand cmd){
        if (cmd==null) return;
        BrwModel model = getModel();
        if (cmd.getFilterId() != null){
            BrwFilter newFilter = model.getFilters().getFilterByIndex(cmd.getFilterId());
            if (newFilter != null){
                filter.clear();
                for (BrwFilterItem item : newFilter.getList()) {
                    filter.add(item);
                }
            } else {
                logger.error("No filter defined for index "+cmd.getFilterId());
            }
        }
        filter.add(cmd.getFilterAdd());
        filter.removeItemByName(cmd.getFilterRemove());
        if (cmd.isFilterClear()){
            search = null;
            filter.clear();
        }
        if (cmd.getOrderId()!=null){
            orderId = cmd.getOrderId();
            // The index points into the model's preset orders. An unknown index keeps the current
            // order but still stores orderId.
            BrwOrder newOrder = model.getOrders().getValueByIndex(orderId);
            if (newOrder != null){
                order.setOrder(newOrder);
            }
        }
        if (cmd.getOrder()!=null){
            // An explicit order takes precedence over orderId, and -1 marks it as not a preset.
            orderId = -1;
            order.setOrder(cmd.getOrder());
        }
        if (cmd.getSearch() != null){
            search = cmd.getSearch();
        }
        if (cmd.getVisibleColumns()!=null){
            visibleColumns = createVisibleIndexes(model.getColumns(), cmd.getVisibleColumns());
        }
        if (cmd.getLimitCount()!=null){
            limitCount = cmd.getLimitCount();
            // In createSelect zero means no limit, so a value of -5 produces an unlimited query.
            if (limitCount<0) limitCount = 0;
        }
    }
    
    public String createSelectNoLimit(String filterDefault){
        BrwModel model = getModel();
        BrwColumns columns = model.getColumns();
        return "SELECT " + columns.createSelectColumns(visibleColumns) + " FROM " + model.sqlFrom + " " + 
                createWhere(columns, filterDefault) + " " + createOrder(columns);
    }

    public String createSelect(String filterDefault){
        BrwModel model = getModel();
        BrwColumns columns = model.getColumns();
        // count(*) over() gives every row the total match count before any limit is applied.
        String baseSelect = "SELECT count(*) over() as row_count, %s\nFROM %s %s %s\n".formatted(columns.createSelectColumns(visibleColumns), model.sqlFrom, createWhere(columns, filterDefault), createOrder(columns));
        if (limitCount <= 0) return baseSelect;
        // With limitCount 250 the query becomes SELECT * FROM (...) WHERE rownum<=250, so
        // row_count still reports the unlimited total.
        return "SELECT * FROM (%s) WHERE rownum<=%d".formatted(baseSelect, limitCount);
    }

    public String createFilter(String filterDefault){
        BrwColumns columns = getModel().getColumns();
        // Uses the same conditions as the WHERE clause in createSelect, returned through
        // Filter.getFilter. The summary queries use it.
        return new Filter().add(filterDefault).add(filter.createFilter(columns)).search(search, columns.getSearchColumns()).getFilter();
    }
    
    public BrwColumns createColumns() {
        return getModel().getColumns().createVisibleColumns(visibleColumns);
    }
    
    private String createWhere(BrwColumns columns, String filterDefault){
        return new Filter().add(filterDefault).add(filter.createFilter(columns)).search(search, columns.getSearchColumns()).getWhere();
    }
    
    private String createOrder(BrwColumns columns){
        // Building the order changes state: an empty order is reset to the model's preset order 0,
        // and orderId is set to 0.
        if (order.isEmpty()) {
            orderId = 0;
            order.setOrder(getModel().getOrders().getValueByIndex(orderId));
        }
        StringJoiner buf = new StringJoiner(",");
        for (String c : order.getOrderItems()) {
            // a trailing '*' marks descending order
            boolean descending = c.endsWith("*");
            String columnId = descending ? Str.dropLast(c, 1) : c;
            // Ids that match no column are logged and skipped. For example, ["name","amount*"]
            // gives "<name sql>,<amount sql> desc".
            BrwColumn brwColumn = columns.findById(columnId);
            if (brwColumn != null) {
                buf.add(brwColumn.sql + (descending ? " desc" : ""));
            } else {
                logger.error("ORDER BY - unknown column id [%s]".formatted(c));
            }
        }
        // When no item is usable the result is an empty string, so the query has no ORDER BY.
        if (buf.length() <= 0) return "";
        return "ORDER BY " + buf;
    }
    
    
    private int[] createVisibleIndexes(BrwColumns modelColumns, String[] visibleNames){
        int visibleCount = visibleNames.length;
        if (visibleCount==0) return null;
        int[] result = new int[visibleCount];
        int i = 0;
        for (String name : visibleNames) {
            int columnIdx = modelColumns.findIdx(name);
            if (columnIdx>=0) result[i++] = columnIdx;
        }
        // Unknown names are dropped. With ["a","x","c"], where a is at 0 and c is at 2, result is
        // {0,2,0} and i ends at 2, so the copy {0,2} is returned. An empty name array gives null,
        // which means all columns.
        return i>=visibleCount ? result : Arrays.copyOf(result, i);
    }
}
