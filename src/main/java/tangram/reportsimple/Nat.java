package tangram.reportsimple;

public final class Nat {
    private Nat() {
    }

    /**
     * Returns the phrase unchanged, with no placeholder substitution, unlike the varargs overload.
     */
    public static String nox(String phrase) {
        return phrase;
    }
    
    public static String nox(String phrase, Object...args) {
        return format(phrase, args);
    }

    /** Jednoduché formátovanie hlášok a chybových správ. */
    public static String x(String phrase, Object...args) {
        return format(phrase, args);
    }

    /** Jednoduché formátovanie hlášok a chybových správ. */        
    private static String format(String phrase, Object...args) {
        StringBuilder result = new StringBuilder();
        int start = 0;
        while (start < phrase.length()) {
            // Najdi dalsie znamienko %.
            int percent = phrase.indexOf('%', start);
            if (percent < 0) { 
                // nenaslo sa, pripoj zostatok retazca a koniec.
                result.append(phrase, start, phrase.length());
                break; 
            }
            
            // pripoj text medzi %
            if (percent != 0) {
                result.append(phrase, start, percent);
            }
            
            // definuj nasledovny znak alebo 0
            char digit = 0;
            // A trailing '%' leaves digit as 0, which is not a digit, so a literal '%' is
            // appended.
            if (percent + 1 < phrase.length()) {
                digit = phrase.charAt(percent + 1);
            }
            
            // ak je medzi %0 az %9
            if (digit >= '0' && digit <= '9') {
                // Skips the digit so that start moves past both characters of the placeholder.
                percent++;
                int index = digit - '0' - 1; // 1 je prvy, chceme indexovat od nuly
                if (index >= 0 && index < args.length) {
                    result.append(args[index] == null ? "<NULL>" : args[index].toString());
                } else {
                    result.append('?');
                }
            } else {
                result.append('%');
            }
            
            start = percent + 1;
        }
                
        return result.toString();
    }

}
