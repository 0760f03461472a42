package tangram.reportsimple;

import java.util.Arrays;
import java.util.List;

import net.sf.jasperreports.engine.design.JasperDesign;

/**
 * Languages of a report, from its property {@code tangram.langs}, e.g. "sk|en|de". The first
 * language is the one the report is designed in; elements list their texts in the same order
 * (see TngReportNationalizer).
 */
public class TngReportNationalizerDef {
    public static final String PROPERTY = "tangram.langs";
    /**
     * This is a regex for String.split. The literal separator is '|'.
     */
    public static final String SEPARATOR = "\\|";

    private final List<String> langs;

    public TngReportNationalizerDef(JasperDesign jasperDesign) {
        String value = jasperDesign.getProperty(PROPERTY);
        // Spaces at the ends and around separators are dropped, so " sk | en " gives [sk, en].
        // Language lookup is exact and case-sensitive.
        this.langs = TngUtils.isEmpty(value) ? List.of() : Arrays.asList(value.trim().split("\\s*" + SEPARATOR + "\\s*"));
    }

    public boolean hasLangs() {
        return !this.langs.isEmpty();
    }

    /** Returns the position of {@code lang} in the report's list, or -1. */
    public int getLangIndex(String lang) {
        return this.langs.indexOf(lang);
    }
}
