/* Stand-in for the host platform's HttpStatusCode: status codes of the open API. */
package kd.bos.open.v3.common.http;

public enum HttpStatusCode {
    BAD_REQUEST
}
