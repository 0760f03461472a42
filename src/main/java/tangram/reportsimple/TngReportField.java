/*
 * Binds one report field name and its declared class name to the current record's value, which
 * TngReportDataSourceMap rewrites for each record and reads back for the filler.
 */
package tangram.reportsimple;

public class TngReportField {
    public final String name;
    public final String className;
    public Object value;

    public TngReportField(String name, String className) {
        this.name = name;
        this.className = className;
        this.value = null;
    }
    
    public void setValue(Object value) throws Exception {
        this.value = value;

    }
    
   
}
