/*
 * Immutable outcome of an operation, holding a success flag, a code and a message, and built
 * through the ok and error factories. Factories without a code use an empty string, so getCode
 * never returns null from those overloads. ok() also uses an empty message.
 */
package tangram.lib.data;

public class Result {
    private final boolean result;
    private final String code;
    private final String message;

    //region CONSTRUCTORS

    public Result(boolean result, String code, String message) {
        this.result = result;
        this.code = code;
        this.message = message;
    }

    //endregion

    //region BUILDERS

    public static Result ok(String code, String message) {
        return new Result(true, code, message);
    }

    public static Result ok(String message) {
        return new Result(true, "", message);
    }

    public static Result ok() {
        return new Result(true, "", "");
    }

    public static Result error(String code, String message) {
        return new Result(false, code, message);
    }

    public static Result error(String message) {
        return new Result(false, "", message);
    }

    //endregion

    //region GETTERS

    public boolean isOk() {
        return result;
    }

    /**
     * Always the opposite of isOk.
     */
    public boolean isError() {
        return !result;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    //endregion
}
