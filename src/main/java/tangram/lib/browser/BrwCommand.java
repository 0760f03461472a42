/*
 * A client request to change a browser's state, read from JSON into its annotated private fields.
 * A null object or a false flag means no change. BrwContext.applyCommand reads the values through
 * the getters, which are kept out of JSON so that only the fields are serialized.
 */
package tangram.lib.browser;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

import tangram.lib.Str;

public class BrwCommand {
    @JsonProperty private Integer          filterId;
    @JsonProperty private BrwFilterItem    filterAdd;
    @JsonProperty private String           filterRemove;
    @JsonProperty private boolean          filterClear;
    @JsonProperty private String           search;
    @JsonProperty private Integer          orderId;
    @JsonProperty private BrwOrder         order;
    /**
     * These are column ids, not positions; BrwContext turns them into indexes.
     */
    @JsonProperty private String[]         visibleColumns;
    /**
     * BrwContext stores a negative value as zero, and zero means a select with no row limit.
     */
    @JsonProperty private Integer          limitCount;
    /**
     * When true, the updated context is stored in the user's parameters after the command is
     * applied.
     */
    @JsonProperty private boolean          save;
    
    @Override
    public String toString(){
        // Lists only the values that are set, for example "BrwCommand { orderId=2 SAVE}".
        return "BrwCommand {"+ (filterId!=null?" filterId="+filterId:"") +
                (filterAdd!=null?" filterAdd="+filterAdd:"") + (Str.isNonEmpty(filterRemove)?" filterRemove="+filterRemove:"") + (filterClear ? " filterClear" : "") +
                (orderId!=null?" orderId="+orderId:"") + (order!=null?" order="+order:"") +
                (Str.isNonEmpty(search) ? " search="+search:"") + (visibleColumns!=null?" columns="+Arrays.toString(visibleColumns):"") +
                (limitCount!=null?" limitCount="+limitCount:"") + (save?" SAVE":"")+"}";
    }
    
    @JsonIgnore
    public Integer getFilterId() {
        return filterId;
    }

    @JsonIgnore
    public BrwFilterItem getFilterAdd() {
        return filterAdd;
    }

    @JsonIgnore
    public String getFilterRemove() {
        return filterRemove;
    }

    @JsonIgnore
    public boolean isFilterClear() {
        return filterClear;
    }

    @JsonIgnore
    public Integer getOrderId() {
        return orderId;
    }

    @JsonIgnore
    public BrwOrder getOrder() {
        return order;
    }

    @JsonIgnore
    public String getSearch() {
        return search;
    }

    @JsonIgnore
    public String[] getVisibleColumns() {
        return visibleColumns;
    }
    
    @JsonIgnore
    public Integer getLimitCount() {
        return limitCount;
    }
    
    @JsonIgnore
    public boolean isSave() {
        return save;
    }
}
