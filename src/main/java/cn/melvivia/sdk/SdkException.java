/*
 * Unchecked exception that keeps the failed SdkResult and builds its message from the result's
 * failure kind, code and HTTP status.
 */
package cn.melvivia.sdk;

/** Exception form of {@link SdkResult#requireSuccess()}. */
public final class SdkException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final SdkResult result;
    /**
     * Package-private, so only this package creates it; result must be non-null because the
     * message reads it.
     */
    SdkException(SdkResult result) {
        super("SDK request failed: " + result.getFailureKind()
                + " (code=" + result.getCode() + ", http=" + result.getHttpStatus() + ")");
        this.result = result;
    }
    public SdkResult getResult() { return result; }
}
