/*
 * Loads a JRXML report design from a plain file or from an entry of a ZIP archive, translates it
 * to a requested language, optionally merges it into a main report it names, compiles it, fills it
 * from a list of maps, and exports the result to PDF or DOCX or prints it. Calls must go in order:
 * load, then optionally setProgress, then fill, then an export or print, then close. fill throws
 * when no compiled report is held, and exports throw when fill produced no pages. The compiled
 * report, the filled print and the swap-file virtualizer are the state shared by these steps, and
 * close releases all three.
 */
package tangram.reportsimple;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.ooxml.JRDocxExporter;
import net.sf.jasperreports.engine.fill.FillListener;
import net.sf.jasperreports.engine.fill.JRBaseFiller;
import net.sf.jasperreports.engine.fill.JRFiller;
import net.sf.jasperreports.engine.fill.JRSwapFileVirtualizer;
import net.sf.jasperreports.engine.util.JRSwapFile;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;

public class TngReportBase {
    /**
     * Marks where the archive path ends and the entry name begins in a template path given to
     * load.
     */
    public static final char ZIP_SEPARATOR = '?';

    private Progress progress;
    /**
     * Set by prepareAndCompile after a successful load; fill refuses to run while it is null.
     */
    private JasperReport jasperReport;
    /**
     * Result of the last fill; null before any fill, after close, or after a fill whose data
     * source failed.
     */
    private JasperPrint jasperPrint;
    /**
     * Swap-file store that the filler uses to move pages of the print out of memory; made anew for
     * each fill and released by close.
     */
    private JRSwapFileVirtualizer virtualizer;

    /**
     * Can be called more than once, and each load calls it first, so a failed load never leaves an
     * earlier report in place.
     */
    public void close() {
        this.jasperReport = null;
        this.jasperPrint = null;
        if (this.virtualizer != null) {
            this.virtualizer.cleanup();
        }
        this.virtualizer = null;
    }

    public void setProgress(Progress progress) {
        this.progress = progress;
    }

    /**
     * Returns 0 both before any fill and when the fill produced an empty document, so callers
     * cannot tell these cases apart.
     */
    public int getPages() {
        if (this.jasperPrint == null) {
            return 0;
        } else {
            return this.jasperPrint.getPages().size();
        }
    }
    
    public void exportToPdf(String pdfFile) throws Exception {
        // Refuses to write a file for an empty or missing print.
        if (getPages() == 0) {
            throw new Exception(Nat.x("Tlačová zostava je prázdna"));
        }
        JRPdfExporter exporter = new JRPdfExporter();
        exporter.setExporterInput(new SimpleExporterInput(this.jasperPrint));
        // The string is taken as a file name, so the PDF is written straight to that path.
        exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(pdfFile));
        exporter.exportReport();
    }
    
    public void exportToDoc(String fileName) throws Exception {
        if (getPages() == 0) {
            throw new Exception(Nat.x("Tlačová zostava je prázdna"));
        }
        JRDocxExporter exporter = new JRDocxExporter();
        exporter.setExporterInput(new SimpleExporterInput(this.jasperPrint));
        exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(fileName));
        exporter.exportReport();
    }

    public void printDefault() throws JRException {
        // false skips the print dialog, so the default printer is used.
        JasperPrintManager.printReport(this.jasperPrint, false);
    }

    /**
     * Chooses between a ZIP entry and a plain file by looking for '?'. For example, on Windows
     * "rep/all.zip?sub/a.jrxml" first becomes "rep\all.zip?sub\a.jrxml"; '?' is found at index 11,
     * the archive is "rep\all.zip" and the entry is "sub/a.jrxml".
     */
    public void load(String templateFile, String lang) throws Exception  {
        // use the platform's path separator, then find zip file divider inside the name
        templateFile = templateFile.replace('/', File.separatorChar);
        
        int sep = templateFile.indexOf(ZIP_SEPARATOR);
        // A '?' at index 0 leaves no archive name, so such a string is treated as a plain file
        // path.
        if (sep > 0) {
            String zip = templateFile.substring(0, sep);
            // entry names inside a ZIP archive always use '/'
            String file = templateFile.substring(sep + 1).replace(File.separatorChar, '/');
            loadFromZip(zip, file, lang);
        } else {
            // load direct from any jrxml file
            loadFromDirectory(templateFile, lang);
        }
    }

    private void loadFromDirectory(String fileJrxml, String lang) throws Exception {
        close();

        if (TngUtils.isEmpty(fileJrxml)) {
            throw new Exception(Nat.x("Nezadaný názov JASPER súboru"));
        }

        File file = new File(fileJrxml);
        if (!file.isFile()) {
            throw new Exception(Nat.x("JASPER súbor %1 neexistuje", file.getAbsolutePath()));
        }
        
        // The design is parsed before the locator exists, so a parse failure needs no cleanup.
        JasperDesign jasperDesign = JRXmlLoader.load(file);
        TngReportFileLocator fileLocator = null;
        try {
            // The locator searches around the template's directory and must stay open until
            // compilation ends, because a main report may be read from the archive.
            fileLocator = TngReportFileLocator.openByFile(file);
            prepareAndCompile(jasperDesign, lang, fileLocator);
        } finally {
            if (fileLocator != null) {
                // Closes the archive the locator may have opened while searching for a main
                // report.
                fileLocator.closeSafe();
            }
        }
    }
    
    private void loadFromZip(String zip, String fileJrxml, String lang) throws Exception {
        close();

        if (TngUtils.isEmpty(fileJrxml)) {
            throw new Exception(Nat.x("Nezadaný názov JASPER súboru"));
        }
        if (TngUtils.isEmpty(zip)) {
            throw new Exception(Nat.x("Nezadaný ZIP súbor"));
        }

        // check zip file
        File fileZip = new File(zip);
        if (!fileZip.isFile()) {
            throw new Exception(Nat.x("ZIP súbor %1 neexistuje", fileZip.getAbsolutePath()));
        }
        
        // open zip and find report
        TngReportFileLocator fileLocator = null;
        try {
            // One locator serves both to read the template entry and to find a main report, so the
            // archive is opened once.
            fileLocator = TngReportFileLocator.openByZip(fileZip);
            ZipFile zipFile = fileLocator.getZipFile();
            // The entry name must match the stored name exactly, with '/' separators, which load
            // has already put in place.
            ZipEntry zipEntry = zipFile.getEntry(fileJrxml);
            if (zipEntry == null) {
                throw new Exception(Nat.x("JASPER súbor %1 neexistuje v ZIP súbore %2", fileJrxml, fileZip.getAbsolutePath()));
            }
            JasperDesign jasperDesign = loadJrxmlFromZip(zipFile, zipEntry);
            prepareAndCompile(jasperDesign, lang, fileLocator);
        } finally {
            if (fileLocator != null) {
                fileLocator.closeSafe();
            }
        }
    }

    private JasperDesign loadJrxmlFromZip(ZipFile zipFile, ZipEntry zipEntry) throws Exception {
        InputStream stream = null; 
        try {
            stream = zipFile.getInputStream(zipEntry);
            // The stream is closed after parsing, even when parsing fails.
            return JRXmlLoader.load(stream);
        } finally {
            TngUtils.streamCloseSafe(stream);
        }
    }
    
    /**
     * Vykonaj predpripravu tlačovej zostavy a skompiluj ju.<br>
     * Preloží zostavu do požadovaného jazyka.<br>
     * Modifikuje podľa hlavného súboru.<br>
     * @param jasperDesign
     * @param lang
     * @param fileLocator
     * @throws Exception
     */
    private void prepareAndCompile(JasperDesign jasperDesign, String lang, TngReportFileLocator fileLocator) throws Exception {
        // The specific report is translated first, because modifyByMainReport merges its already
        // translated content into the main report, which is translated on its own.
        nationalize(jasperDesign, lang);
        // The returned design may be a different object, the main report, so later steps must use
        // this reassigned value.
        jasperDesign = modifyByMainReport(jasperDesign, lang, fileLocator);
        TngReportPreparer.prepareReport(jasperDesign, fileLocator);
        // Only a successful compilation sets the report; any earlier exception leaves it null
        // after the close done by the load methods.
        this.jasperReport = JasperCompileManager.compileReport(jasperDesign);
    }
    
    /**
     * Modifikuj hlavnú tlačovú zostavu podľa konkrétnej zostavy, ak ju konkrétna zostava určuje.
     * @param jasperDesign
     * @param lang
     * @param fileLocator
     * @return upravená hlavná zostava alebo pôvodná zostava
     * @throws Exception
     */
    private JasperDesign modifyByMainReport(JasperDesign jasperDesign, String lang, TngReportFileLocator fileLocator) throws Exception {
        // null means the report names no main report and is used as it is.
        String mainJrxml = TngReportModifier.getMainReport(jasperDesign);
        if (mainJrxml == null) {
            return jasperDesign;
        } else {
            try {
                JasperDesign mainJasperDesign = loadMainJasper(mainJrxml, fileLocator);
                nationalizeMain(mainJasperDesign, lang);
                // The specific report's content is applied to the main design, which becomes the
                // one compiled.
                TngReportModifier.modifyReport(mainJasperDesign, jasperDesign);
                return mainJasperDesign;
            } catch (Throwable e) {
                throw new Exception(Nat.x("Došlo k chybe pri načítavaní hlavnej tlačovej zostavy %1", mainJrxml), e);
            }
        }
    }
    
    private JasperDesign loadMainJasper(String mainJrxml, TngReportFileLocator fileLocator) throws Exception {
        // findFile throws when nothing is found, so here loc is a File from a directory or a
        // ZipEntry from the archive.
        Object loc = fileLocator.findFile(mainJrxml);
        if (loc instanceof File) {
            return JRXmlLoader.load((File) loc);
        }
        if (loc instanceof ZipEntry) {
            return loadJrxmlFromZip(fileLocator.getZipFile(), (ZipEntry) loc);
        }
        throw new Exception(Nat.x("Unexpected class %1", loc.getClass().getName()));
    }
    
    /**
     * Nationalize current report to selected {@code lang}
     * @param jasperDesign the report
     * @param lang language code
     * @throws Exception
     */
    private void nationalize(JasperDesign jasperDesign, String lang) throws Exception {
        // Decisions in order: a report without languages accepts only an empty lang; an empty lang
        // keeps the design untouched; an unknown lang is an error; the language at index 0 needs
        // no translation; any other index is translated.
        TngReportNationalizerDef langDef = new TngReportNationalizerDef(jasperDesign);
        if (!langDef.hasLangs()) {
            // Ak zostava nemá jazyky a jazyk je zadaný, vykáž chybu.
            if (!TngUtils.isEmpty(lang)) {
                throw new Exception(Nat.x("Tlačová zostava nepodporuje jazyk %1", lang));
            }
            return;
        }
        
        // Ak nie je zadaný jazyk, nemusí sa nič nastavovat.
        if (TngUtils.isEmpty(lang)) {
            return;
        }
        
        // Nájdi jazyk v zozname jazykov reportu, ak nie je, daj chybu s textom jazyka.
        int langIndex = langDef.getLangIndex(lang);
        if (langIndex < 0) {
            throw new Exception(Nat.x("Tlačová zostava nepodporuje jazyk %1", lang));
        }
        // Jazyk je na prvom mieste. Aj tu sa netreba nič vykonat.
        if (langIndex == 0) {
            return;
        }
        
        // Prelož zostavu do požadovaného jazyka.
        TngReportNationalizer nationalizer = new TngReportNationalizer(jasperDesign, langDef);
        nationalizer.nationalize(lang);
    }
    
    /**
     * Nationalize current MAIN report to selected {@code lang}
     */
    private void nationalizeMain(JasperDesign jasperDesign, String lang) throws Exception {
        // Same steps as nationalize, applied to the main report, with messages that name the main
        // report.
        TngReportNationalizerDef langDef = new TngReportNationalizerDef(jasperDesign);
        if (!langDef.hasLangs()) {
            // Ak zostava nemá jazyky a jazyk je zadaný, vykáž chybu.
            if (!TngUtils.isEmpty(lang)) {
                throw new Exception(Nat.x("Hlavná tlačová zostava nepodporuje jazyk %1", lang));
            }
            return;
        }
        
        // Ak nie je zadaný jazyk, nemusí sa nič nastavovat.
        if (TngUtils.isEmpty(lang)) {
            return;
        }
        
        // Nájdi jazyk v zozname jazykov reportu, ak nie je, daj chybu s textom jazyka.
        int langIndex = langDef.getLangIndex(lang);
        if (langIndex < 0) {
            throw new Exception(Nat.x("Hlavná tlačová zostava nepodporuje jazyk %1", lang));
        }
        // Jazyk je na prvom mieste. Aj tu sa netreba nič vykonat.
        if (langIndex == 0) {
            return;
        }
        
        // Prelož zostavu do požadovaného jazyka.
        TngReportNationalizer nationalizer = new TngReportNationalizer(jasperDesign, langDef);
        nationalizer.nationalize(lang);
    }

    /**
     * Returns the expression text with one pair of surrounding double quotes removed; a null
     * expression or null text gives "". For example, a quoted Total (7 characters) becomes Total,
     * while a lone quote character stays because the length must exceed 1. Escapes inside are
     * kept.
     */
    public static String expresionToSingleString(JRExpression expression) {
        if (expression == null) {
            return "";
        }
        String text = expression.getText();
        if (text == null) {
            return "";
        }
        if (text.length() > 1 && text.charAt(0) == '\"' && text.charAt(text.length()-1) == '\"') { 
            text = text.substring(1, text.length() - 1);
        }
        return text;
    }

    /**
     * Fill the report by program parameters and source data.
     * @param params program parameters
     * @param records source data records
     * @throws Exception 
     */
    public void fill(Map<String, Object> params, List<? extends Map<String, Object>> records) throws Exception {
        // Cleared first so that, if this fill throws, exports see no pages instead of an older
        // print.
        this.jasperPrint = null;

        if (this.jasperReport == null) {
            throw new Exception("Tlačová zostava nebola nahraná");
        }
        
        JasperReportsContext context = DefaultJasperReportsContext.getInstance();
        
        // A new filler is made on each call, so the same compiled report can be filled again with
        // other data.
        JRBaseFiller filler = JRFiller.createFiller(context, this.jasperReport);
        
        if (this.progress != null) {
            filler.addFillListener(new FillListener() {
                @Override
                public void pageUpdated(JasperPrint jasperPrint, int pageIndex) {
                }

                @Override
                public void pageGenerated(JasperPrint jasperPrint, int pageIndex) {
                }
                
            });
        }
        
        // Works on a copy, so the caller's map does not receive the locale, format and virtualizer
        // entries.
        Map<String, Object> paramsExtend = extendParams(params);
        
        // Field bindings are built fresh for each fill from the compiled report, so no value
        // carries over from an earlier fill.
        TngReportDataSourceMap dataReader = new TngReportDataSourceMap(records, loadFields(), this.progress);
        
        this.jasperPrint = filler.fill(paramsExtend, dataReader);
        
        // The data source swallows exceptions to end the fill early, which looks like a normal end
        // of data; this check turns it back into a failure and drops the partial print.
        if (dataReader.getNextException() != null) {
            this.jasperPrint = null;
            throw dataReader.getNextException();
        }
    }
    
    /**
     * Rozšíriť parametre o formátovacie a internacionalizačné triedy a virtualizér.
     * @param paramsInput Vstupné parametre.
     * @return Rozšírená mapa parametrov.
     */
    private Map<String, Object> extendParams(Map<String, Object> paramsInput) {
        Map<String, Object> params = new HashMap<>(paramsInput);
        // The report locale is fixed to Slovak whatever lang was used to translate the texts.
        Locale locale = new Locale("sk", "SK");
        params.put(JRParameter.REPORT_LOCALE, locale);
        params.put(JRParameter.REPORT_FORMAT_FACTORY, new TngReportFormat());
        
        // The previous fill's virtualizer is released before a new one replaces it, so only one
        // swap store is kept at a time.
        if (this.virtualizer != null) {
            this.virtualizer.cleanup();
        }
        this.virtualizer = null;
        String tmpDir = System.getProperty("java.io.tmpdir");
        // Swap file in the system temporary directory, with 1024-byte blocks, grown by at least 16
        // blocks at a time.
        JRSwapFile swapFile = new JRSwapFile(tmpDir, 1024, 16);
        // Keeps up to 8 pages in memory; further pages go to the swap file.
        this.virtualizer = new JRSwapFileVirtualizer(8, swapFile);
        params.put(JRParameter.REPORT_VIRTUALIZER, this.virtualizer);

        return params;
    }
    
    /**
     * Maps each report field name to an empty binding that carries the field's declared class
     * name, which TngReportDataSourceMap uses to return "" for null text fields. A null field
     * array gives an empty map.
     */
    private HashMap<String, TngReportField> loadFields() {
        HashMap<String, TngReportField> binds = new HashMap<>();
        JRField[] fields = this.jasperReport.getFields();
        if (fields == null) {
            return binds;
        }
        for (JRField field : fields) {
            TngReportField bind = new TngReportField(field.getName(), field.getValueClassName());
            binds.put(bind.name, bind);
        }
        return binds;
    }
}
