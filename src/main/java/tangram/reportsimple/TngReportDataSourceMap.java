/*
 * Feeds a list of record maps to the JasperReports filler one record at a time, copying each
 * record's values into the shared field bindings that getFieldValue then reads. next walks the
 * list by index, reports progress before each record, and turns any exception into an end of data
 * while keeping it for getNextException, which the caller must check after filling.
 */
package tangram.reportsimple;

import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRField;

public class TngReportDataSourceMap implements JRDataSource {

    private final Map<String, TngReportField> fields;
    private final List<? extends Map<String, Object>> records;
    private final Progress progress;

    /**
     * Starts at -1 so the first next moves to index 0.
     */
    private int recordNumber = -1;
    private Exception nextException;

    public TngReportDataSourceMap(List<? extends Map<String, Object>> records, Map<String, TngReportField> fields, Progress progress) {
        this.records = records;
        this.fields = fields;
        this.progress = progress;
    }

    public boolean nextWithExceptionAndProgress() throws Exception {
        this.recordNumber++;
        if (this.recordNumber >= this.records.size()) {
            return false;
        }
        if (this.progress != null) {
            // The index is 0-based and is reported before the record is loaded: for three records
            // the calls are (3,0), (3,1), (3,2).
            this.progress.progress(this.records.size(), this.recordNumber); 
        }
        setRecordToFields();
        return true;
    }

    private void setRecordToFields() throws Exception {
        Map<String, Object> record = this.records.get(this.recordNumber);
        // Only keys that name a report field are copied; a field missing from this record is not
        // reset and keeps its earlier value.
        for (Map.Entry<String, Object> e : record.entrySet()) {
            TngReportField bind = this.fields.get(e.getKey());
            if (bind != null) {
                bind.setValue(e.getValue());
            }            
        }
    }
    
    public Exception getNextException() {
        return this.nextException;
    }
    
    @Override
    public boolean next() {
        try {
            return nextWithExceptionAndProgress();
        } catch (Exception e) {
            // Returning false makes the filler stop as if the data had ended; the stored exception
            // is the only trace of the failure.
            this.nextException = e;
            return false;
        }
    }

    @Override
    public Object getFieldValue(JRField jrField) {
        TngReportField bind = this.fields.get(jrField.getName());
        if (bind == null) {
            return null;
        }
        
        // Text fields get "" instead of null; fields of other classes return null unchanged.
        if (bind.value == null && bind.className.equals("java.lang.String")) {
            // pre textové polia vráť prázdny reťazec namiesto null
            return "";
        } else {
            return bind.value;
        }
    }
}
