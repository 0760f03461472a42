package tangram.reportsimple;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRStyle;
import net.sf.jasperreports.engine.JRVariable;
import net.sf.jasperreports.engine.design.JRDesignDataset;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignVariable;
import net.sf.jasperreports.engine.design.JasperDesign;

/**
 * A report may name a main report (a page frame such as a letterhead) in its property
 * {@code tangram.main}, a file name found by TngReportFileLocator. The main report keeps its page
 * format and the bands the report does not define; the report brings its data (parameters,
 * fields, variables, groups, query), imports, styles and every band it defines.
 */
public class TngReportModifier {
    public static final String PROPERTY_MAIN = "tangram.main";

    public static String getMainReport(JasperDesign jasperDesign) {
        String main = jasperDesign.getProperty(PROPERTY_MAIN);
        return TngUtils.isEmpty(main) ? null : main;
    }

    /**
     * Changes main in place, and main becomes the merged report.
     */
    public static void modifyReport(JasperDesign main, JasperDesign report) throws JRException {
        // The report's dataset replaces the main one; the main report's own parameters and
        // variables stay available to its bands.
        JRDesignDataset dataset = report.getMainDesignDataset();
        // On a name clash the report's parameter is kept, so the report decides the type of a
        // shared parameter.
        for (JRParameter p : main.getParametersList()) {
            if (!dataset.getParametersMap().containsKey(p.getName())) {
                dataset.addParameter(p);
            }
        }
        for (JRVariable v : main.getVariablesList()) {
            // System variables such as PAGE_NUMBER are skipped because every main dataset already
            // has them. The cast expects main to be a design report.
            if (!v.isSystemDefined() && !dataset.getVariablesMap().containsKey(v.getName())) {
                dataset.addVariable((JRDesignVariable) v);
            }
        }
        // This must come after both loops. From here on main's own query, fields and groups are
        // gone, and only the parameters and variables copied above remain.
        main.setMainDataset(dataset);

        // The report's imports are added so that its expressions still compile inside main.
        if (report.getImports() != null) {
            for (String importName : report.getImports()) {
                main.addImport(importName);
            }
        }
        for (JRStyle s : report.getStyles()) {
            // On a style clash the main report's style wins, which is the opposite of the
            // parameter rule.
            if (!main.getStylesMap().containsKey(s.getName())) {
                main.addStyle(s);
            }
        }

        // A band replaces main's band only when the report defines it. An absent band keeps the
        // frame's band, e.g. its letterhead page header.
        if (report.getBackground() != null) main.setBackground(report.getBackground());
        if (report.getTitle() != null) main.setTitle(report.getTitle());
        if (report.getPageHeader() != null) main.setPageHeader(report.getPageHeader());
        if (report.getColumnHeader() != null) main.setColumnHeader(report.getColumnHeader());
        if (report.getColumnFooter() != null) main.setColumnFooter(report.getColumnFooter());
        if (report.getPageFooter() != null) main.setPageFooter(report.getPageFooter());
        if (report.getLastPageFooter() != null) main.setLastPageFooter(report.getLastPageFooter());
        if (report.getSummary() != null) main.setSummary(report.getSummary());
        if (report.getNoData() != null) main.setNoData(report.getNoData());
        // The detail section is all or nothing. Any detail band in the report replaces every
        // detail band of main, and no bands at all keeps main's.
        JRBand[] detail = report.getDetailSection().getBands();
        if (detail != null && detail.length > 0) {
            JRDesignSection section = (JRDesignSection) main.getDetailSection();
            section.getBandsList().clear();
            for (JRBand band : detail) {
                section.addBand(band);
            }
        }
    }
}
