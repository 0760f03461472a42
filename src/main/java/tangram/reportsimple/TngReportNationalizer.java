package tangram.reportsimple;

import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRStaticText;
import net.sf.jasperreports.engine.JRTextField;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.util.JRElementsVisitor;
import net.sf.jasperreports.engine.util.JRVisitorSupport;

/**
 * Translates a report: a static text or text field with the property {@code tangram.langs} gets
 * its text (static text) or expression (text field) from that property, which lists them in the
 * order of the report's languages, separated by '|', e.g. "Dátum|Date|Datum". Elements without
 * the property, or with an empty part for the language, stay as designed.
 */
public class TngReportNationalizer {
    private final JasperDesign jasperDesign;
    private final TngReportNationalizerDef def;

    public TngReportNationalizer(JasperDesign jasperDesign, TngReportNationalizerDef def) {
        this.jasperDesign = jasperDesign;
        this.def = def;
    }

    public void nationalize(String lang) {
        int index = this.def.getLangIndex(lang);
        // Every element of the report is visited. An index of -1 (a language not listed) leaves
        // every element as designed.
        JRElementsVisitor.visitReport(this.jasperDesign, new JRVisitorSupport() {
            @Override
            public void visitStaticText(JRStaticText text) {
                String s = translation(text, index);
                if (s != null) {
                    text.setText(s);
                }
            }

            @Override
            public void visitTextField(JRTextField field) {
                // A text field gets its part as expression text, so the part must be a valid
                // expression, e.g. "\"Date\"" for a constant. The cast expects a design element.
                String s = translation(field, index);
                if (s != null) {
                    ((JRDesignTextField) field).setExpression(new JRDesignExpression(s));
                }
            }
        });
    }

    private static String translation(JRElement element, int index) {
        if (index < 0 || !element.hasProperties()) {
            return null;
        }
        String value = element.getPropertiesMap().getProperty(TngReportNationalizerDef.PROPERTY);
        if (value == null) {
            return null;
        }
        // Limit -1 keeps trailing empty parts, so "Dátum||" gives three entries. An index past the
        // end or an empty part returns null, which keeps the design.
        String[] texts = value.split(TngReportNationalizerDef.SEPARATOR, -1);
        return index < texts.length && !texts[index].isEmpty() ? texts[index] : null;
    }
}
