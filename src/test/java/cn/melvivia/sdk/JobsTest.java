/*
 * Runs each public SDK call end to end against the local PlatformStandIn HTTPS server. One shared
 * instance is started before all tests and stopped after them, and tests that need another
 * heartbeat interval or update file start and stop their own. Most clients come from builder(),
 * which points at that server, fixes the app ID and a machine ID, and may add an event observer.
 * That server refuses every card login, user login and domain check, and answers other unlisted
 * API paths with HTTP 401. The tests therefore check refusals, local NO_SESSION and CLOSED
 * answers, reply verification and the update download rather than licensed sessions.
 */
package cn.melvivia.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.UnaryOperator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.PlatformStandIn;

/** The SDK's jobs, each through MelviviaClient and its own HttpsTransport against the stand-in platform. */
class JobsTest {
    /**
     * Prefix of the message the server sends for refused card, user and domain calls; tests match
     * it with startsWith because the server's message continues after a colon.
     */
    private static final String REFUSAL = "Licence refused";
    /**
     * Shared by every test and by every server started here; each server writes its own temporary
     * trust file into it.
     */
    @TempDir static Path folder;
    private static PlatformStandIn standIn;

    /**
     * One server for the whole class, with a 60-second heartbeat interval and the update file
     * named in the settings.
     */
    @BeforeAll static void startStandIn() throws Exception { standIn = startStandIn("60", null); }
    @AfterAll static void stopStandIn() { standIn.stop(); }

    /**
     * Loads stubs/platform.properties, whose relative paths load() resolves against the stubs
     * folder, then overrides some of them. Port 0 lets the OS choose a free port, which siteRoot()
     * then reports, and a fresh trust file keeps servers running at once from overwriting each
     * other's root key.
     */
    private static PlatformStandIn startStandIn(String heartbeatInterval, Path updateFile) throws Exception {
        Properties settings = PlatformStandIn.load(Paths.get("stubs/platform.properties"));
        settings.setProperty("port", "0");
        settings.setProperty("heartbeat_interval", heartbeatInterval);
        settings.setProperty("trust_file", Files.createTempFile(folder, "trust-", ".json").toString());
        // A null updateFile keeps the update_file path from the settings.
        if (updateFile != null) settings.setProperty("update_file", updateFile.toString());
        return PlatformStandIn.start(settings);
    }

    /**
     * With a fixed machine ID no device ID file is used; RulesTest shows the builder refuses both
     * together.
     */
    private static MelviviaClient.Builder builder(PlatformStandIn platform) {
        return MelviviaClient.builder().baseUrl(platform.siteRoot()).appId("demo-app").machineId("test-machine");
    }

    /**
     * events::add records each SdkEvent the client reports, so a test can count and inspect them.
     */
    private static MelviviaClient client(List<SdkEvent> events) { return builder(standIn).observer(events::add).build(); }

    private static MelviviaClient client() { return client(new ArrayList<>()); }

    /**
     * Builds twice with the same device ID file: the first build creates it and the second must
     * reuse it. The assertion after the loop checks that the file holds exactly the ID
     * DeviceIdentity reads back.
     */
    @Test void buildsClientsThroughBuilderAndConstructors() throws Exception {
        Path id = folder.resolve("device.id");
        for (int build = 0; build < 2; build++) {
            // The trailing slash on the site root is accepted, and platformTrust pins the trust
            // file this server wrote at start. Each limit lies inside the ranges RulesTest probes.
            try (MelviviaClient client = MelviviaClient.builder().baseUrl(standIn.siteRoot() + "/").appId("demo-app")
                    .deviceIdFile(id).platformTrust(standIn.trustFile()).serverTimeZone(ZoneId.of("UTC"))
                    .connectTimeoutMillis(2000).readTimeoutMillis(2000).requestTimeoutMillis(5000)
                    .maxResponseBytes(65536).observer(event -> {}).build()) {
                assertTrue(client.announcement().isSuccess());
            }
        }
        assertEquals(DeviceIdentity.loadOrCreate(id), new String(Files.readAllBytes(id), StandardCharsets.US_ASCII));
        // The public constructor takes a null project key and a machine ID in place of a device ID
        // file.
        try (MelviviaClient client = new MelviviaClient(URI.create(standIn.siteRoot()), "demo-app", null, "m-1")) {
            assertTrue(client.announcement().isSuccess());
        }
        // With a damaged ID file, build() throws IllegalStateException, whereas
        // DeviceIdentity.loadOrCreate throws IOException (see RulesTest), so the builder reports
        // the read failure as a state error.
        Files.write(id, "damaged id!".getBytes(StandardCharsets.US_ASCII));
        assertThrows(IllegalStateException.class, () -> MelviviaClient.builder().baseUrl(standIn.siteRoot())
                .appId("demo-app").deviceIdFile(id).build());
    }

    /**
     * The server sends its heartbeat_interval setting in the config reply. A value of 60 reaches
     * the client unchanged, while 7200 comes back as 3600, so the client keeps at most one hour.
     */
    @Test void appConfigSetsTheClampedHeartbeatInterval() throws Exception {
        try (MelviviaClient client = client()) {
            SdkResult result = client.initialize();
            assertEquals(60, result.getLong("heartbeat_interval", 0));
            assertEquals(60, client.getHeartbeatIntervalSeconds());
        }
        // A second server on its own port, so the shared one keeps its 60-second setting; the
        // finally block stops it even when an assertion fails.
        PlatformStandIn slow = startStandIn("7200", null);
        try (MelviviaClient client = builder(slow).build()) {
            assertTrue(client.appConfig().isSuccess());
            assertEquals(3600, client.getHeartbeatIntervalSeconds());
        } finally { slow.stop(); }
    }

    @Test void announcementCarriesTheText() {
        try (MelviviaClient client = client()) {
            // The text is the announcement property of the server settings.
            assertEquals("Welcome to the stand-in platform.", client.announcement().getString("announcement", null));
        }
    }

    /**
     * The server sets has_update when current_version_code is below latest_version_code. These
     * assertions therefore hold only while that setting is above 1 and at most 5.
     */
    @Test void versionReportsAnUpdateOnlyBelowTheLatest() {
        try (MelviviaClient client = client()) {
            SdkResult older = client.version(1);
            assertTrue(older.getBoolean("has_update", false));
            // The file object is present only when has_update is true. Its sha256 is the lowercase
            // hex digest of the update bytes: 32 bytes, so 64 characters.
            JsonObject file = older.getData().getAsJsonObject("file");
            assertTrue(file.get("download_url").getAsString().startsWith(standIn.siteRoot() + "/"));
            assertTrue(file.get("size").getAsLong() > 0);
            assertEquals(64, file.get("sha256").getAsString().length());
            SdkResult latest = client.version(5);
            assertTrue(latest.isSuccess());
            assertFalse(latest.getBoolean("has_update", true));
            // A negative version code is refused before any request is sent.
            assertThrows(IllegalArgumentException.class, () -> client.version(-1));
        }
    }

    /**
     * downloadUpdate takes a version result and returns the file bytes. It refuses a result
     * without an update, a failed result and a download_url on another host.
     */
    @Test void downloadUpdateChecksTheFileAndItsOrigin() throws Exception {
        try (MelviviaClient client = client()) {
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/update.bin")), client.downloadUpdate(client.version(1)));
            SdkResult current = client.version(5);
            assertThrows(IllegalArgumentException.class, () -> client.downloadUpdate(current));
            SdkResult refused = client.cardLogin("CARD-1");
            assertThrows(IllegalArgumentException.class, () -> client.downloadUpdate(refused));
            JsonObject data = client.version(1).getData();
            data.getAsJsonObject("file").addProperty("download_url", "https://example.com/update");
            // Marked successful and carrying the server's own data, so only the changed host can
            // cause the refusal.
            SdkResult offOrigin = new SdkResult(true, 0, 200, "", "", 0, data);
            assertThrows(IllegalArgumentException.class, () -> client.downloadUpdate(offOrigin));
        }
        // 24 MiB is above the 16 MiB largest response cap the builder accepts. The seeded Random
        // gives the same bytes on every run, and a separate server sends them chunked with no
        // Content-Length.
        byte[] large = new byte[24 * 1024 * 1024];
        new java.util.Random(5).nextBytes(large);
        PlatformStandIn big = startStandIn("60", Files.write(folder.resolve("large-update.bin"), large));
        try (MelviviaClient client = builder(big).build()) {
            assertArrayEquals(large, client.downloadUpdate(client.version(1)));
        } finally { big.stop(); }
    }

    /**
     * The server answers /v2/cards/login with HTTP 403 and a message starting with REFUSAL, which
     * the result maps to AUTHORIZATION; no card session remains afterwards.
     */
    @Test void cardLoginIsRefusedByTheLicenceServer() {
        try (MelviviaClient client = client()) {
            SdkResult result = client.cardLogin("CARD-1");
            assertFalse(result.isSuccess());
            assertEquals(403, result.getHttpStatus());
            assertTrue(result.getMessage().startsWith(REFUSAL));
            assertEquals(SdkResult.FailureKind.AUTHORIZATION, result.getFailureKind());
            assertFalse(client.isCardAuthorized());
            // An empty card code is refused locally with an exception instead of a result.
            assertThrows(IllegalArgumentException.class, () -> client.cardLogin(""));
        }
    }

    /**
     * The server's set of usernames lives as long as the shared instance, so each username may be
     * registered in only one test of this class. Reusing alice elsewhere would make this first
     * call answer 409.
     */
    @Test void userRegistersOnceThenConflicts() {
        try (MelviviaClient client = client()) {
            SdkResult first = client.userRegister("alice", "secret".toCharArray());
            assertTrue(first.isSuccess());
            assertEquals("alice", first.getString("username", null));
            SdkResult again = client.userRegister("alice", "other".toCharArray());
            // The repeated name gets HTTP 409, which maps to CONFLICT.
            assertEquals(409, again.getHttpStatus());
            assertEquals(SdkResult.FailureKind.CONFLICT, again.getFailureKind());
        }
    }

    @Test void userLoginIsRefusedByTheLicenceServer() {
        try (MelviviaClient client = client()) {
            SdkResult result = client.userLogin("bob", "secret".toCharArray());
            assertEquals(403, result.getHttpStatus());
            assertTrue(result.getMessage().startsWith(REFUSAL));
            assertFalse(client.isUserAuthorized());
        }
    }

    @Test void domainActivationAndCheckAreRefused() {
        try (MelviviaClient client = client()) {
            // Uppercase letters and a trailing dot are accepted locally, since the answer carries
            // the server's 403 rather than throwing.
            assertEquals(403, client.activateDomain("Shop.Example.", "CARD-1").getHttpStatus());
            SdkResult check = client.verifyDomain("shop.example", "code");
            assertEquals(403, check.getHttpStatus());
            assertTrue(check.getMessage().startsWith(REFUSAL));
            // A non-ASCII domain is refused before anything is sent.
            assertThrows(IllegalArgumentException.class, () -> client.verifyDomain("bücher.example", "code"));
        }
    }

    /**
     * The login fails, so no session exists. events is cleared after it and must still be empty at
     * the end, proving that every call below answered locally without a request.
     */
    @Test void sessionCallsAnswerNoSessionAndSendNothing() {
        List<SdkEvent> events = new ArrayList<>();
        try (MelviviaClient client = client(events)) {
            client.cardLogin("CARD-1");
            events.clear();
            assertEquals(-1006, client.cardHeartbeat().getCode());
            assertEquals(SdkResult.FailureKind.NO_SESSION, client.userHeartbeat().getFailureKind());
            assertEquals(-1006, client.cardUnbind("CARD-1").getCode());
            // project is an accepted scope, since the call returns a -1006 result instead of
            // throwing.
            assertEquals(-1006, client.readVariables("project", "score").result().getCode());
            assertThrows(IllegalStateException.class, () -> client.startCardHeartbeat(result -> {}));
            assertThrows(IllegalStateException.class, () -> client.startUserHeartbeat(result -> {}));
            // A global scope, a name starting with a digit and a repeated name each throw
            // IllegalArgumentException, so these argument checks win over the missing-session
            // answer.
            assertThrows(IllegalArgumentException.class, () -> client.readVariables("global", "score"));
            assertThrows(IllegalArgumentException.class, () -> client.readVariables("user", "1score"));
            assertThrows(IllegalArgumentException.class, () -> client.readVariables("user", "a", "a"));
            assertTrue(events.isEmpty());
        }
    }

    /**
     * Clearing sessions leaves the client usable. Only close() switches the calls below to the
     * local code -1011 (CLOSED), and the second close() at the end must not throw.
     */
    @Test void closedClientAnswersClosed() {
        MelviviaClient client = client();
        assertTrue(client.announcement().isSuccess());
        client.clearCardSession();
        client.clearUserSession();
        client.clearSessions();
        assertTrue(client.announcement().isSuccess());
        client.close();
        assertEquals(-1011, client.announcement().getCode());
        assertEquals(SdkResult.FailureKind.CLOSED, client.appConfig().getFailureKind());
        assertEquals(-1011, client.version(1).getCode());
        assertEquals(-1011, client.cardLogin("CARD-1").getCode());
        assertEquals(-1011, client.userRegister("carol", "secret".toCharArray()).getCode());
        assertEquals(-1011, client.verifyDomain("shop.example", "code").getCode());
        assertFalse(client.isCardAuthorized());
        assertThrows(IllegalStateException.class, () -> client.startCardHeartbeat(result -> {}));
        client.close();
    }

    /**
     * useOperationId sets the ID for the next mutating call. The read-only announcement does not
     * consume it, the first userRegister carries it as its request ID, and the next userRegister
     * gets a different one.
     */
    @Test void operationIdIsCarriedByTheNextMutatingCall() {
        try (MelviviaClient client = client()) {
            String id = MelviviaClient.newOperationId();
            client.useOperationId(id);
            assertTrue(client.announcement().isSuccess());
            assertEquals(id, client.userRegister("dave", "secret".toCharArray()).getRequestId());
            assertFalse(id.equals(client.userRegister("erin", "secret".toCharArray()).getRequestId()));
            // The same ID in uppercase, and a short digit string, are both refused.
            assertThrows(IllegalArgumentException.class, () -> client.useOperationId(id.toUpperCase()));
            assertThrows(IllegalArgumentException.class, () -> client.useOperationId("1234"));
        }
    }

    /**
     * Counted after close(): exactly two events, one per API call. Paths omit the /api prefix that
     * the server strips, and the refused login reports its HTTP 403.
     */
    @Test void observerGetsOneEventPerRequest() {
        List<SdkEvent> events = new ArrayList<>();
        try (MelviviaClient client = client(events)) {
            client.announcement();
            client.cardLogin("CARD-1");
        }
        assertEquals(2, events.size());
        assertEquals("GET", events.get(0).getMethod());
        assertEquals("/v2/apps/announcement", events.get(0).getPath());
        assertEquals(200, events.get(0).getHttpStatus());
        assertEquals(0, events.get(0).getCode());
        assertEquals("/v2/cards/login", events.get(1).getPath());
        assertEquals(403, events.get(1).getHttpStatus());
    }

    /**
     * The exception carries the very result object that requireSuccess was called on.
     */
    @Test void requireSuccessThrowsOnARefusal() {
        try (MelviviaClient client = client()) {
            SdkResult refused = client.cardLogin("CARD-1");
            assertSame(refused, assertThrows(SdkException.class, refused::requireSuccess).getResult());
        }
    }

    /**
     * Copies the server's trust file but puts in a new P-256 root key. The keyset the server signs
     * with its real root key then fails the check, so the first call ends with -1008
     * (INVALID_RESPONSE).
     */
    @Test void pinnedTrustWithAnotherRootKeyFails() throws Exception {
        JsonObject trust = JsonParser.parseString(Files.readString(standIn.trustFile())).getAsJsonObject();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        trust.addProperty("root_public_key", "-----BEGIN PUBLIC KEY-----\n" + Base64.getEncoder()
                .encodeToString(generator.generateKeyPair().getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----");
        Path other = Files.writeString(folder.resolve("other-trust.json"), new Gson().toJson(trust));
        try (MelviviaClient client = builder(standIn).platformTrust(other).build()) {
            SdkResult result = client.announcement();
            assertEquals(-1008, result.getCode());
            assertEquals(SdkResult.FailureKind.INVALID_RESPONSE, result.getFailureKind());
        }
    }

    /** Passes exchanges to the stand-in, changing the request body or the reply on the way. */
    private static MelviviaClient.Transport tampering(UnaryOperator<byte[]> request, UnaryOperator<String> reply) {
        // Forwards each exchange with the JDK HttpClient. request rewrites the body before
        // sending, and reply rewrites the answer except for URLs ending in /trust, so key
        // discovery stays intact and only the signed API reply changes.
        HttpClient http = HttpClient.newHttpClient();
        return new MelviviaClient.Transport() {
            @Override public MelviviaClient.Wire exchange(String method, String url, Map<String, String> headers,
                    byte[] body) throws java.io.IOException {
                HttpRequest.Builder sent = HttpRequest.newBuilder(URI.create(url))
                        .method(method, HttpRequest.BodyPublishers.ofByteArray(request.apply(body)));
                headers.forEach(sent::header);
                try {
                    HttpResponse<String> answer = http.send(sent.build(), HttpResponse.BodyHandlers.ofString());
                    String text = url.endsWith("/trust") ? answer.body() : reply.apply(answer.body());
                    return new MelviviaClient.Wire(answer.statusCode(), text.getBytes(StandardCharsets.UTF_8));
                } catch (InterruptedException interrupted) { throw new java.io.IOException(interrupted); }
            }
            @Override public void close() {}
        };
    }

    @Test void replyWithBrokenSignatureOrBindingIsRefused() {
        // The first adds a space after "demo-app" in the request body. The JSON and its app_id
        // still parse the same, so the server answers, but its request_sha256 is hashed over the
        // altered bytes and no longer matches what the client sent.
        List<MelviviaClient.Transport> transports = List.of(
                tampering(body -> new String(body, StandardCharsets.UTF_8).replace("\"demo-app\"", "\"demo-app\" ")
                        .getBytes(StandardCharsets.UTF_8), reply -> reply),
                tampering(body -> body, reply -> {
                    // The reply is {"response":"header.payload.signature"}, and base64url has no
                    // dots, so the last dot comes just before the signature. Swapping its first
                    // character between A and B changes the top six bits of the first signature
                    // byte, so the check must fail.
                    int signature = reply.lastIndexOf('.') + 1;
                    return reply.substring(0, signature) + (reply.charAt(signature) == 'A' ? 'B' : 'A')
                            + reply.substring(signature + 1);
                }));
        for (MelviviaClient.Transport transport : transports) {
            try (MelviviaClient client = builder(standIn).transport(transport).build()) {
                // -1008 is the same code that a wrong root key gives in
                // pinnedTrustWithAnotherRootKeyFails.
                assertEquals(-1008, client.announcement().getCode());
            }
        }
    }

    /**
     * With no arguments, main throws the usage error in this JVM. The full run starts the example
     * in a child JVM so its exit status and printed output can be checked.
     */
    @Test void cardLoginExampleEndsWithTheRefusal(@TempDir Path work) throws Exception {
        IllegalArgumentException usage = assertThrows(IllegalArgumentException.class,
                () -> CardLoginExample.main(new String[0]));
        assertTrue(usage.getMessage().startsWith("Use HTTPS site root and public app ID"));
        // The class path holds the SDK classes and the Gson jar, each found from where its class
        // was loaded.
        String classPath = Paths.get(CardLoginExample.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                + File.pathSeparator + Paths.get(Gson.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // The trust store stubs/truststore.p12 lets the child JVM accept the server's TLS
        // certificate, and merging stderr into stdout puts the exception text into output.
        Process example = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djavax.net.ssl.trustStore=" + Paths.get("stubs/truststore.p12").toAbsolutePath(),
                "-Djavax.net.ssl.trustStorePassword=changeit", "-cp", classPath, "cn.melvivia.sdk.CardLoginExample",
                standIn.siteRoot(), "demo-app").directory(work.toFile()).redirectErrorStream(true).start();
        // The card code goes in on stdin, and closing the stream ends that input.
        example.getOutputStream().write("CARD-1\n".getBytes(StandardCharsets.UTF_8));
        example.getOutputStream().close();
        // Reads all output before waitFor, so a full pipe cannot block the child.
        String output = new String(example.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The JVM exits with status 1 when main ends with an uncaught exception, here the
        // IllegalStateException carrying the refusal message.
        assertEquals(1, example.waitFor());
        assertTrue(output.contains("IllegalStateException: " + REFUSAL), output);
    }
}
