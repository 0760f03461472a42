/*
 * Finds the files a report refers to, such as its main report, by searching a custom directory, a
 * reports directory and a reports.zip archive, in that order. The factory methods derive these
 * locations from either a template file or the archive itself, and locations that do not exist
 * stay null. The archive is opened on first use and shared by findFile and getZipFile, so the
 * owner must call closeSafe when done.
 */
package tangram.reportsimple;

import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class TngReportFileLocator {

    private final File customDir;
    private final File reportsDir;
    private final File reportsZip;
    private ZipFile zipFile;

    /**
     * Returns null when there is no archive; otherwise opens it once and keeps it open until
     * closeSafe.
     */
    public ZipFile getZipFile() throws Exception {
    	if (this.reportsZip == null) {
    		return null;
    	}
    	if (this.zipFile == null) {
    		this.zipFile = new ZipFile(this.reportsZip);
    	}
		return this.zipFile;
	}

	public TngReportFileLocator(File customDir, File reportsDir, File reportsZip) {
        this.customDir = customDir;
        this.reportsDir = reportsDir;
        this.reportsZip = reportsZip;
    }
    
    public static TngReportFileLocator openByFile(File file) {
        // customDir is the template's own directory and dir is its parent: for /r/custom/x.jrxml
        // they are /r/custom and /r, and reports.zip is looked for in /r.
        File customDir = file.getAbsoluteFile().getParentFile();
        File dir = customDir.getParentFile();
        if (!customDir.isDirectory()) {
            customDir = null;
        }
        File reportsDir = getReportsDir(dir);
        File reportsZip = getReportsZip(dir);
        return new TngReportFileLocator(customDir, reportsDir, reportsZip);
    }
    
    public static TngReportFileLocator openByZip(File reportsZip) {
        File dir = reportsZip.getParentFile();
        // For an archive /r/reports.zip the custom directory is /r/custom, kept only if it exists.
        File customDir = getCustomDir(dir);
        File reportsDir = getReportsDir(dir);
        return new TngReportFileLocator(customDir, reportsDir, reportsZip);
    }
    
    public static File getCustomDir(File dir) {
        File file = new File(dir, "custom");
        return file.isDirectory() ? file : null;
    }
    
    public static File getReportsDir(File dir) {
        File file = new File(dir, "reports.zip");
        // Returns the "reports.zip" path under dir only when that path is a directory, so for one
        // dir this and getReportsZip never both return a path.
        return file.isDirectory() ? file : null;
    }

    public static File getReportsZip(File dir) {
        File file = new File(dir, "reports.zip");
        // Returns the path only when it is a regular file.
        return file.isFile() ? file : null;
    }
    
    public void closeSafe() {
    	TngUtils.closeSafe(this.zipFile);
    }
    
    /**
     * Vyhľadá povodný súbor pre modifikáciu. Hľadá v nasledovných lokaciach:
     * (1) customDir, ak existuje,
     * (2) reportsDir, ak existuje,
     * (3) reportsZip, ak existuje
     * @param fileName
     * @return
     * @throws Exception
     */
    public Object findFile(String fileName) throws Exception {
        // The first match wins, so a file in the custom directory takes the place of one with the
        // same name elsewhere.
        try {
            if (this.customDir != null) {
                File file = new File(this.customDir, fileName);
                if (file.isFile()) {
                    return file;
                }
            }
            if (this.reportsDir != null) {
                File file = new File(this.reportsDir, fileName);
                if (file.isFile()) {
                    return file;
                }
            }
            if (this.reportsZip != null) {
            	if (this.zipFile == null) {
            		this.zipFile = new ZipFile(this.reportsZip);
            	}
                ZipEntry zipEntry = this.zipFile.getEntry(fileName);
                if (zipEntry != null) {
                    return zipEntry;
                }
            }
        } catch (Throwable e) {
            // Any failure while searching, such as an unreadable archive, becomes a message naming
            // the file; the original is not attached.
            throw new Exception(Nat.x("Chyba pri hľadaní súboru %1", fileName));
        }
        // Reached only when no location had the file; the message lists the searched locations.
        throw new Exception(Nat.x("Nenájdený súbor %1, hľadalo sa v %2", fileName, findInfo()));
    }

    /**
     * Vyhľadá povodný súbor a vygeneruj jeho URL v Jave zdrojovom kóde.
     * @param fileName
     * @return URL v tvare "new URL(\"...\")"
     * @throws Exception
     */
    public String findFileUrlJavaCreate(String fileName) throws Exception {
        // Builds Java source text, not a URL object. For example, the file C:\r\custom\a.jrxml
        // yields new URL("file:C:/r/custom/a.jrxml").
        Object loc = findFile(fileName);
        if (loc instanceof File) {
            File file = (File) loc;
            String path = file.getAbsolutePath();
            path = path.replace('\\', '/');
            return "new URL(\"file:" + path  + "\")";
        }
        if (loc instanceof ZipEntry) {
            ZipEntry zipEntry = (ZipEntry) loc;
            // zipFile is open here because findFile opened it before returning an entry. An
            // entry's toString gives its name, so archive C:\r\reports.zip and entry sub/a.jrxml
            // give jar:file:C:/r/reports.zip!/sub/a.jrxml after the backslashes are replaced.
            String path = this.zipFile.getName() + "!\\" + zipEntry;
            path = path.replace('\\', '/');
            return "new URL(\"jar:file:" + path  + "\")";
        }
        throw new Exception(Nat.x("Unexpected class %1", loc.getClass().getName()));
    }
    
    /**
     * Joins the existing locations with "; "; with only an archive the text is just its absolute
     * path.
     */
    private String findInfo() {
        StringBuilder info = new StringBuilder();
        if (this.customDir != null) {
            info.append(this.customDir.getAbsolutePath());
        }
        if (this.reportsDir != null) {
            if (info.length() != 0) {
                info.append("; ");
            }
            info.append(this.reportsDir.getAbsolutePath());
        }
        if (this.reportsZip != null) {
            if (info.length() != 0) {
                info.append("; ");
            }
            info.append(this.reportsZip.getAbsolutePath());
        }
        return info.toString();
    }
}
