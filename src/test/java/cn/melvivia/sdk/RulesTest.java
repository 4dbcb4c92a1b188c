/*
 * Checks rules that the SDK enforces without a server: argument checks in the MelviviaClient
 * constructor and builder, device ID persistence, and SdkResult's failure kinds, credential-key
 * filtering and number reading. It also covers cloud variable typing and validation, and the
 * strict JSON and base64url parsers. Each test builds its inputs directly, mostly SdkResult
 * objects from literal JSON, and asserts either the value returned or the exception type.
 */
package cn.melvivia.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rules of the SDK that need no server. */
class RulesTest {
    /**
     * Contains no space, so the machine-ID check is never the reason a constructor case below is
     * refused.
     */
    private static final String MACHINE = "machine-1";

    /**
     * Asserts that the constructor throws IllegalArgumentException for the given combination.
     */
    private static void refused(String site, String app, char[] key, String machine) {
        assertThrows(IllegalArgumentException.class, () -> new MelviviaClient(URI.create(site), app, key, machine));
    }

    /**
     * The refused site roots use plain http, a path of /api or /api/v1/, user info, a query, dot
     * segments or port 0. The app and machine IDs fail on a space, and a non-empty project key is
     * refused. The last constructor accepts a /shop/ path, an empty key and an explicit zone.
     */
    @Test void constructorRefusesBadSiteRootAppIdMachineIdAndProjectKey() {
        refused("http://localhost", "demo-app", null, MACHINE);
        refused("https://localhost/api", "demo-app", null, MACHINE);
        refused("https://localhost/api/v1/", "demo-app", null, MACHINE);
        refused("https://user@localhost", "demo-app", null, MACHINE);
        refused("https://localhost?x=1", "demo-app", null, MACHINE);
        refused("https://localhost/a/../b", "demo-app", null, MACHINE);
        refused("https://localhost:0", "demo-app", null, MACHINE);
        refused("https://localhost", "bad app", null, MACHINE);
        refused("https://localhost", "demo-app", null, "bad id");
        refused("https://localhost", "demo-app", "secret".toCharArray(), MACHINE);
        new MelviviaClient(URI.create("https://localhost/shop/"), "demo-app", new char[0], MACHINE,
                ZoneId.of("UTC")).close();
    }

    /**
     * A builder builds only once; a second build() throws IllegalStateException. Setters check at
     * once, before build(). The refused boundaries are a 99 ms connect timeout, a 300001 ms
     * request timeout, and response caps of 4095 bytes and of 16 MiB plus one byte.
     */
    @Test void builderIsSingleUseAndBoundsItsSettings(@TempDir Path folder) {
        MelviviaClient.Builder builder = MelviviaClient.builder().baseUrl("https://localhost").appId("demo-app")
                .machineId(MACHINE);
        builder.build().close();
        assertThrows(IllegalStateException.class, builder::build);
        assertThrows(IllegalArgumentException.class, () -> MelviviaClient.builder().connectTimeoutMillis(99));
        assertThrows(IllegalArgumentException.class, () -> MelviviaClient.builder().requestTimeoutMillis(300_001));
        assertThrows(IllegalArgumentException.class, () -> MelviviaClient.builder().maxResponseBytes(4095));
        assertThrows(IllegalArgumentException.class, () -> MelviviaClient.builder().maxResponseBytes(16 * 1024 * 1024 + 1));
        // machineId and deviceIdFile exclude each other; setting both fails at build().
        assertThrows(IllegalArgumentException.class, () -> MelviviaClient.builder().baseUrl("https://localhost")
                .appId("demo-app").machineId(MACHINE).deviceIdFile(folder.resolve("device.id")).build());
    }

    /**
     * The second call reads back the ID the first one wrote. Once the file holds text that is not
     * a valid ID, loadOrCreate throws IOException.
     */
    @Test void deviceIdentityKeepsOneIdAndRefusesADamagedFile(@TempDir Path folder) throws Exception {
        Path file = folder.resolve("device.id");
        String first = DeviceIdentity.loadOrCreate(file);
        assertEquals(first, DeviceIdentity.loadOrCreate(file));
        Files.write(file, "not a valid id!".getBytes(StandardCharsets.US_ASCII));
        assertThrows(java.io.IOException.class, () -> DeviceIdentity.loadOrCreate(file));
    }

    /**
     * A failed result with the given SDK code and HTTP status; the other fields are fixed.
     */
    private static SdkResult failed(int code, int status) {
        return new SdkResult(false, code, status, "m", "", 0, new JsonObject());
    }

    /**
     * The negative SDK codes decide the kind whatever the HTTP status: -1011 CLOSED, -1006
     * NO_SESSION, -1009 NETWORK, -1004 INVALID_RESPONSE. With an ordinary code such as 7, statuses
     * 401, 403, 429 and 409 map to their own kinds and 500 falls to BUSINESS.
     */
    @Test void resultClassifiesSdkCodesBeforeHttpStatus() {
        assertEquals(SdkResult.FailureKind.CLOSED, failed(-1011, 401).getFailureKind());
        assertEquals(SdkResult.FailureKind.NO_SESSION, failed(-1006, 403).getFailureKind());
        assertEquals(SdkResult.FailureKind.NETWORK, failed(-1009, 401).getFailureKind());
        assertEquals(SdkResult.FailureKind.INVALID_RESPONSE, failed(-1004, 429).getFailureKind());
        assertEquals(SdkResult.FailureKind.AUTHENTICATION, failed(7, 401).getFailureKind());
        assertEquals(SdkResult.FailureKind.AUTHORIZATION, failed(7, 403).getFailureKind());
        assertEquals(SdkResult.FailureKind.RATE_LIMIT, failed(7, 429).getFailureKind());
        assertEquals(SdkResult.FailureKind.CONFLICT, failed(7, 409).getFailureKind());
        assertEquals(SdkResult.FailureKind.BUSINESS, failed(7, 500).getFailureKind());
        assertEquals(SdkResult.FailureKind.NONE, new SdkResult(true, 0, 200, "", "", 0, new JsonObject()).getFailureKind());
    }

    /**
     * Keys match in any letter case, as with Token and SESSION_TOKEN, inside nested objects and
     * arrays alike. Removing every key of inner leaves an empty object rather than dropping inner.
     */
    @Test void resultDropsCredentialKeysAtAnyDepth() {
        JsonObject data = JsonParser.parseString("{\"Token\":\"t\",\"name\":\"n\",\"list\":[{\"SESSION_TOKEN\":\"s\","
                + "\"keep\":1}],\"inner\":{\"password\":\"p\",\"kami\":\"k\",\"card_code\":\"c\"}}").getAsJsonObject();
        SdkResult result = new SdkResult(true, 0, 200, "", "", 0, data);
        assertEquals("{\"name\":\"n\",\"list\":[{\"keep\":1}],\"inner\":{}}", result.getData().toString());
    }

    /**
     * 3.0 is refused although it is whole, 9223372036854775808 is one past Long.MAX_VALUE, and "5"
     * is a string, so each gives the default -1; negative integers are kept.
     */
    @Test void getLongTakesOnlyPlainIntegersInRange() {
        JsonObject data = JsonParser.parseString("{\"a\":42,\"b\":3.0,\"c\":9223372036854775808,\"d\":\"5\",\"e\":-7}")
                .getAsJsonObject();
        SdkResult result = new SdkResult(true, 0, 200, "", "", 0, data);
        assertEquals(42, result.getLong("a", -1));
        assertEquals(-1, result.getLong("b", -1));
        assertEquals(-1, result.getLong("c", -1));
        assertEquals(-1, result.getLong("d", -1));
        assertEquals(-7, result.getLong("e", -1));
    }

    /**
     * A value is returned only through the accessor for its declared type: number n is absent
     * through integer() but present through number(), and text t is absent through bool().
     */
    @Test void cloudVariablesGiveValuesOnlyToTheirOwnType() {
        JsonObject values = JsonParser.parseString("{\"n\":{\"version\":1,\"type\":\"number\",\"value\":5},"
                + "\"t\":{\"version\":1,\"type\":\"text\",\"value\":\"hi\"}}").getAsJsonObject();
        CloudVariables variables = new CloudVariables(new SdkResult(true, 0, 200, "", "", 0, new JsonObject()), values);
        assertFalse(variables.integer("n").isPresent());
        assertEquals(5.0, variables.number("n").getAsDouble());
        assertEquals("hi", variables.text("t").get());
        assertFalse(variables.bool("t").isPresent());
        assertFalse(variables.text("missing").isPresent());
    }

    /**
     * A json entry may hold an array. Refused are version 0, an integer of 2^53 (one past
     * JavaScript's largest safe integer), an integer written as 5.0, a boolean given as a string,
     * a null text and an unknown type.
     */
    @Test void cloudVariableValidationRefusesMalformedEntries() {
        CloudVariables.validate(JsonParser.parseString("{\"version\":1,\"type\":\"json\",\"value\":[]}"));
        for (String bad : new String[] {"{\"version\":0,\"type\":\"text\",\"value\":\"x\"}",
                "{\"version\":1,\"type\":\"integer\",\"value\":9007199254740992}",
                "{\"version\":1,\"type\":\"integer\",\"value\":5.0}",
                "{\"version\":1,\"type\":\"boolean\",\"value\":\"true\"}",
                "{\"version\":1,\"type\":\"text\",\"value\":null}",
                "{\"version\":1,\"type\":\"other\",\"value\":1}"}) {
            assertThrows(IllegalArgumentException.class, () -> CloudVariables.validate(JsonParser.parseString(bad)), bad);
        }
    }

    /**
     * Duplicate keys are refused only within one object, so the same key in a nested object
     * passes. 64 nested arrays pass and 65 fail, and any second value after the first is refused.
     */
    @Test void validateJsonRefusesDuplicateKeysDeepNestingAndTrailingContent() {
        MelviviaClient.validateJson("{\"a\":{\"a\":1}}");
        MelviviaClient.validateJson("[".repeat(64) + "1" + "]".repeat(64));
        assertThrows(IllegalArgumentException.class, () -> MelviviaClient.validateJson("{\"a\":1,\"a\":2}"));
        assertThrows(IllegalArgumentException.class, () -> MelviviaClient.validateJson("[".repeat(65) + "1" + "]".repeat(65)));
        assertThrows(IllegalArgumentException.class, () -> MelviviaClient.validateJson("{} {}"));
    }

    /**
     * Two characters carry 12 bits: one byte plus four spare bits that must be zero. R is one
     * index above Q in the alphabet, so QR sets the lowest spare bit and is refused. Padding, the
     * + of the standard alphabet, and a length of 5, which leaves one stray character, are refused
     * too.
     */
    @Test void decodeRefusesNonCanonicalBase64url() {
        assertEquals(1, V2Verifier.decode("QQ").length);
        assertThrows(IllegalArgumentException.class, () -> V2Verifier.decode("QR"));
        assertThrows(IllegalArgumentException.class, () -> V2Verifier.decode("QQ=="));
        assertThrows(IllegalArgumentException.class, () -> V2Verifier.decode("Q+"));
        assertThrows(IllegalArgumentException.class, () -> V2Verifier.decode("QQQQQ"));
    }
}
