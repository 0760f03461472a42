/*
 * Pins the exact SQL text that Filter builds and the parsing and formatting rules of DbUtils,
 * Convert, Str and DocumentsCore, all without a Spring context. Each assertion compares a literal
 * result. Any change in spacing, quoting, bounds or number format in these helpers therefore shows
 * up here.
 */
package tangram.lib;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import tangram.lib.db.DbUtils;
import tangram.lib.db.Filter;
import tangram.lib.documents.DocumentsCore;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Rules of the core library that the jobs rest on.
 */
class LibRulesTest {

    @Test
    void filterSkipsEmptyValuesAndQuotesLiterals() {
        // A null value, an empty value and a name dropped by Str.takeIf(false, ...) add no
        // condition, so the where clause is a single space.
        assertThat(new Filter().equal("a", (String) null).equal("b", "").isNotNull(Str.takeIf(false, "c")).getWhere()).isEqualTo(" ");
        // A single quote inside a literal is doubled, as SQL requires.
        assertThat(new Filter().equal("a", "O'Neil").getWhere()).isEqualTo(" WHERE a='O''Neil' ");
        // search upper-cases the term and ORs a contains-match over each column. Every added
        // condition is wrapped in parentheses and joined with and.
        assertThat(new Filter().add("x=1").search("ab", List.of("m", "n")).getFilter())
                .isEqualTo("(x=1) and ((upper(m) like '%AB%') or (upper(n) like '%AB%'))");
        // A null upper bound makes numberBetween add only the >= test.
        assertThat(new Filter().in("k", List.of("1", "2")).numberBetween("n", new BigDecimal("1.5"), null).getFilter())
                .isEqualTo("(k in ('1','2')) and (n>=1.5)");
        // The end date becomes exclusive: the bound is the following day with <, so the whole last
        // day is still included.
        assertThat(new Filter().dateBetween("d", LocalDate.of(2024, 1, 1), LocalDate.of(2024, 1, 31)).getFilter())
                .isEqualTo("(d>=DATE '2024-01-01') and (d<DATE '2024-02-01')");
        // A date-time becomes a TIMESTAMP literal with seconds, and true is written as 'A'.
        assertThat(new Filter().equal("t", (Object) LocalDateTime.of(2024, 1, 2, 3, 4)).equal("f", (Object) true).getFilter())
                .isEqualTo("(t=TIMESTAMP '2024-01-02 03:04:00') and (f='A')");
        // The arguments 1 and 30 give a 90-minute window (60 + 30). It is compared against nvl of
        // the two audit columns of alias H.
        assertThat(new Filter().changed("H", 1, 30).getFilter()).isEqualTo("nvl(H.xud,H.xid) > (sysdate - interval '90' minute)");
    }

    @Test
    void customerIdSplitsIntoFirmaAndPobocka() {
        // A customer id splits at the dot into firma and pobocka; without a dot, pobocka is null.
        assertThat(DbUtils.firmaFirma("DEMO.003")).isEqualTo("DEMO");
        assertThat(DbUtils.firmaPobocka("DEMO.003")).isEqualTo("003");
        assertThat(DbUtils.firmaPobocka("DEMO")).isNull();
        assertThat(DbUtils.firmaXX("DEMO", "")).isEqualTo("DEMO");
        // A bare firma adds pobocka is null, so it matches only rows that have no pobocka.
        assertThat(new Filter().equalCustomer("K", "DEMO").getFilter()).isEqualTo("(K.firma='DEMO') and (K.pobocka is null)");
        assertThat(new Filter().equalCustomer("K", "DEMO.3").getFilter()).isEqualTo("(K.firma='DEMO') and (K.pobocka='3')");
        Set<String> ids = new HashSet<>();
        // A thousand calls to createXX must give a thousand distinct 16-character ids.
        for (int i = 0; i < 1000; i++) ids.add(DbUtils.createXX());
        assertThat(ids).hasSize(1000).allMatch(id -> id.length() == 16);
    }

    @Test
    void convertDatesFlagsTimesAndNumbers() {
        LocalDate day = LocalDate.of(2024, 3, 5);
        assertThat(Convert.toLocalDate("2024-03-05")).isEqualTo(day);
        // ISO text and the d.M.yyyy form parse to the same day, and a SQL Timestamp loses its
        // time.
        assertThat(Convert.toLocalDate("5.3.2024")).isEqualTo(day);
        assertThat(Convert.toLocalDate(java.sql.Timestamp.valueOf("2024-03-05 10:00:00"))).isEqualTo(day);
        // Text that cannot be parsed returns the given default.
        assertThat(Convert.toLocalDate("zajtra", day)).isEqualTo(day);
        assertThat(Convert.toLocalDateTime("05.03.2024 10:20")).isEqualTo(day.atTime(10, 20));
        assertThat(Convert.toBoolean("A")).isTrue();
        assertThat(Convert.toBoolean(null)).isFalse();
        // Minutes from midnight convert both ways: 690 = 11*60 + 30 gives 11:30, and 09:30 gives
        // 570.
        assertThat(Convert.toTimeMinutes(690)).isEqualTo("11:30");
        assertThat(Convert.toTimeMinutes("09:30")).isEqualTo(570);
        // Two decimals, a space between thousands and a decimal comma.
        assertThat(Convert.formatNum2(new BigDecimal("1528.7"))).isEqualTo("1 528,70");
        assertThat(Convert.formatInt(null)).isEmpty();
        // One-argument parsing turns bad text into zero, while a null input with a null default
        // stays null.
        assertThat(Convert.toBigDecimal("x")).isZero();
        assertThat(Convert.toBigDecimal(null, null)).isNull();
        // The number is padded with zeros on the left to the given width.
        assertThat(Convert.formatLongZero(42, 8)).isEqualTo("00000042");
    }

    @Test
    void stringRules() {
        // join skips null and empty parts, so no stray separator appears.
        assertThat(Str.join("040 01", " ", null)).isEqualTo("040 01");
        assertThat(Str.join("", " ", "Košice")).isEqualTo("Košice");
        // Diacritics are removed before upper-casing.
        assertThat(Str.asciiUpper("Žiar nad Hronom")).isEqualTo("ZIAR NAD HRONOM");
        assertThat(Str.nvl("", "B")).isEqualTo("B");
        assertThat(Str.pad("AB", 4)).isEqualTo("AB  ");
        assertThat(Str.dropLast("datum*", 1)).isEqualTo("datum");
    }

    @Test
    void documentDescriptionFollowsItsDocument() throws Exception {
        DocumentsCore.setDocumentsDirectory("target/test-documents");
        // The files go into the subfolder named by abs(hashCode) % 100 of the id, written with two
        // digits, which is where loadDocuments must look.
        Path folder = Files.createDirectories(Path.of("target/test-documents/LIB", "%02d".formatted(Math.abs("P1".hashCode()) % 100)));
        Files.writeString(folder.resolve("P1_MANUAL_navod"), "pdf");
        Files.writeString(folder.resolve("P1_MANUAL_navod-en"), "pdf");
        Files.writeString(folder.resolve("P1_MANUAL_navod.data"), "USER:jan\nNávod");
        // Each document file is listed with the note from its .data companion. A file without a
        // companion gets a missing-description note instead of failing the load.
        assertThat(DocumentsCore.loadDocuments("LIB", "MANUAL", "P1")).extracting(d -> d.document + ":" + d.note)
                .containsExactly("navod:Návod", "navod-en:Chýba súbor popisu dokumentu navod-en.data");
    }
}
