/*
 * Renders the pick-list report from the classpath to PDF and DOCX, using two rows held in memory
 * and a set of header parameters. It also checks the error messages for an unsupported language
 * and for a report file that is missing.
 */
package tangram.reportsimple;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class ReportSimpleTest {

    private static final String PICK_LIST = "reports/obp311_explist_mn.jrxml";

    private final Map<String, Object> params = new TngReportDataBuffer();
    private final List<TngReportDataBuffer> rows = List.of(row("P1", "Farba biela 5L", "25"), row("P2", "Štetec", "3"));

    private static TngReportDataBuffer row(String kod, String nazov, String mn) {
        TngReportDataBuffer row = new TngReportDataBuffer();
        row.put("kod", kod);
        row.put("t_nazov", nazov);
        row.put("mn", new BigDecimal(mn));
        // x_balenia is the integral part of mn / 10: 25 gives 2, and 3 gives 0.
        row.put("x_balenia", new BigDecimal(mn).divideToIntegralValue(BigDecimal.TEN));
        return row;
    }

    @Test
    void pickListToPdfAndDocx() throws Exception {
        // The entries are copied one by one into the mutable report buffer that serves as the
        // parameter map.
        Map.of("cdok", 7L, "druhdok", "ESHOP", "datum", LocalDate.of(2024, 5, 2), "f_addr_multi", "Demo s.r.o.\nKošice").forEach(params::put);
        File pdf = File.createTempFile("pick", ".pdf");
        File docx = File.createTempFile("pick", ".docx");
        ReportSimple.reportToPdf(pdf.getPath(), PICK_LIST, "", params, rows);
        ReportSimple.reportToDoc(docx.getPath(), PICK_LIST, null, params, rows);
        // ISO-8859-1 maps every byte to a character, so the binary PDF reads without decoding
        // errors.
        assertThat(Files.readString(pdf.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1)).startsWith("%PDF");
        try (ZipFile zip = new ZipFile(docx)) {
            // The DOCX body must show the row names, the date in the dd.MM.yyyy form of
            // TngReportFormat, and the druhdok value.
            String text = new String(zip.getInputStream(zip.getEntry("word/document.xml")).readAllBytes());
            assertThat(text).contains("Farba biela 5L", "Štetec", "02.05.2024", "ESHOP");
        }
    }

    @Test
    void reportErrors() {
        // A language that is not in the report's language list is rejected with this message.
        assertThatThrownBy(() -> ReportSimple.reportToPdf("x.pdf", PICK_LIST, "en", params, rows))
                .hasMessage("Tlačová zostava nepodporuje jazyk en");
        assertThatThrownBy(() -> ReportSimple.reportToPdf("x.pdf", "reports/chyba.jrxml", null, params, rows))
                .hasMessageContaining("neexistuje");
    }
}
