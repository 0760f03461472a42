/*
 * Unchecked exception that carries a short error code beside its message.
 */
package tangram.lib.spring;

public class ResponseExceptionError extends RuntimeException
{
    /**
     * Set once in the constructor.
     */
    private final String code;

    public ResponseExceptionError(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
