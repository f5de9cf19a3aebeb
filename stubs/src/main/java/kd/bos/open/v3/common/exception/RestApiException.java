/* Stand-in for the host platform's RestApiException: an unchecked open API error with status and error code. */
package kd.bos.open.v3.common.exception;

import kd.bos.open.v3.common.http.HttpStatusCode;

public class RestApiException extends RuntimeException {

    private final HttpStatusCode statusCode;
    private final String errorCode;

    public RestApiException(String message, HttpStatusCode statusCode, String errorCode) {
        super(message);
        this.statusCode = statusCode;
        this.errorCode = errorCode;
    }

    public HttpStatusCode getStatusCode() {
        return statusCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
