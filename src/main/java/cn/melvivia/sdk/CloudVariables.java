/*
 * Read-only, typed view over a set of cloud variables, where each key maps to an object with a
 * version, a type tag and a value. Each getter returns a value only when the key exists and its
 * tag equals the getter's type, so integer() on a number entry is empty rather than converted. The
 * static integer and validate checks define the entry shape these getters assume.
 */
package cn.melvivia.sdk;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalLong;

/** Immutable typed cloud-variable view. */
public final class CloudVariables {
    private final SdkResult result;
    private final JsonObject values;

    CloudVariables(SdkResult result, JsonObject values) {
        this.result = result;
        // Deep-copied so later changes to the caller's JsonObject cannot alter this view.
        this.values = values.deepCopy();
    }

    public SdkResult result() { return result; }
    public boolean isSuccess() { return result.isSuccess(); }

    public Optional<String> text(String key) {
        JsonElement value = value(key, "text");
        return value == null ? Optional.empty() : Optional.of(value.getAsString());
    }

    public OptionalLong integer(String key) {
        JsonElement value = value(key, "integer");
        return value == null ? OptionalLong.empty() : OptionalLong.of(value.getAsLong());
    }

    public OptionalDouble number(String key) {
        JsonElement value = value(key, "number");
        return value == null ? OptionalDouble.empty() : OptionalDouble.of(value.getAsDouble());
    }

    public Optional<Boolean> bool(String key) {
        JsonElement value = value(key, "boolean");
        return value == null ? Optional.empty() : Optional.of(value.getAsBoolean());
    }

    public Optional<JsonElement> json(String key) {
        JsonElement value = value(key, "json");
        // Returns a fresh copy so callers cannot mutate the stored array or object.
        return value == null ? Optional.empty() : Optional.of(value.deepCopy());
    }

    private JsonElement value(String key, String type) {
        JsonElement item = values.get(key);
        if (item == null || !type.equals(item.getAsJsonObject().get("type").getAsString())) return null;
        return item.getAsJsonObject().get("value");
    }

    /**
     * True only for a JSON number written as an optional minus sign and digits that also fits in a
     * long; 5 passes, while 5.0, 1e3 and 9223372036854775808 fail.
     */
    static boolean integer(JsonElement value) {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()
                || !value.getAsString().matches("-?[0-9]+")) return false;
        try { value.getAsBigDecimal().longValueExact(); return true; } catch (ArithmeticException error) { return false; }
    }

    /**
     * Throws unless version is an integer of at least 1, type is a string, and value is non-null
     * and fits the type. Text needs a string and boolean a JSON boolean. Integer must lie within
     * ±(2^53 − 1), and number must be finite with magnitude at most that bound. Json needs an
     * array or object, and an unknown tag always fails.
     */
    static void validate(JsonElement item) {
        if (item == null || !item.isJsonObject()) throw new IllegalArgumentException();
        JsonObject value = item.getAsJsonObject();
        if (!integer(value.get("version")) || value.get("version").getAsLong() < 1
                || !value.has("type") || !value.get("type").isJsonPrimitive()
                || !value.get("type").getAsJsonPrimitive().isString()) throw new IllegalArgumentException();
        String type = value.get("type").getAsString();
        JsonElement body = value.get("value");
        if (body == null || body.isJsonNull()) throw new IllegalArgumentException();
        boolean ok = ("text".equals(type) && body.isJsonPrimitive() && body.getAsJsonPrimitive().isString())
                || ("integer".equals(type) && integer(body) && body.getAsLong() >= -9007199254740991L
                        && body.getAsLong() <= 9007199254740991L)
                || ("number".equals(type) && body.isJsonPrimitive() && body.getAsJsonPrimitive().isNumber()
                        && Double.isFinite(body.getAsDouble()) && Math.abs(body.getAsDouble()) <= 9007199254740991D)
                || ("boolean".equals(type) && body.isJsonPrimitive() && body.getAsJsonPrimitive().isBoolean())
                || ("json".equals(type) && (body.isJsonArray() || body.isJsonObject()));
        if (!ok) throw new IllegalArgumentException();
    }
}
