/*
 * Unchecked exception holding only a message, so callers need not declare it.
 */
package tangram.lib.spring;

public class ResponseExceptionInvalidInput extends RuntimeException
{
    public ResponseExceptionInvalidInput(String message) {
        super(message);
    }
}
