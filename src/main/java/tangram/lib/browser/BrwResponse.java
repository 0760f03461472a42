/*
 * Builds the JSON reply for one browser request from the request context, the fetched rows and
 * optional summary values. The constructor copies search, filter, order and limit state from the
 * context and lists the model's filter and order names. It builds column descriptors with the
 * context's chosen columns first, then takes the rows and total count from the result set.
 */
package tangram.lib.browser;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import tangram.lib.data.SummaryModel;

public class BrwResponse {
    @JsonProperty
    private final int columnCount;

    @JsonProperty
    private final int dataCount;

    @JsonProperty
    private final int totalCount;

    @JsonProperty
    private final int limitCount;

    /**
     * Number of column indexes supplied by the context; 0 means the model's column order is kept
     * unchanged.
     */
    @JsonProperty
    private int visibleColumns;

    @JsonProperty
    private final String search;

    @JsonProperty
    private final BrwFilter filter;

    @JsonProperty
    private final BrwOrder orderColumns;

    @JsonProperty
    private final int order;

    @JsonProperty
    private final ArrayList<String> filters = new ArrayList<>();

    @JsonProperty
    private final ArrayList<String> orders = new ArrayList<>();

    /**
     * Client-side copy of a column's display attributes, taken field by field from the model
     * column.
     */
    public static class Column {
        public String id;
        public BrwColumnType type;
        public int decimals;
        public BrwColumn.Style style;
        public boolean clickable;
        public boolean uppercase;
        public String title;
        public String tooltip;
        public String link;

        public Column(BrwColumn model) {
            this.id = model.id;
            this.type = model.type;
            this.decimals = model.decimals;
            this.style = model.style;
            this.clickable = model.clickable;
            this.uppercase = model.uppercase;
            this.title = model.title;
            this.tooltip = model.tooltip;
            this.link = model.link;
        }
    }

    @JsonProperty
    private final ArrayList<Column> columns = new ArrayList<>();

    @JsonProperty
    private final ArrayList<BrwRow> data;

    @JsonProperty
    private final ArrayList<SummaryModel> summary = new ArrayList<>();

    public BrwResponse(BrwContext brwContext, BrwResultset brwResultset, List<SummaryModel> summary) {
        BrwModel model = brwContext.getModel();
        this.columnCount = brwContext.getColumnCount();
        this.search = brwContext.getSearch();
        this.filter = brwContext.getFilter();
        this.orderColumns = brwContext.getOrder();
        this.order = brwContext.getOrderId();
        this.filters.addAll(model.getFilters().getNames());
        this.orders.addAll(model.getOrders().getNames());
        createColumns(model.getColumns().getList(), brwContext.getVisibleColumns());
        data = brwResultset.getRows();
        // A null row list is reported as -1, kept apart from an empty page, which gives 0.
        dataCount = data != null ? data.size() : -1;
        // This is 0 when the result set never received a total.
        totalCount = brwResultset.getTotalCount();
        limitCount = brwContext.getLimitCount();
        if (summary != null) {
            this.summary.addAll(summary);
        }
    }

    /**
     * With context indexes, those columns come first in the given order and the rest follow in
     * model order. For example, model columns A, B, C, D with indexes [2, 0] give C, A, B, D. Each
     * index must lie within the model column list.
     */
    private void createColumns(List<BrwColumn> modelColumns, int[] contextColumns) {
        visibleColumns = contextColumns != null ? contextColumns.length : 0;
        if (visibleColumns == 0) {
            for (BrwColumn column : modelColumns) {
                columns.add(new Column(column));
            }
        } else {
            // A working copy, so used positions can be blanked to null without touching the
            // model's list.
            ArrayList<BrwColumn> copyOfColumns = new ArrayList<>(modelColumns);
            for (int idx : contextColumns) {
                columns.add(new Column(copyOfColumns.get(idx)));
                copyOfColumns.set(idx, null);
            }
            for (BrwColumn c : copyOfColumns) {
                if (c != null) {
                    columns.add(new Column(c));
                }
            }
        }
    }
}
