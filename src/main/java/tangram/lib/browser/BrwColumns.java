/*
 * Ordered list of browser columns, which Jackson reads and writes as a plain JSON array. It finds
 * columns by id or by position and builds the SELECT list, the list of search columns and the
 * column titles. Index arrays passed in refer to positions in this list, as returned by findIdx.
 */
package tangram.lib.browser;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import tangram.lib.Str;

public class BrwColumns {
    private final ArrayList<BrwColumn> columns = new ArrayList<>();

    public BrwColumns(){
    }
    
    @JsonCreator
    public BrwColumns(List<BrwColumn> items){
        columns.addAll(items);
    }
    
    @JsonValue
    public List<BrwColumn> getList(){
        // Returns the internal list itself, so changes made through it change this object.
        return columns;
    }
    
    public void addCustom(String id, String sql, String title, String tooltip, BrwColumnType type) {
        BrwColumn column = new BrwColumn();
        column.id = id;
        column.sql = sql;
        column.title = title;
        column.tooltip = tooltip;
        column.type = type;
        column.setStyle(BrwColumn.Style.NONE);
        column.setClickable(false);
        columns.add(column);
    }

    public void add(BrwColumn column){
        columns.add(column);
    }
    
    public int size(){
        return columns.size();
    }
    
    public BrwColumn findById(String columnId){
        // Returns the first column whose id matches by Str.equals, or null when none matches.
        return columns.stream().filter(f -> Str.equals(f.id, columnId)).findFirst().orElse(null);
    }
    
    public int findIdx(String columnId) {
        int idx = 0;
        for (BrwColumn c : columns) {
            // The match uses columnId.equals, so columnId must not be null.
            if (columnId.equals(c.id)) return idx;
            idx++;
        }
        return -1;
    }
    
    public void normalize(String defaultAlias){
        for (BrwColumn column : columns) {
            column.normalize(defaultAlias);
        }
    }
    
    public String createSelectColumns(){
        StringJoiner buf = new StringJoiner(", ");
        for (BrwColumn column : columns) {
            buf.add(column.sql);
        }
        return buf.toString();
    }

    public String createSelectColumns(int[] visibleColumns){
        // A null or empty index array selects all columns in list order. Otherwise columns follow
        // the array's order, so {2,0} gives column 2's sql and then column 0's. An index outside
        // the list throws.
        if (visibleColumns==null || visibleColumns.length==0) return createSelectColumns();
        StringJoiner buf = new StringJoiner(", ");
        for (int columnIndex : visibleColumns) {
            buf.add(columns.get(columnIndex).sql);
        }
        return buf.toString();
    }
    
    public BrwColumns createVisibleColumns(int[] visibleColumns) {
        // When no selection is given, this same object is returned, not a copy. The new list
        // shares the column objects.
        if (visibleColumns==null || visibleColumns.length==0) return this;
        BrwColumns newColumns = new BrwColumns();
        for (int columnIndex : visibleColumns) {
            newColumns.add(columns.get(columnIndex));
        }
        return newColumns;
    }
    
    public List<String> getSearchColumns(){
        return columns.stream().filter(f -> f.search).map(f -> f.sql).collect(Collectors.toList());
    }
    
    public List<String> getColumnTitles(){
        ArrayList<String> list = new ArrayList<>(size());
        for (BrwColumn c : columns) {
            list.add(c.title);
        }
        return list;
    }
}
