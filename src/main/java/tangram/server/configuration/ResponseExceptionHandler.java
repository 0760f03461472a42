/*
 * Turns the library's response exceptions thrown from controllers into ResponseModelError bodies
 * holding a code and the exception message. Spring picks the handler by exception type: no data,
 * invalid input and generic errors map to 400, unauthorized to 401 and no access to 403. Only the
 * generic error handler takes its code from the exception; the others use fixed codes.
 */
package tangram.server.configuration;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.request.WebRequest;

import tangram.lib.spring.ResponseExceptionError;
import tangram.lib.spring.ResponseExceptionInvalidInput;
import tangram.lib.spring.ResponseExceptionNoAccess;
import tangram.lib.spring.ResponseExceptionNoData;
import tangram.lib.spring.ResponseExceptionUnauthorized;
import tangram.lib.spring.ResponseModelError;

@ControllerAdvice
public class ResponseExceptionHandler {

    @ExceptionHandler(value = ResponseExceptionNoData.class)
    public ResponseEntity<Object> handleNoDataException(ResponseExceptionNoData ex, WebRequest request) {
        ResponseModelError response = new ResponseModelError("NODATA", ex.getMessage());
        // The raw ResponseEntity constructor lets the error model be returned under the
        // ResponseEntity<Object> signature.
        return new ResponseEntity(response, HttpStatus.BAD_REQUEST);
    }

    @ExceptionHandler(value = ResponseExceptionInvalidInput.class)
    public ResponseEntity<Object> handleInvalidDataException(ResponseExceptionInvalidInput ex, WebRequest request) {
        ResponseModelError response = new ResponseModelError("INVALID", ex.getMessage());
        // Invalid input shares status 400 with no data, so clients tell them apart only by the
        // INVALID code.
        return new ResponseEntity(response, HttpStatus.BAD_REQUEST);
    }

    @ExceptionHandler(value = ResponseExceptionError.class)
    public ResponseEntity<Object> handleErrorException(ResponseExceptionError ex) {
        // The caller choosing the exception also chooses the code, while the status stays 400.
        ResponseModelError response = new ResponseModelError(ex.getCode(), ex.getMessage());
        return new ResponseEntity(response, HttpStatus.BAD_REQUEST);
    }

    @ExceptionHandler(value = ResponseExceptionUnauthorized.class)
    public ResponseEntity<Object> handleUnauthorizedException(ResponseExceptionUnauthorized ex) {
        ResponseModelError response = new ResponseModelError("UNAUTHORIZED", ex.getMessage());
        // This handler and the no access one below are the only ones that return a status other
        // than 400.
        return new ResponseEntity(response, HttpStatus.UNAUTHORIZED);
    }

    @ExceptionHandler(value = ResponseExceptionNoAccess.class)
    public ResponseEntity<Object> handleNoAccessException(ResponseExceptionNoAccess ex) {
        ResponseModelError response = new ResponseModelError("NOACCESS", ex.getMessage());
        // FORBIDDEN gives 403, separate from the 401 above for unauthorized.
        return new ResponseEntity(response, HttpStatus.FORBIDDEN);
    }

}
