/*
 * Immutable diagnostic record of one request: method, path and elapsed time, plus the request ID,
 * code, HTTP status and failure kind copied from its SdkResult. toString leaves out the request ID
 * and failure kind.
 */
package cn.melvivia.sdk;

/** Request diagnostic; request bodies and credentials are not kept. */
public final class SdkEvent {
    private final String method;
    private final String path;
    private final String requestId;
    private final long elapsedMillis;
    private final int code;
    private final int status;
    private final SdkResult.FailureKind kind;

    /**
     * Copies only scalar fields from the result, so no response data is retained after
     * construction.
     */
    SdkEvent(String method, String path, long elapsedMillis, SdkResult result) {
        this.method = method; this.path = path; this.elapsedMillis = elapsedMillis;
        this.requestId = result.getRequestId(); this.code = result.getCode();
        this.status = result.getHttpStatus(); this.kind = result.getFailureKind();
    }

    public String getMethod() { return method; }
    public String getPath() { return path; }
    public String getRequestId() { return requestId; }
    public long getElapsedMillis() { return elapsedMillis; }
    public int getCode() { return code; }
    public int getHttpStatus() { return status; }
    public SdkResult.FailureKind getFailureKind() { return kind; }
    @Override public String toString() {
        return "SdkEvent{" + method + " " + path + ", http=" + status + ", code=" + code
                + ", elapsedMs=" + elapsedMillis + "}";
    }
}
