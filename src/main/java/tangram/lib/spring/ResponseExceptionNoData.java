/*
 * Unchecked exception holding only a message, so callers need not declare it.
 */
package tangram.lib.spring;

public class ResponseExceptionNoData extends RuntimeException
{
    public ResponseExceptionNoData(String message) {
        super(message);
    }
}
