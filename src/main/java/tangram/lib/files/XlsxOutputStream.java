/*
 * Streams a single worksheet named Data into an xlsx workbook written to the given stream, one row
 * per writeRow call. Each value gets a cell typed by its class, and dates and date-times also get
 * a display format. Rows are flushed as they are written, and close must be called last to
 * complete the sheet and the workbook.
 */
package tangram.lib.files;

import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.dhatim.fastexcel.Workbook;
import org.dhatim.fastexcel.Worksheet;

/**
 * Writes an .xlsx file row by row to the stream: text, numbers, booleans, dates and date-times as typed
 * cells.
 */
public class XlsxOutputStream {

    private final Workbook workbook;
    private final Worksheet sheet;
    /**
     * Zero-based index of the next row to write, advanced after each row.
     */
    private int row = 0;

    public XlsxOutputStream(OutputStream outputStream) {
        workbook = new Workbook(outputStream, "Tangram", "1.0");
        sheet = workbook.newWorksheet("Data");
    }

    public void writeRow(List<?> values) throws IOException {
        for (int column = 0; column < values.size(); column++) {
            Object value = values.get(column);
            // A null leaves the cell empty, and any other unmatched value is written as its
            // toString text.
            switch (value) {
                case null -> { }
                case Number n -> sheet.value(row, column, n);
                case Boolean b -> sheet.value(row, column, b);
                case LocalDate d -> sheet.value(row, column, d);
                case LocalDateTime t -> sheet.value(row, column, t);
                default -> sheet.value(row, column, value.toString());
            }
            // Spreadsheet dates are stored as numbers, so without this number format the cell
            // would show a serial number.
            if (value instanceof LocalDate) sheet.style(row, column).format("dd.mm.yyyy").set();
            if (value instanceof LocalDateTime) sheet.style(row, column).format("dd.mm.yyyy hh:mm:ss").set();
        }
        row++;
        // Flushing hands finished rows to the stream, so the whole sheet is not held in memory.
        sheet.flush();
    }

    public void close() throws IOException {
        // The sheet is finished before the workbook.
        sheet.finish();
        workbook.finish();
    }
}
