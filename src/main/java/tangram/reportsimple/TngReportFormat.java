package tangram.reportsimple;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import net.sf.jasperreports.engine.util.DefaultFormatFactory;

/**
 * Format factory of the reports: a date without a pattern prints as dd.MM.yyyy, like the rest of
 * the application; everything else is formatted by Jasper's default factory.
 */
public class TngReportFormat extends DefaultFormatFactory {
    @Override
    public DateFormat createDateFormat(String pattern, Locale locale, TimeZone timeZone) {
        // An explicit pattern is always used as given. Only a null or empty pattern gets the fixed
        // dd.MM.yyyy form, which drops any time part.
        if (!TngUtils.isEmpty(pattern)) {
            return super.createDateFormat(pattern, locale, timeZone);
        }
        DateFormat format = new SimpleDateFormat("dd.MM.yyyy", locale);
        // With a null time zone the format keeps the JVM default zone.
        if (timeZone != null) {
            format.setTimeZone(timeZone);
        }
        return format;
    }
}
