/*
 * Describes one column of a browser grid: its id, SQL expression, display texts, value type and
 * display flags. The fluent setters return the same instance so calls can be chained. normalize
 * fills in missing values before the column is used in queries, and convertValue turns a raw value
 * into the Java type that matches the column type.
 */
package tangram.lib.browser;

import tangram.lib.Convert;
import tangram.lib.Str;
import tangram.lib.db.DbUtils;

public class BrwColumn {
    public String id;
    public String alias;
    public String sql;
    public String group;
    public String title;
    public String tooltip;
    public BrwColumnType type;
    public int decimals;
    public Style style;
    public boolean clickable;
    public boolean uppercase;
    public boolean search;
    public String link;
    
    public static enum Style {
        NONE, BOLD, STRIKE, HIDDEN
    }
    
    public BrwColumn setStyle(Style style){
        // A null style is stored as NONE.
        this.style = style!=null ? style : Style.NONE;
        return this;
    }
    
    public BrwColumn setClickable(boolean clickable){
        this.clickable = clickable;
        return this;
    }
    
    public BrwColumn setUppercase(boolean uppercase){
        this.uppercase = uppercase;
        return this;
    }
    
    public BrwColumn setSearch(boolean search){
        this.search = search;
        return this;
    }
    
    public BrwColumn setLink(String link){
        this.link = link;
        return this;
    }

    @Override
    public String toString() {
        return String.format("COLUMN id=%s, title=%s, sql=%s, style=%s, click=%s, uppercase=%s, search=%s, tooltip=%s, link=%s", 
                id, title, sql, style, clickable, uppercase, search, tooltip, link);
    }
    
    /**
     * A column whose style is null also counts as visible; only HIDDEN hides it.
     */
    public boolean isVisible(){
        return !Style.HIDDEN.equals(style);
    }
    
    /**
     * The tooltip is filled after the title, so a column with only the id "code" gets "code" as
     * both title and tooltip. The sql is built from the column's own alias when one is set, and
     * from defaultAlias otherwise.
     */
    public void normalize(String defaultAlias){
        if (Str.isNullOrEmpty(sql)) sql = DbUtils.aliasColumn(Str.isNonEmpty(alias)?alias:defaultAlias, id);
        if (Str.isNullOrEmpty(title)) title = id;
        if (Str.isNullOrEmpty(tooltip)) tooltip = title;
        if (type==null) type = BrwColumnType.STRING;
    }
    
    /**
     * The switch is on type, so type must be set first, by normalize or directly; a null type
     * throws NullPointerException. A TIME value is converted to an int before it becomes minutes.
     */
    public Object convertValue(Object dbValue){
        return switch(type){
            case STRING   -> Convert.toStr(dbValue);
            case NUMBER   -> Convert.toBigDecimal(dbValue);
            case DATE     -> Convert.toLocalDate(dbValue);
            case DATETIME -> Convert.toLocalDateTime(dbValue);
            case BOOLEAN  -> Convert.toBoolean(dbValue);
            case TIME     -> Convert.toTimeMinutes(Convert.toInt(dbValue));
        };
    }
}
