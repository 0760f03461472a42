/*
 * TException is the exception type used in this package; its toString lists the whole cause chain,
 * and stackTrace returns the frames of this exception alone.
 */
package tangram.lib;

/**
 * common exceptions
 */
public class TException extends Exception {

    public TException(String message, Throwable cause) {
        super(message, cause);
    }

    public TException(String message) {
        super(message);
    }

    public TException(Throwable cause) {
        super(cause);
    }




    /**
     * rozbali retazec chybovych hlasok/typov z cause, vhodne na logovanie
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(256);
        text.append(getLocalizedMessage() + " (" + getClass().getName() + ")" + "\n");
        // Each cause adds one line with its message and class, ending when getCause returns null.
        for (Throwable subExc = getCause(); subExc != null; subExc = subExc.getCause()) {
            text.append("CAUSED BY: " + subExc.getLocalizedMessage() + " (" + subExc.getClass().getName() + ")" + "\n");
        }
        return text.toString();
    }


    /**
     * rozbali retazec plny stack trace
     */
    public String stackTrace() {
        StringBuilder text = new StringBuilder(256);
        // Only this exception's own frames are listed; causes' frames are not included.
        StackTraceElement[] stack = getStackTrace();
        for (StackTraceElement s : stack) {
            text.append(s.toString() + "\n");
        }
        return text.toString();
    }
}
