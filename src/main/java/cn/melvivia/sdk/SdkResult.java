/*
 * Carries the outcome of one SDK call: success flag, server code, HTTP status, message, request
 * ID, server time, a response data object and a failure kind. The data is stored as a recursively
 * filtered copy with credential-like keys removed. Readers get either copies or typed values with
 * fallbacks. requireSuccess turns a failure into an SdkException for callers who prefer
 * exceptions.
 */
package cn.melvivia.sdk;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;

/** Uniform SDK result. Expected business failures stay in this object, not checked exceptions. */
public final class SdkResult {
    public enum FailureKind {
        NONE,
        NETWORK, INVALID_RESPONSE, AUTHENTICATION, AUTHORIZATION,
        RATE_LIMIT, CONFLICT, BUSINESS, NO_SESSION, CLOSED
    }

    private final boolean success;
    /**
     * Set only through the longer constructor; the shorter one always passes false and leaves the
     * kind to classify.
     */
    private final boolean outcomeUnknown;
    private final int code;
    private final int httpStatus;
    private final String message;
    private final String requestId;
    private final long serverTime;
    private final JsonObject data;
    private final FailureKind kind;

    SdkResult(boolean success, int code, int httpStatus, String message, String requestId,
              long serverTime, JsonObject data) {
        this(success, code, httpStatus, message, requestId, serverTime, data, false, null);
    }

    SdkResult(boolean success, int code, int httpStatus, String message, String requestId,
              long serverTime, JsonObject data, boolean outcomeUnknown, FailureKind kind) {
        this.success = success;
        this.code = code;
        this.httpStatus = httpStatus;
        this.message = message;
        this.requestId = requestId;
        this.serverTime = serverTime;
        // data must be a non-null JsonObject; it is filtered and copied here so later changes by
        // the caller do not reach this result.
        this.data = sanitize(data).getAsJsonObject();
        this.outcomeUnknown = outcomeUnknown;
        // Success always means NONE; on failure an explicit kind wins, and only a null kind falls
        // back to classify.
        this.kind = success ? FailureKind.NONE : kind != null ? kind : classify(code, httpStatus);
    }

    /**
     * SDK codes are checked before HTTP status, so code -1009 with status 401 gives NETWORK, while
     * code 7 with status 429 gives RATE_LIMIT. Anything unmatched, including other 4xx and 5xx
     * statuses, is BUSINESS.
     */
    private static FailureKind classify(int code, int httpStatus) {
        if (code == -1011) return FailureKind.CLOSED;
        if (code == -1006) return FailureKind.NO_SESSION;
        if (code == -1009) return FailureKind.NETWORK;
        if (code == -1008 || code == -1004) return FailureKind.INVALID_RESPONSE;
        if (httpStatus == 401) return FailureKind.AUTHENTICATION;
        if (httpStatus == 403) return FailureKind.AUTHORIZATION;
        if (httpStatus == 429) return FailureKind.RATE_LIMIT;
        if (httpStatus == 409) return FailureKind.CONFLICT;
        return FailureKind.BUSINESS;
    }

    public boolean isSuccess() { return success; }
    public int getCode() { return code; }
    public int getHttpStatus() { return httpStatus; }
    public String getMessage() { return message; }
    public String getRequestId() { return requestId; }
    public long getServerTime() { return serverTime; }
    public FailureKind getFailureKind() { return kind; }
    public boolean isOutcomeUnknown() { return outcomeUnknown; }
    public JsonObject getData() { return data.deepCopy(); }

    public String getString(String name, String fallback) {
        JsonElement value = data.get(name);
        return value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString() ? fallback : value.getAsString();
    }

    public boolean getBoolean(String name, boolean fallback) {
        JsonElement value = data.get(name);
        return value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean() ? fallback : value.getAsBoolean();
    }

    /**
     * Accepts only plain integer text. Both 3.0 and the out-of-range 9223372036854775808 give the
     * fallback, the latter through the caught NumberFormatException.
     */
    public long getLong(String name, long fallback) {
        try {
            JsonElement value = data.get(name);
            return value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()
                    || !value.getAsString().matches("-?[0-9]+") ? fallback : Long.parseLong(value.getAsString());
        } catch (NumberFormatException invalid) {
            return fallback;
        }
    }

    public boolean isReloginRequired() { return getBoolean("relogin_required", false); }

    /** Throws SdkException unless this result is successful. */
    public SdkResult requireSuccess() {
        if (!success) throw new SdkException(this);
        return this;
    }

    @Override public String toString() {
        return "SdkResult{success=" + success + ", code=" + code + ", httpStatus=" + httpStatus
                + ", kind=" + kind + ", outcomeUnknown=" + outcomeUnknown + "}";
    }

    private static JsonElement sanitize(JsonElement source) {
        if (source.isJsonObject()) {
            JsonObject safe = new JsonObject();
            for (Map.Entry<String, JsonElement> item : source.getAsJsonObject().entrySet()) {
                // Keys are compared in lower case, so Token or SESSION_TOKEN are dropped too, at
                // any depth including objects inside arrays; surviving keys keep their original
                // spelling.
                String key = item.getKey().toLowerCase(Locale.ROOT);
                if (!key.equals("session_token") && !key.equals("token") && !key.equals("card_code")
                        && !key.equals("kami") && !key.equals("password") && !key.equals("project_key")
                        && !key.equals("sign_key")) safe.add(item.getKey(), sanitize(item.getValue()));
            }
            return safe;
        }
        if (source.isJsonArray()) {
            JsonArray safe = new JsonArray();
            for (JsonElement item : source.getAsJsonArray()) safe.add(sanitize(item));
            return safe;
        }
        // Primitives and JSON null are copied as they are.
        return source.deepCopy();
    }
}
