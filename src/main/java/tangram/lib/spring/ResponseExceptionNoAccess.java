/*
 * Unchecked exception holding only a message, so callers need not declare it.
 */
package tangram.lib.spring;

public class ResponseExceptionNoAccess extends RuntimeException
{
    public ResponseExceptionNoAccess(String message) {
        super(message);
    }
}
