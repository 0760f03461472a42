package tangram.reportsimple;

import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRImage;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.util.JRElementsVisitor;
import net.sf.jasperreports.engine.util.JRVisitorSupport;

/**
 * Resolves the files a report refers to: an image whose expression is a plain text constant, e.g.
 * "logo.png", is looked up by TngReportFileLocator and gets the URL of the found file.
 */
public class TngReportPreparer {
    public static void prepareReport(JasperDesign jasperDesign, TngReportFileLocator fileLocator) throws Exception {
        List<JRDesignImage> images = new ArrayList<>();
        // Images are collected first and changed afterwards, so no expression is replaced while
        // the report is being walked.
        JRElementsVisitor.visitReport(jasperDesign, new JRVisitorSupport() {
            @Override
            public void visitImage(JRImage image) {
                images.add((JRDesignImage) image);
            }
        });
        for (JRDesignImage image : images) {
            JRExpression expression = image.getExpression();
            String text = expression == null || expression.getText() == null ? "" : expression.getText().trim();
            // Only a single double-quoted literal with no quote or backslash inside qualifies,
            // e.g. "logo.png". Every other expression is left untouched.
            if (text.matches("\"[^\"\\\\]+\"")) {
                String url = fileLocator.findFileUrlJavaCreate(text.substring(1, text.length() - 1));
                image.setExpression(new JRDesignExpression(url));
                // The import is added for each image that is resolved.
                jasperDesign.addImport("java.net.URL");
            }
        }
    }
}
