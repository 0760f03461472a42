package tangram.reportsimple;

import java.util.List;
import java.util.Map;

/**
 * Static helpers that each create a TngReportBase, load, fill and output it, and always close it,
 * even when a step throws.
 */
public final class ReportSimple {
    /**
     * Fills the report defined by {@code templateFile} with parameters {@code params} and data {@code records}
     * and exports it to PDF format in file {@code pdfFile}. The report can be located in a plain directory
     * or in a ZIP file. When the report is located in a ZIP file, {@code templateFile} has the following format:
     * {@code <directory>/<archive>?<file>}. For example, value {@code c:/test/sources/sources.zip?main.jrxml}
     * points to file {@code main.jrxml} that is located in file {@code c:/test/sources/sources.zip}.
     * @param pdfFile file for PDF export
     * @param templateFile name of JRXML file, optionally inside a ZIP file
     * @param lang report language, could be empty
     * @param params the map of parameters
     * @param records report data
     * @throws Exception 
     */
    public static void reportToPdf(String pdfFile, String templateFile, String lang, 
    		Map<String, Object> params, List<? extends Map<String, Object>> records) 
    				throws Exception {
    	// Passes a null progress, so the fill runs without callbacks.
    	reportToPdf(pdfFile, templateFile, lang, params, records, null);
    }

    /**
     * Fills the report defined by {@code templateFile} with parameters {@code params} and data {@code records}
     * and exports it to PDF format in file {@code pdfFile}. The report can be located in a plain directory
     * or in a ZIP file. When the report is located in a ZIP file, {@code templateFile} has the following format:
     * {@code <directory>/<archive>?<file>}. For example, value {@code c:/test/sources/sources.zip?main.jrxml}
     * points to file {@code main.jrxml} that is located in file {@code c:/test/sources/sources.zip}.
     * @param pdfFile file for PDF export
     * @param templateFile name of JRXML file, optionally inside a ZIP file
     * @param lang report language, could be empty
     * @param params the map of parameters
     * @param records report data
     * @param progress callback for fill progress, could be null
     */
    public static void reportToPdf(String pdfFile, String templateFile, String lang, 
            Map<String, Object> params, List<? extends Map<String, Object>> records, Progress progress) 
                    throws Exception {
        // Declared before the try so that finally can still close the report if load or fill
        // throws; close releases the swap-file virtualizer.
        TngReportBase report = null;
        try {
            report = new TngReportBase();
            report.load(templateFile, lang);
            report.setProgress(progress);
            report.fill(params, records);
            report.exportToPdf(pdfFile);
        } finally {
            if (report != null) {
                report.close();
            }
        }
    }
    /** Fills the report and exports it to DOCX format.
     * @param outFileName
     * @param templateFileName
     * @param lang
     * @param params
     * @param records
     * @throws Exception 
     */
    public static void reportToDoc(String outFileName, String templateFileName, String lang, Map<String, Object> params, List<? extends Map<String, Object>> records) throws Exception {
        TngReportBase report = null;
        try {
            report = new TngReportBase();
            report.load(templateFileName, lang);
            // DOCX export never reports progress.
            report.setProgress(null);
            report.fill(params, records);
            report.exportToDoc(outFileName);
        } finally {
            if (report != null) {
                report.close();
            }
        }
    }

    /** Fills the report and prints it on the default printer.
     * @param templateFileName
     * @param lang
     * @param params
     * @param records
     * @throws Exception 
     */
    public static void printDefault(String templateFileName, String lang, Map<String, Object> params, List<? extends Map<String, Object>> records) throws Exception {
        TngReportBase report = null;
        try {
            report = new TngReportBase();
            report.load(templateFileName, lang);
            // Printing never reports progress either.
            report.setProgress(null);
            report.fill(params, records);
            // Throws, rather than silently printing nothing, when the fill produced no pages.
            report.printDefault();
        } finally {
            if (report != null) {
                report.close();
            }
        }
    }
}
