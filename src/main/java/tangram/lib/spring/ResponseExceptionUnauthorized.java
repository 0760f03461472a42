/*
 * Unchecked exception holding only a message, so callers need not declare it.
 */
package tangram.lib.spring;

public class ResponseExceptionUnauthorized extends RuntimeException
{
    public ResponseExceptionUnauthorized(String message) {
        super(message);
    }
}
