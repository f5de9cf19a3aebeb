/* Stand-in for the host platform's KDBizException: an unchecked business error. */
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
