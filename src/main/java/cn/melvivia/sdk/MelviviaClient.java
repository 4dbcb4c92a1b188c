/*
 * Provides a client for a platform's v2 HTTPS API that is bound to one program ID and one device
 * ID. Each public operation takes operationLock and builds a JSON body, then goes through request
 * and executeRequest. Those add the app and machine IDs, an operation ID and a nonce, send the
 * body through the Transport, strictly validate and verify the JSON reply, and wrap it in an
 * SdkResult. Card and user sessions, their revision counters and the heartbeat handles live under
 * stateLock. Every operation snapshots a revision before its network call and discards the outcome
 * if that revision changed or the client closed in the meantime. HttpsTransport is a minimal
 * HTTP/1.1-over-TLS client with byte limits and an overall deadline, and Builder assembles the
 * Options and the transport.
 */
package cn.melvivia.sdk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/** Standard v2 client for one project and one stable device identifier. */
public final class MelviviaClient implements AutoCloseable {
    /**
     * Sent both in the X-GN-SDK-Version header of every API call and in the User-Agent header
     * written by HttpsTransport.
     */
    public static final String VERSION = "2.1.2";
    /**
     * Strict parsing plus disabled HTML escaping means characters such as < and & are serialized
     * literally. The exact request bytes produced here are later handed to the verifier together
     * with the reply.
     */
    private static final Gson JSON = new GsonBuilder().disableHtmlEscaping()
        .setStrictness(Strictness.STRICT).create();
    /**
     * The STRICT resolver with "uuuu" rejects impossible calendar values, such as a 30th day in a
     * 28-day month, instead of adjusting them. A parse failure makes expiryDeadline return 0.
     */
    private static final DateTimeFormatter EXPIRY = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss").withResolverStyle(ResolverStyle.STRICT);

    /**
     * Holds the ASCII form of the site root without trailing slashes, so every endpoint is built
     * as baseUrl + "/api" + path without a double slash.
     */
    private final String baseUrl;
    private final String appId;
    private final String machineId;
    private final ZoneId serverZone;
    /**
     * Always assigned a zero-length array, because the constructor rejects any non-empty key.
     */
    private final byte[] projectKey;
    private final Transport transport;
    private final Options options;
    /**
     * Built from the optional trust keyset in Options and the stripped base URL. executeRequest
     * asks it whether keys must be fetched and passes every parsed reply through it before reading
     * any field.
     */
    private final V2Verifier verifier;
    /**
     * Guards closed, both sessions, both revisions, heartbeatSeconds and the heartbeats map. It is
     * held only briefly and never across network I/O, so state queries and clear or close never
     * wait for a slow request.
     */
    private final Object stateLock = new Object();
    /**
     * Serializes whole operations, network time included, so at most one API request per client is
     * in flight. Where both locks are held, operationLock is taken first and stateLock is nested
     * inside it.
     */
    private final Object operationLock = new Object();
    /**
     * Keyed by Boolean.TRUE for the user principal and Boolean.FALSE for the card principal.
     * startHeartbeat refuses a second handle for the same key.
     */
    private final Map<Boolean, HeartbeatHandle> heartbeats = new HashMap<Boolean, HeartbeatHandle>();
    private boolean closed;
    /**
     * Each counter is bumped whenever its session is cleared or replaced. Operations capture the
     * value before their network call and compare it afterwards, so a login, clear or close that
     * ran meanwhile makes the stale result be discarded.
     */
    private long cardRevision;
    private long userRevision;
    private Session cardSession;
    private Session userSession;
    /**
     * Stays at 120 until a successful appConfig supplies a valid heartbeat_interval, which is then
     * clamped to 30..3600.
     */
    private int heartbeatSeconds = 120;
    /**
     * Read and cleared in executeRequest, which always runs under operationLock, and set under
     * that same lock. It therefore stays pending across non-mutating calls until one of the five
     * mutating paths consumes it.
     */
    private String nextOperationId;

    public static Builder builder() { return new Builder(); }

    /** Generates a random 32-character lowercase hex operation identifier. */
    public static String newOperationId() { return SdkSigner.nonce().substring(0, 32); }

    /** Sets the operation identifier used by the next mutating request. */
    public void useOperationId(String operationId) {
        // Only exactly 32 characters from a-f and 0-9 pass, so an uppercase hex ID or one with
        // dashes is rejected.
        if (operationId == null || !operationId.matches("[a-f0-9]{32}")) {
            throw new IllegalArgumentException("Operation ID must be 32 lowercase hex characters");
        }
        synchronized (operationLock) { nextOperationId = operationId; }
    }

    public MelviviaClient(URI baseUrl, String appId, char[] projectKey,
            String machineId) {
        // The zone is used only to interpret the server's session_expires_at local timestamp,
        // never the local clock.
        this(baseUrl, appId, projectKey, machineId, ZoneId.of("Asia/Shanghai"));
    }

    public MelviviaClient(URI baseUrl, String appId, char[] projectKey,
            String machineId, ZoneId serverZone) {
        // Public constructors always get default Options, so timeouts, the response limit, the
        // observer and a trust file can only be set through Builder.
        this(baseUrl, appId, projectKey, machineId, serverZone,
            new HttpsTransport(new Options()));
    }

    /** Package-local constructor with an injectable transport. */
    MelviviaClient(URI baseUrl, String appId, char[] projectKey,
            String machineId, ZoneId serverZone, Transport transport) {
        this(baseUrl, appId, projectKey, machineId, serverZone, transport, new Options());
    }

    private MelviviaClient(URI baseUrl, String appId, char[] projectKey,
            String machineId, ZoneId serverZone, Transport transport,
            Options options) {
        // All arguments are checked before any field is assigned, so a rejected call leaves no
        // partially built client.
        if (serverZone == null || transport == null) {
            throw new IllegalArgumentException("Server timezone and transport required");
        }
        // The root must be https with a host. User info, query, fragment, control characters,
        // backslashes and spaces anywhere in the string are refused.
        if (baseUrl == null || !"https".equalsIgnoreCase(baseUrl.getScheme())
                || baseUrl.getHost() == null || baseUrl.getRawUserInfo() != null
                || baseUrl.getRawQuery() != null || baseUrl.getRawFragment() != null
                || baseUrl.toString().matches(".*[\\p{Cntrl}\\\\ ].*")) {
            throw new IllegalArgumentException("Use an HTTPS site root without credentials, query or fragment");
        }
        // A port of -1, meaning absent, passes, while 0 or above 65535 fails. The URL must already
        // be normalized with no "." or ".." segments and no percent escapes in the path. The path,
        // with trailing slashes stripped, must not end in /api or /api/v1; for example, a path of
        // /api/v1/ becomes /api/v1 and is rejected.
        if (baseUrl.getPort() == 0 || baseUrl.getPort() > 65535
                || !baseUrl.normalize().equals(baseUrl)
                || baseUrl.getRawPath().contains("%")
                || baseUrl.getPath().replaceAll("/+$", "").matches(".*/api(?:/v1)?")) {
            throw new IllegalArgumentException("Use the site root, not /api or a noncanonical URL");
        }
        // The program ID is 1 to 64 letters, digits, underscores or hyphens. It is sent as app_id
        // and compared against echoed app_id values in replies.
        if (appId == null || !appId.matches("[A-Za-z0-9_-]{1,64}")) {
            throw new IllegalArgumentException("Use the public program ID");
        }
        if (machineId == null || !machineId.matches("[A-Za-z0-9_.:-]{1,128}")) {
            throw new IllegalArgumentException("Use a stable ASCII device ID up to 128 characters");
        }
        // A null or empty key is accepted, while any non-empty key fails, because the v2 client
        // never holds a project secret.
        if (projectKey != null && projectKey.length > 0) {
            throw new IllegalArgumentException("Public SDK v2 must not receive a project secret");
        }
        this.baseUrl = baseUrl.toASCIIString().replaceAll("/+$", "");
        this.appId = appId;
        this.machineId = machineId;
        this.serverZone = serverZone;
        this.transport = transport;
        this.projectKey = new byte[0];
        this.options = options;
        this.verifier = new V2Verifier(options.trust, this.baseUrl);
    }

    /**
     * Identical to appConfig; it exists as a separate entry point with the same effect on the
     * heartbeat interval.
     */
    public SdkResult initialize() { return appConfig(); }

    public SdkResult appConfig() {
        synchronized (operationLock) {
            Reply reply = request("GET", "/v2/apps/config", null, null);
            // The interval is only changed by a successful reply, so a failed config call keeps
            // the previous value.
            if (reply.result.isSuccess()) updateInterval(reply.data);
            return reply.result;
        }
    }

    public SdkResult announcement() {
        synchronized (operationLock) {
            return request("GET", "/v2/apps/announcement", null, null).result;
        }
    }

    public SdkResult version(int currentCode) {
        if (currentCode < 0) throw new IllegalArgumentException("Version code must be nonnegative");
        synchronized (operationLock) {
            // Attaches whichever live session availableToken finds, preferring the card session;
            // the check runs without a bearer when neither is live.
            return request("POST", "/v2/apps/version", object("current_version_code", currentCode), availableToken()).result;
        }
    }

    /**
     * Downloads the update described by a successful version result and checks
     * its size and SHA-256. The URL must stay on the platform HTTPS origin.
     */
    public byte[] downloadUpdate(SdkResult verifiedVersion) throws IOException {
        // Holding operationLock for the whole download keeps every other operation of this client
        // waiting until it finishes.
        synchronized (operationLock) {
            if (verifiedVersion == null || !verifiedVersion.isSuccess()
                    || !verifiedVersion.getBoolean("has_update", false)) {
                throw new IllegalArgumentException("A successful update manifest is required");
            }
            JsonObject file = verifiedVersion.getData().getAsJsonObject("file");
            String digest = V2Verifier.text(file, "sha256");
            String downloadUrl = V2Verifier.text(file, "download_url");
            long size = V2Verifier.number(file, "size");
            // The digest must be 64 hex characters, and the size must be 1 to 67,108,864 bytes (64
            // MiB) before any connection is made.
            if (!digest.matches("[A-Fa-f0-9]{64}") || size <= 0 || size > 64L * 1024 * 1024) {
                throw new IllegalArgumentException("Invalid or oversized update file");
            }
            // The origin compares the host case-insensitively and the effective port, with an
            // absent port mapped to 443, so a download URL with an explicit :443 matches a base
            // without a port. The path and query are not constrained.
            URI fileUri = URI.create(downloadUrl), base = URI.create(baseUrl);
            int filePort = fileUri.getPort() < 0 ? 443 : fileUri.getPort();
            int basePort = base.getPort() < 0 ? 443 : base.getPort();
            if (!"https".equalsIgnoreCase(fileUri.getScheme()) || fileUri.getHost() == null
                    || !fileUri.getHost().equalsIgnoreCase(base.getHost())
                    || filePort != basePort || fileUri.getRawUserInfo() != null
                    || fileUri.getFragment() != null) {
                throw new IllegalArgumentException("Update URL must remain on the platform HTTPS origin");
            }
            Map<String, String> headers = new LinkedHashMap<String, String>();
            // The bearer token and machine ID header are only sent when a card or user session is
            // currently live; otherwise the download goes out without them.
            String token = availableToken();
            if (token != null) {
                headers.put("Authorization", "Bearer " + token);
                headers.put("X-GN-Machine-Id", machineId);
            }
            // Uses a separate transport that copies the timeouts but has a 64 MiB body limit,
            // since the client's own limit (1 MiB by default) is sized for API replies. The
            // try-with-resources block closes it after one exchange.
            Options fileOptions = new Options();
            fileOptions.connect = options.connect;
            fileOptions.read = options.read;
            fileOptions.total = options.total;
            fileOptions.limit = 64 * 1024 * 1024;
            try (HttpsTransport download = new HttpsTransport(fileOptions)) {
                Wire wire = download.exchange("GET", downloadUrl,
                    Collections.unmodifiableMap(headers), new byte[0]);
                // Requires HTTP 200, a body length equal to the manifest size and a
                // case-insensitive SHA-256 match. Unlike API replies, the content type is not
                // checked.
                if (wire.status != 200 || wire.body.length != size
                        || !SdkSigner.sha256(wire.body).equalsIgnoreCase(digest)) {
                    throw new IOException("Update download failed integrity or authorization checks");
                }
                return wire.body;
            }
        }
    }

    /**
     * Scope and key validation happen before any lock is taken, so bad arguments throw without
     * waiting on other operations.
     */
    public CloudVariables readVariables(String scope, String... keys) {
        if (!"project".equals(scope) && !"card".equals(scope) && !"user".equals(scope)) {
            throw new IllegalArgumentException("Invalid variable scope");
        }
        if (keys == null || keys.length < 1 || keys.length > 10) {
            throw new IllegalArgumentException("Read 1 to 10 keys");
        }
        // Works on a clone so that changes to the caller's array after validation cannot alter the
        // names later checked against the response.
        String[] names = keys.clone();
        Set<String> seen = new HashSet<String>();
        JsonArray array = new JsonArray();
        for (String key : names) {
            // Each name must look like an identifier of at most 64 characters, so "score_1" passes
            // and "1score" fails. The seen set rejects a repeated name.
            if (key == null || !key.matches("[A-Za-z_][A-Za-z0-9_]{0,63}") || !seen.add(key)) {
                throw new IllegalArgumentException("Invalid or duplicate variable name");
            }
            array.add(key);
        }
        synchronized (operationLock) {
            final boolean user;
            final Session session;
            final long generation;
            synchronized (stateLock) {
                // Because && binds tighter than ||, "user" always reads with the user session.
                // "project" uses the card session when it is live and falls back to the user
                // session, and "card" always uses the card session.
                user = "user".equals(scope) || "project".equals(scope) && !live(cardSession);
                session = user ? userSession : cardSession;
                generation = user ? userRevision : cardRevision;
            }
            // Without a live matching session, -1006 is returned and nothing is sent.
            if (!live(session)) {
                return new CloudVariables(failure(-1006, "Matching login required"), new JsonObject());
            }
            JsonObject body = object("scope", scope);
            body.add("keys", array);
            body.addProperty("machine_id", machineId);
            Reply reply = request("POST", "/v2/variables/read", body, session.token);
            SdkResult result = reply.result;
            JsonObject values = new JsonObject();
            if (result.isSuccess()) {
                try {
                    JsonObject data = reply.data;
                    // A valid reply serializes to at most 256 KiB and echoes this app_id and the
                    // requested scope. It must have a nonnegative integer revision, a ttl of
                    // exactly 0 and an object of values.
                    if (JSON.toJson(data).getBytes(StandardCharsets.UTF_8).length > 256 * 1024
                            || !appId.equals(text(data, "app_id")) || !scope.equals(text(data, "scope"))
                            || !CloudVariables.integer(data.get("revision")) || data.get("revision").getAsLong() < 0
                            || !CloudVariables.integer(data.get("ttl")) || data.get("ttl").getAsLong() != 0
                            || !data.has("values") || !data.get("values").isJsonObject()) {
                        throw new IllegalArgumentException();
                    }
                    values = data.getAsJsonObject("values");
                    // The count must equal the number requested. A missing key makes
                    // values.getAsJsonObject(key) null and the resulting exception is caught
                    // below, so extra or missing keys both fail.
                    if (values.size() != names.length) throw new IllegalArgumentException();
                    for (String key : names) {
                        CloudVariables.validate(values.get(key));
                        // No variable may carry a version newer than the response revision; for
                        // example, version 7 with revision 5 is rejected.
                        if (values.getAsJsonObject(key).get("version").getAsLong() > data.get("revision").getAsLong()) {
                            throw new IllegalArgumentException();
                        }
                    }
                } catch (RuntimeException exception) {
                    result = new SdkResult(false, -1008, reply.result.getHttpStatus(),
                        "Invalid variable response", reply.result.getRequestId(), 0, new JsonObject(), false, SdkResult.FailureKind.INVALID_RESPONSE);
                    values = new JsonObject();
                }
            }
            HeartbeatHandle stale = null;
            synchronized (stateLock) {
                // The outcome is dropped if the client closed, the principal's revision moved, or
                // the session expired while the request was running.
                if (closed || generation != (user ? userRevision : cardRevision) || !live(user ? userSession : cardSession)) {
                    return new CloudVariables(cancelled("Session stopped during variable read", false), new JsonObject());
                }
                // A 401 or a relogin-required failure ends that principal's session and bumps its
                // revision. The detached heartbeat is stopped after stateLock is released.
                if (!result.isSuccess() && (result.getHttpStatus() == 401 || result.isReloginRequired())) {
                    if (user) { userSession = null; userRevision++; } else { cardSession = null; cardRevision++; }
                    stale = heartbeats.remove(Boolean.valueOf(user));
                }
            }
            if (stale != null) stale.stop(false);
            return new CloudVariables(result, result.isSuccess() ? values : new JsonObject());
        }
    }

    public SdkResult cardLogin(String cardCode) {
        // Card login sends no password; the card code alone identifies the principal.
        return login(false, required(cardCode, "Card"), null);
    }

    public SdkResult userLogin(String username, char[] password) {
        if (password == null || password.length == 0) {
            throw new IllegalArgumentException("Password required");
        }
        // Copies the password into a String for the JSON body; the caller's char array is not
        // cleared here.
        return login(true, required(username, "Username"), new String(password));
    }

    public SdkResult userRegister(String username, char[] password) {
        if (password == null || password.length == 0) {
            throw new IllegalArgumentException("Password required");
        }
        synchronized (operationLock) {
            JsonObject body = object("username", required(username, "Username"));
            body.addProperty("password", new String(password));
            body.addProperty("machine_id", machineId);
            // Registration sends no bearer and stores no session, so a userLogin is still needed
            // afterwards.
            return request("POST", "/v2/users/register", body, null).result;
        }
    }

    public SdkResult cardHeartbeat() { return heartbeat(false); }
    public SdkResult userHeartbeat() { return heartbeat(true); }

    /**
     * Needs a live card session, whose token authorizes the unbind request.
     */
    public SdkResult cardUnbind(String cardCode) {
        synchronized (operationLock) {
            Session session; long generation;
            synchronized (stateLock) { session = cardSession; generation = cardRevision; }
            if (!live(session)) {
                return failure(-1006, "Active card session required");
            }
            JsonObject body = object("card_code", required(cardCode, "Current card"));
            body.addProperty("machine_id", machineId);
            Reply reply = request("POST", "/v2/cards/unbind", body, session.token);
            synchronized (stateLock) {
                // When a clear, login or close ran during the call, -1011 is reported with the
                // mutating flag set, since the unbind may still have reached the server.
                if (closed || cardRevision != generation) {
                    return cancelled("Session stopped during unbind", true);
                }
                // On either success or failure, the card session is cleared and its revision
                // bumped once the reply arrives.
                cardRevision++;
                cardSession = null;
            }
            return reply.result;
        }
    }

    /** Activates a domain with an activation card code. */
    public SdkResult activateDomain(String domain, String cardCode) {
        return domainRequest(domain, "card_code", required(cardCode, "Activation card"));
    }

    /** Check an already issued domain authorization code. */
    public SdkResult verifyDomain(String domain, String authcode) {
        return domainRequest(domain, "authcode", required(authcode, "Site authcode"));
    }

    /**
     * Both domain operations share one endpoint and differ only in the credential field name,
     * card_code or authcode. Neither sends a bearer token.
     */
    private SdkResult domainRequest(String domain, String credential, String secret) {
        // Only ASCII letters, digits, dots and hyphens, 1 to 253 characters, are accepted, so
        // Unicode names must be converted to IDNA form first.
        if (domain == null || !domain.matches("[A-Za-z0-9.-]{1,253}")) {
            throw new IllegalArgumentException("Use an ASCII/IDNA domain");
        }
        // The domain is lowercased and a single trailing dot is removed, so "Foo.Bar." is sent as
        // "foo.bar". The echoed domain is compared against this form.
        String normalized = domain.toLowerCase(Locale.ROOT).replaceAll("\\.$", "");
        synchronized (operationLock) {
            JsonObject body = object("domain", normalized);
            body.addProperty(credential, secret);
            Reply reply = request("POST", "/v2/domains/verify", body, null);
            // reply.data is never null, because executeRequest and request always supply an
            // object, so this lookup is valid even for failures.
            JsonElement authorized = reply.data.get("authorized");
            // A success must contain authorized set to boolean true and a non-empty authcode;
            // otherwise -1004 is returned in place of the success.
            if (reply.result.isSuccess() && (authorized == null || !authorized.isJsonPrimitive()
                    || !authorized.getAsJsonPrimitive().isBoolean() || !authorized.getAsBoolean()
                    || text(reply.data, "authcode").isEmpty())) {
                return failure(-1004, "Domain response did not provide a usable authorization");
            }
            // The echoed domain and app_id must match. For verifyDomain, the returned authcode
            // must also equal the supplied one, compared as UTF-8 bytes with
            // MessageDigest.isEqual.
            if (reply.result.isSuccess() && (!normalized.equals(text(reply.data, "domain"))
                    || !appId.equals(text(reply.data, "app_id"))
                    || "authcode".equals(credential) && !java.security.MessageDigest.isEqual(
                        secret.getBytes(StandardCharsets.UTF_8),
                        text(reply.data, "authcode").getBytes(StandardCharsets.UTF_8)))) {
                return failure(-1004, "Domain response identity does not match this installation");
            }
            return reply.result;
        }
    }

    public int getHeartbeatIntervalSeconds() {
        synchronized (stateLock) { return heartbeatSeconds; }
    }

    public boolean isCardAuthorized() {
        // Returns true only if the client is open and the card session is before both its session
        // expiry and its verified lease deadline.
        synchronized (stateLock) { return !closed && live(cardSession); }
    }

    public boolean isUserAuthorized() {
        synchronized (stateLock) { return !closed && live(userSession); }
    }

    public HeartbeatHandle startCardHeartbeat(Consumer<SdkResult> callback) {
        return startHeartbeat(false, callback);
    }

    public HeartbeatHandle startUserHeartbeat(Consumer<SdkResult> callback) {
        return startHeartbeat(true, callback);
    }

    /**
     * Registration and start both happen under stateLock, after the checks for a live session and
     * for no existing handle for this principal.
     */
    private HeartbeatHandle startHeartbeat(boolean userPrincipal, Consumer<SdkResult> callback) {
        if (callback == null) throw new IllegalArgumentException("Heartbeat callback required");
        synchronized (stateLock) {
            if (closed || !live(userPrincipal ? userSession : cardSession)) {
                throw new IllegalStateException("Login before starting heartbeats");
            }
            if (heartbeats.containsKey(Boolean.valueOf(userPrincipal))) {
                throw new IllegalStateException("Heartbeat already started for this principal");
            }
            HeartbeatHandle handle = new HeartbeatHandle(this, userPrincipal, callback);
            heartbeats.put(Boolean.valueOf(userPrincipal), handle);
            handle.start();
            return handle;
        }
    }

    /**
     * Removes the entry only if it is still this exact handle, so an old handle finishing late
     * cannot unregister a newer one.
     */
    void detachHeartbeat(boolean userPrincipal, HeartbeatHandle handle) {
        synchronized (stateLock) {
            if (heartbeats.get(Boolean.valueOf(userPrincipal)) == handle) {
                heartbeats.remove(Boolean.valueOf(userPrincipal));
            }
        }
    }

    public void clearCardSession() { clear(false); }
    public void clearUserSession() { clear(true); }

    /**
     * The revision is bumped even if no session exists, so any login, heartbeat or read already in
     * flight for this principal discards its result. The handle is stopped outside stateLock.
     */
    private void clear(boolean userPrincipal) {
        HeartbeatHandle handle;
        synchronized (stateLock) {
            if (userPrincipal) { userRevision++; userSession = null; }
            else { cardRevision++; cardSession = null; }
            handle = heartbeats.remove(Boolean.valueOf(userPrincipal));
        }
        if (handle != null) handle.stop(false);
    }

    public void clearSessions() {
        clearCardSession();
        clearUserSession();
    }

    /**
     * Under stateLock this marks the client closed, invalidates both revisions and drops both
     * sessions. clearSessions then stops any heartbeats, bumping the revisions again without harm.
     * Closing the transport aborts the socket of an in-flight HttpsTransport exchange, and request
     * then reports -1011 instead of the resulting network error.
     */
    @Override public void close() {
        synchronized (stateLock) {
            closed = true;
            cardRevision++;
            userRevision++;
            cardSession = null;
            userSession = null;
            Arrays.fill(projectKey, (byte) 0);
        }
        clearSessions();
        transport.close();
    }

    static SdkResult localFailure(int code, String message) {
        return failure(code, message);
    }

    /**
     * Produces -1011 with HTTP status 0, an empty request ID and FailureKind.CLOSED. The mutating
     * flag is passed through from the caller.
     */
    private static SdkResult cancelled(String message, boolean mutating) {
        return new SdkResult(false, -1011, 0, message, "", 0, new JsonObject(), mutating, SdkResult.FailureKind.CLOSED);
    }

    /**
     * The old session is dropped and the revision bumped before sending. Throughout the request
     * the principal is therefore unauthorized, and any concurrent clear or close makes the new
     * generation stale.
     */
    private SdkResult login(boolean userPrincipal, String identity, String password) {
        synchronized (operationLock) {
            final long generation;
            HeartbeatHandle previous;
            synchronized (stateLock) {
                if (userPrincipal) { userSession = null; generation = ++userRevision; }
                else { cardSession = null; generation = ++cardRevision; }
                previous = heartbeats.remove(Boolean.valueOf(userPrincipal));
            }
            if (previous != null) previous.stop(false);
            JsonObject body = object(userPrincipal ? "username" : "card_code", identity);
            if (userPrincipal) body.addProperty("password", password);
            body.addProperty("machine_id", machineId);
            Reply reply = request("POST", userPrincipal ? "/v2/users/login" : "/v2/cards/login", body, null);
            // On failure the session stays null; the server's result is returned unchanged.
            if (!reply.result.isSuccess()) return reply.result;
            String token = text(reply.data, "session_token");
            long expiry = expiryDeadline(reply);
            // The reply must echo this installation's machine_id; a mismatch returns -1004 and
            // stores no session.
            if (!machineId.equals(text(reply.data, "machine_id"))) {
                return new SdkResult(false, -1004, reply.result.getHttpStatus(), "Login returned a different device identity",
                    "", 0, new JsonObject(), true, SdkResult.FailureKind.INVALID_RESPONSE);
            }
            // The token must be 64 hex characters, and the computed expiry must be non-zero and
            // still in the future on the monotonic clock.
            if (!token.matches("[a-fA-F0-9]{64}") || expiry == 0 || expiry - System.nanoTime() <= 0) {
                return new SdkResult(false, -1004, reply.result.getHttpStatus(), "Login returned no usable session or expiry metadata",
                    "", 0, new JsonObject(), true, SdkResult.FailureKind.INVALID_RESPONSE);
            }
            synchronized (stateLock) {
                if (closed || (userPrincipal ? userRevision : cardRevision) != generation) {
                    return cancelled("Session cleared while login was running", true);
                }
                // The verified lease is capped at the session expiry. leaseDeadline signals a
                // missing or out-of-range lease with 0.
                Session session = new Session(token, expiry, Math.min(expiry, leaseDeadline(reply)));
                if (userPrincipal) {
                    userSession = session;
                }
                else cardSession = session;
            }
            return reply.result;
        }
    }

    /**
     * Heartbeats renew the verified lease of an existing session; they never log in.
     */
    private SdkResult heartbeat(boolean userPrincipal) {
        synchronized (operationLock) {
            final Session session;
            final long generation;
            synchronized (stateLock) {
                session = userPrincipal ? userSession : cardSession;
                generation = userPrincipal ? userRevision : cardRevision;
            }
            // Only the session expiry is checked, not the lease, so a session whose verified lease
            // has lapsed can still send a heartbeat to renew it.
            if (session == null || session.expiresNanos - System.nanoTime() <= 0) {
                return failure(-1006, "Matching active session required; login again");
            }
            Reply reply = request("POST", userPrincipal ? "/v2/users/heartbeat" : "/v2/cards/heartbeat", object("machine_id", machineId), session.token);
            synchronized (stateLock) {
                // A clear, login or close during the call yields -1011 through failure, with HTTP
                // status 0, and leaves the current state as it is.
                if (closed || (userPrincipal ? userRevision : cardRevision) != generation) {
                    return failure(-1011, "Session cleared while heartbeat was running");
                }
                if (!reply.result.isSuccess()) {
                    // A 401 or 403 drops the session and bumps the revision; other failures leave
                    // the session in place.
                    if (reply.result.getHttpStatus() == 401 || reply.result.getHttpStatus() == 403) {
                        if (userPrincipal) { userRevision++; userSession = null; }
                        else { cardRevision++; cardSession = null; }
                    }
                    return reply.result;
                }
                long expiry = expiryDeadline(reply);
                // The renewed expiry never passes the original one. For example, with 3600 s left
                // on the session and a reply claiming 7200 s, the session still ends at the
                // original 3600 s mark.
                if (expiry != 0) expiry = Math.min(session.expiresNanos, expiry);
                if (expiry == 0 || expiry - System.nanoTime() <= 0) {
                    // An unusable expiry drops the session without bumping the revision.
                    if (userPrincipal) userSession = null;
                    else cardSession = null;
                    return failure(-1004, "Heartbeat returned invalid expiry metadata");
                }
                Session renewed = new Session(session.token, expiry, Math.min(expiry, leaseDeadline(reply)));
                if (userPrincipal) userSession = renewed;
                else cardSession = renewed;
            }
            return reply.result;
        }
    }

    /**
     * ttl is the signed expires_at minus server_time in seconds, accepted only from 1 to 300. For
     * example, expires_at 1000 and server_time 880 give 120 s, so the deadline is startedNanos +
     * 120,000,000,000. Anchoring at the request start means network delay shortens the lease
     * rather than extending it, and overflow returns 0.
     */
    private long leaseDeadline(Reply reply) {
        try {
            long ttl = Math.subtractExact(reply.authorizationExpiresAt, reply.result.getServerTime());
            if (ttl <= 0 || ttl > 300) return 0;
            return reply.startedNanos + ttl * 1_000_000_000L;
        } catch (RuntimeException ignored) { return 0; }
    }

    /**
     * Deadlines are compared by subtraction from System.nanoTime(), which stays correct across
     * numeric wraparound. Both the session expiry and the verified lease must lie ahead.
     */
    private static boolean live(Session session) {
        long now = System.nanoTime();
        return session != null && session.expiresNanos - now > 0 && session.verifiedUntilNanos - now > 0;
    }

    /**
     * session_expires_at is read as a local time in serverZone, converted to epoch seconds and
     * reduced by the server's own server_time, so the local wall clock never matters. For example,
     * an expiry two hours after server_time gives ttl 7200 and startedNanos + 7.2e12. A ttl
     * outside 1 to 604,800 s (7 days), a missing server_time, or a parse error returns 0.
     */
    private long expiryDeadline(Reply reply) {
        try {
            if (reply.result.getServerTime() <= 0) return 0;
            long ttl = Math.subtractExact(
                    LocalDateTime.parse(text(reply.data, "session_expires_at"), EXPIRY)
                            .atZone(serverZone).toEpochSecond(),
                    reply.result.getServerTime());
            if (ttl <= 0 || ttl > 7 * 24 * 60 * 60) return 0;
            return reply.startedNanos + ttl * 1_000_000_000L;
        } catch (RuntimeException ignored) { return 0; }
    }

    /**
     * Accepts only a JSON number written as plain digits, so 90.5, -5 or 1e3 are ignored. The
     * value is clamped so that 10 becomes 30 and 7200 becomes 3600, and an overflowing number is
     * caught and ignored.
     */
    private void updateInterval(JsonObject data) {
        try {
            JsonElement value = data.get("heartbeat_interval");
            if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()
                    || !value.getAsString().matches("[0-9]+")) return;
            int seconds = Integer.parseInt(value.getAsString());
            synchronized (stateLock) { heartbeatSeconds = Math.min(3600, Math.max(30, seconds)); }
        } catch (RuntimeException ignored) {}
    }

    /**
     * Prefers the card session over the user session; it returns null when neither is live.
     */
    private String availableToken() {
        synchronized (stateLock) {
            if (live(cardSession)) return cardSession.token;
            if (live(userSession)) return userSession.token;
            return null;
        }
    }

    /**
     * Wraps executeRequest so the observer always sees method, path, elapsed milliseconds and
     * result, and exceptions thrown by the observer are swallowed. If the client closed during the
     * call, the real reply is replaced with -1011, marked mutating for anything but GET.
     */
    private Reply request(String method, String path, JsonObject body, String bearer) {
        long started = System.nanoTime();
        Reply reply = executeRequest(method, path, body, bearer);
        try { options.observer.accept(new SdkEvent(method, path, (System.nanoTime() - started) / 1_000_000, reply.result)); }
        catch (RuntimeException ignored) {}
        synchronized (stateLock) {
            if (closed) return new Reply(cancelled("Client closed while request was running", !"GET".equals(method)), new JsonObject(), started);
            return reply;
        }
    }

    private Reply executeRequest(String method, String path, JsonObject body, String bearer) {
        long started = System.nanoTime();
        int status = 0;
        // A closed client fails here with -1011 before any body is built or bytes are sent.
        synchronized (stateLock) {
            if (closed) return new Reply(failure(-1011, "Client closed"), new JsonObject(), started);
        }
        // Every API call is sent as POST regardless of the method argument; that argument only
        // feeds the observer event and the cancelled result in request.
        String canonicalMethod = "POST";
        // The caller's body is deep-copied so the added app_id, machine_id, request_id and
        // client_nonce never leak back into it.
        JsonObject wire = body == null ? new JsonObject() : body.deepCopy();
        wire.addProperty("app_id", appId);
        wire.addProperty("machine_id", machineId);
        // Only these five paths consume a preset operation ID, and only they can mark a 5xx result
        // with the mutating flag.
        boolean mutating = path.equals("/v2/cards/login") || path.equals("/v2/cards/unbind")
            || path.equals("/v2/users/register") || path.equals("/v2/users/login")
            || path.equals("/v2/domains/verify");
        String operationId = mutating && nextOperationId != null ? nextOperationId : newOperationId();
        if (mutating) nextOperationId = null;
        // The nonce is the SHA-256 of a fixed prefix plus the operation ID, so it depends only on
        // that ID. Reusing an ID through useOperationId reproduces the same request_id and
        // client_nonce.
        String clientNonce = SdkSigner.sha256(("gn-v2-operation:" + operationId).getBytes(StandardCharsets.US_ASCII));
        wire.addProperty("request_id", operationId);
        wire.addProperty("client_nonce", clientNonce);
        // These bytes may hold a password or card code; the finally block zero-fills them once the
        // exchange and verification are done.
        byte[] jsonBytes = JSON.toJson(wire).getBytes(StandardCharsets.UTF_8);
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        headers.put("X-GN-SDK-Version", "java/" + VERSION);
        if (bearer != null) headers.put("Authorization", "Bearer " + bearer);
        try {
            // The trust keyset is fetched before the first call that needs it. It is capped at 256
            // KiB and checked by validateJson before Gson parses it.
            if (verifier.needsKeys()) {
                Wire response = transport.exchange("GET", baseUrl + "/api/v2/trust",
                    Collections.singletonMap("Accept", "application/json"), new byte[0]);
                if (response.status != 200 || response.body.length > 256 * 1024) {
                    throw new IllegalArgumentException("Trust service unavailable");
                }
                String trustText = new String(response.body, StandardCharsets.UTF_8);
                validateJson(trustText);
                verifier.acceptKeyset(JSON.fromJson(trustText, JsonObject.class));
            }
            Wire response;
            // A single retry follows an IOException with identical bytes, hence the same
            // request_id and nonce. A second IOException reaches the -1009 handler.
            try { response = transport.exchange(canonicalMethod, baseUrl + "/api" + path, Collections.unmodifiableMap(headers), jsonBytes); }
            catch (IOException retryable) {
                response = transport.exchange(canonicalMethod, baseUrl + "/api" + path,
                    Collections.unmodifiableMap(headers), jsonBytes);
            }
            status = response.status;
            // Only application/json, optionally followed by parameters such as "; charset=utf-8",
            // is accepted; a missing or different content type becomes -1008.
            if (response.contentType == null || !response.contentType.toLowerCase(Locale.ROOT)
                    .matches("application/json(?:\\s*;.*)?")) {
                throw new IllegalArgumentException("Expected application/json");
            }
            // Enforced here as well, so that an injected transport without its own limit is still
            // bounded by options.limit.
            if (response.body.length > options.limit) throw new IOException("SDK response limit exceeded");
            // Strict decoding throws CharacterCodingException on malformed UTF-8 instead of
            // inserting replacement characters.
            String json = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(response.body)).toString();
            // Rejects duplicate keys, nesting deeper than the limit and trailing content before
            // Gson builds the tree.
            validateJson(json);
            JsonElement parsed = JSON.fromJson(json, JsonElement.class);
            if (parsed == null || !parsed.isJsonObject()) {
                throw new IllegalArgumentException("Expected SDK JSON object");
            }
            // When the reply names a key the verifier does not know, the keyset is refetched once
            // under the same 256 KiB cap before verification.
            if (verifier.unknownKey(parsed.getAsJsonObject())) {
                Wire trust = transport.exchange("GET", baseUrl + "/api/v2/trust",
                    Collections.singletonMap("Accept", "application/json"), new byte[0]);
                if (trust.status != 200 || trust.body.length > 256 * 1024) {
                    throw new IllegalArgumentException("Trust refresh unavailable");
                }
                String trustText = new String(trust.body, StandardCharsets.UTF_8);
                validateJson(trustText);
                verifier.acceptKeyset(JSON.fromJson(trustText, JsonObject.class));
            }
            // The verifier receives the raw reply together with the app ID, path, operation ID,
            // nonce and exact request bytes, and returns the object whose fields are read below.
            // It signals rejection by throwing.
            JsonObject data = verifier.response(parsed.getAsJsonObject(), appId, path,
                operationId, clientNonce, jsonBytes);
            JsonElement successElement = data.get("success");
            JsonElement codeElement = data.get("code");
            // success must be a JSON boolean and code an integer literal; a fractional or quoted
            // code becomes -1008.
            if (successElement == null || !successElement.isJsonPrimitive()
                    || !successElement.getAsJsonPrimitive().isBoolean()
                    || codeElement == null || !codeElement.isJsonPrimitive()
                    || !codeElement.getAsJsonPrimitive().isNumber()
                    || !codeElement.getAsString().matches("-?[0-9]+")) {
                throw new IllegalArgumentException("Invalid SDK success/code fields");
            }
            int code = Integer.parseInt(codeElement.getAsString());
            // All three conditions must hold, so HTTP 200 with success true but code 3 is still a
            // failure result.
            boolean success = response.status == 200 && successElement.getAsBoolean() && code == 0;
            // A success must carry an object in data. Failures may omit it and then get an empty
            // object.
            if (success && (!data.has("data") || !data.get("data").isJsonObject())) {
                throw new IllegalArgumentException("SDK success data must be an object");
            }
            JsonObject resultData = data.has("data") && data.get("data").isJsonObject()
                ? data.getAsJsonObject("data") : new JsonObject();
            // server_time is taken only as plain nonnegative digits; anything else leaves 0, which
            // expiryDeadline treats as unusable.
            long serverTime = 0L;
            JsonElement timeElement = data.get("server_time");
            if (timeElement != null && timeElement.isJsonPrimitive()
                    && timeElement.getAsJsonPrimitive().isNumber()
                    && timeElement.getAsString().matches("[0-9]+")) {
                serverTime = Long.parseLong(timeElement.getAsString());
            }
            // FailureKind is null for answers that passed validation. The mutating flag is true
            // only for a mutating path answered with a 5xx status.
            SdkResult result = new SdkResult(success, code, response.status, text(data, "message"), text(data, "request_id"),
                serverTime, resultData, mutating && response.status >= 500, null);
            // The signed expires_at, in server epoch seconds, is carried to leaseDeadline as
            // authorizationExpiresAt.
            return new Reply(result, resultData, started, V2Verifier.number(data, "expires_at"));
        } catch (CharacterCodingException exception) {
            return new Reply(new SdkResult(false, -1008, status, "Invalid UTF-8 SDK response", operationId, 0, new JsonObject(), mutating,
                SdkResult.FailureKind.INVALID_RESPONSE), new JsonObject(), started);
        } catch (IOException exception) {
            return new Reply(new SdkResult(false, -1009, status, networkFailureMessage(exception), operationId, 0, new JsonObject(), mutating,
                SdkResult.FailureKind.NETWORK), new JsonObject(), started);
        } catch (RuntimeException exception) {
            return new Reply(new SdkResult(false, -1008, status, "Invalid SDK response or unavailable HTTPS trust service", operationId, 0, new JsonObject(), mutating,
                SdkResult.FailureKind.INVALID_RESPONSE), new JsonObject(), started);
        } finally { Arrays.fill(jsonBytes, (byte) 0); }
    }

    /**
     * The cause chain is searched for certificate validity errors first, since those are often
     * wrapped inside other exceptions. The remaining checks look only at the top-level exception
     * type.
     */
    private static String networkFailureMessage(IOException exception) {
        for (Throwable cause = exception; cause != null; cause = cause.getCause()) {
            if (cause instanceof java.security.cert.CertificateExpiredException)
                return "TLS certificate expired; renew the site certificate and check the system clock";
            if (cause instanceof java.security.cert.CertificateNotYetValidException)
                return "TLS certificate not yet valid; check the site certificate and system clock";
        }
        if (exception instanceof javax.net.ssl.SSLException)
            return "TLS verification or handshake failed; check the certificate chain, hostname and system clock";
        if (exception instanceof java.net.UnknownHostException)
            return "DNS lookup failed; check the site address and network";
        if (exception instanceof java.net.SocketTimeoutException)
            return "Network timeout; request outcome may be unknown";
        if (exception instanceof java.net.ConnectException)
            return "Connection failed; check the network and site availability";
        return "Network or HTTP transport failure; request outcome may be unknown";
    }

    /**
     * The reader must consume exactly one value with nothing after it. Every reader error becomes
     * IllegalArgumentException, which executeRequest maps to -1008 and Builder.platformTrust lets
     * propagate.
     */
    static void validateJson(String json) {
        try (JsonReader reader = new JsonReader(new StringReader(json))) {
            reader.setStrictness(Strictness.STRICT);
            validateValue(reader, 0);
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                throw new IOException("Trailing JSON content");
            }
        } catch (IOException exception) {
            throw new IllegalArgumentException("Invalid JSON structure", exception);
        }
    }

    /**
     * The top-level value has depth 0, and any value at depth 65 is rejected even if it is a
     * scalar.
     */
    private static void validateValue(JsonReader reader, int depth) throws IOException {
        if (depth > 64) {
            throw new IOException("JSON nesting limit exceeded");
        }
        JsonToken token = reader.peek();
        if (token == JsonToken.BEGIN_OBJECT) {
            reader.beginObject();
            Set<String> names = new HashSet<String>();
            while (reader.hasNext()) {
                // Duplicates are tracked per object, so {"a":1,"a":2} fails while {"a":{"a":1}}
                // passes.
                if (!names.add(reader.nextName())) {
                    throw new IOException("Duplicate JSON key");
                }
                validateValue(reader, depth + 1);
            }
            reader.endObject();
        } else if (token == JsonToken.BEGIN_ARRAY) {
            reader.beginArray();
            while (reader.hasNext()) {
                validateValue(reader, depth + 1);
            }
            reader.endArray();
        } else if (token == JsonToken.STRING || token == JsonToken.NUMBER) {
            // Numbers are consumed as text, so very large or precise values never fail a numeric
            // conversion during validation.
            reader.nextString();
        } else if (token == JsonToken.BOOLEAN) {
            reader.nextBoolean();
        } else if (token == JsonToken.NULL) {
            reader.nextNull();
        } else {
            throw new IOException("Unexpected JSON token");
        }
    }

    /**
     * Returns "" for a missing field, JSON null, or any non-string value including numbers, so
     * callers compare against "" rather than null.
     */
    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value != null && value.isJsonPrimitive()
            && value.getAsJsonPrimitive().isString() ? value.getAsString() : "";
    }

    /**
     * Only null and the empty string are rejected; whitespace-only values pass.
     */
    private static String required(String value, String name) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(name + " required");
        }
        return value;
    }

    private static JsonObject object(String name, String value) {
        JsonObject object = new JsonObject();
        object.addProperty(name, value);
        return object;
    }

    private static JsonObject object(String name, int value) {
        JsonObject object = new JsonObject();
        object.addProperty(name, value);
        return object;
    }

    /**
     * Builds a local failure with HTTP status 0 and an empty request ID, using the shorter
     * SdkResult constructor.
     */
    private static SdkResult failure(int code, String message) {
        return new SdkResult(false, code, 0, message, "", 0, new JsonObject());
    }

    /**
     * Defaults are in milliseconds and bytes; the limit is 1 MiB. trust stays null unless Builder
     * loads a trust file.
     */
    static final class Options {
        int connect = 5000;
        int read = 15000;
        int total = 30000;
        int limit = 1024 * 1024;
        Consumer<SdkEvent> observer = ignored -> {};
        JsonObject trust;
    }

    /** Pluggable transport; it carries no protocol-specific logic. */
    interface Transport extends AutoCloseable {
        Wire exchange(String method, String url,
            Map<String, String> headers, byte[] body) throws IOException;

        @Override void close();
    }

    /** Raw HTTP response: status, body and content type. */
    static final class Wire {
        final int status;
        final byte[] body;
        final String contentType;
        /**
         * Defaults the content type to application/json, which is the only type executeRequest
         * accepts.
         */
        Wire(int status, byte[] body) {
            this(status, body, "application/json");
        }
        Wire(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }
    }

    /**
     * Opens one socket per exchange and always asks the server to close it, so no connection state
     * survives between calls.
     */
    private static final class HttpsTransport implements Transport {
        /**
         * A single daemon thread, shared by all transports, enforces the total deadline by closing
         * sockets. Remove-on-cancel keeps cancelled watchdogs from piling up in its queue.
         */
        private static final java.util.concurrent.ScheduledThreadPoolExecutor DEADLINES =
            new java.util.concurrent.ScheduledThreadPoolExecutor(1, runnable -> {
                Thread thread = new Thread(runnable, "melvivia-request-deadline");
                thread.setDaemon(true);
                return thread;
            });
        static { DEADLINES.setRemoveOnCancelPolicy(true); }
        private final Options options;
        private final javax.net.ssl.SSLSocketFactory sockets;
        /**
         * Holds the socket currently in use so close() on another thread can abort a blocked
         * connect, handshake or read.
         */
        private volatile Socket active;
        private volatile boolean closed;

        HttpsTransport(Options options) {
            this.options = options;
            this.sockets = new ModernTlsFactory((javax.net.ssl.SSLSocketFactory)
                javax.net.ssl.SSLSocketFactory.getDefault());
        }

        @Override public Wire exchange(String method, String url,
                Map<String, String> headers, byte[] body) throws IOException {
            // closed is checked before and after the watchdog and socket are set up, narrowing the
            // window in which close() could miss the new socket.
            if (closed) throw new IOException("Transport closed");
            URI uri = URI.create(url);
            Socket socket = new Socket();
            active = socket;
            // After options.total ms the plain socket is closed, which makes any pending connect,
            // handshake or read on it fail with an IOException.
            java.util.concurrent.ScheduledFuture<?> watchdog = DEADLINES.schedule(() -> {
                try { socket.close(); } catch (IOException ignored) {}
            }, options.total, java.util.concurrent.TimeUnit.MILLISECONDS);
            long deadline = System.nanoTime() + options.total * 1_000_000L;
            try {
                if (closed) throw new IOException("Transport closed");
                int port = uri.getPort() < 0 ? 443 : uri.getPort();
                // options.connect bounds connection setup and options.read bounds each individual
                // read; only the watchdog and the explicit deadline checks bound the whole
                // exchange.
                socket.connect(new java.net.InetSocketAddress(uri.getHost(), port), options.connect);
                socket.setSoTimeout(options.read);
                // autoClose true makes closing the TLS socket also close the plain socket beneath
                // it.
                javax.net.ssl.SSLSocket secure = (javax.net.ssl.SSLSocket) sockets
                    .createSocket(socket, uri.getHost(), port, true);
                active = secure;
                // Catches a watchdog or close() that closed the plain socket before the TLS layer
                // took over.
                if (closed || socket.isClosed()) throw new IOException("Transport closed");
                secure.setSoTimeout(options.read);
                secure.startHandshake();
                if (System.nanoTime() - deadline >= 0) {
                    throw new IOException("SDK request deadline exceeded");
                }
                String host = uri.getHost();
                // Adds brackets to an IPv6 literal that lacks them, as the Host header requires.
                if (host.indexOf(':') >= 0 && !host.startsWith("[")) host = "[" + host + "]";
                String path = uri.getRawPath();
                if (path == null || path.isEmpty()) path = "/";
                if (uri.getRawQuery() != null) path += "?" + uri.getRawQuery();
                // The port is omitted from Host when it is 443. Connection: close and identity
                // encoding keep the body uncompressed and let it end at close when no length is
                // given.
                StringBuilder head = new StringBuilder(method + " " + path + " HTTP/1.1\r\n"
                    + "Host: " + host + (port == 443 ? "" : ":" + port) + "\r\n"
                    + "Connection: close\r\nAccept-Encoding: identity\r\n");
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    // Header names must be plain tokens, and values must contain no CR or LF, so a
                    // value cannot end its header line early.
                    if (!header.getKey().matches("[A-Za-z0-9-]+")
                            || header.getValue().indexOf('\r') >= 0 || header.getValue().indexOf('\n') >= 0) {
                        throw new IOException("Invalid request header");
                    }
                    head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
                }
                head.append("User-Agent: MelviviaSDK/").append(VERSION).append("\r\n");
                // Content-Length is always written, as 0 for an empty body, after the caller's
                // headers and User-Agent.
                head.append("Content-Length: ").append(body.length).append("\r\n\r\n");
                OutputStream output = secure.getOutputStream();
                output.write(head.toString().getBytes(StandardCharsets.US_ASCII));
                output.write(body);
                output.flush();
                InputStream input = new BufferedInputStream(secure.getInputStream());
                // One 32 KiB budget in a one-element array is shared across the status line, all
                // headers and trailers, so line() can draw it down across calls. Each chunk-size
                // line gets a budget of its own, so a long chunked body cannot use this one up.
                int[] headerBytes = new int[] {32 * 1024};
                String status = line(input, headerBytes);
                // The status code is read from characters 9 to 11; for example, "HTTP/1.1 404 Not
                // Found" gives 404.
                if (!status.matches("HTTP/1[.][01] [0-9]{3}(?: .*)?")) throw new IOException("Invalid HTTP status");
                int code = Integer.parseInt(status.substring(9, 12));
                Map<String, String> responseHeaders = new LinkedHashMap<String, String>();
                String current;
                while ((current = line(input, headerBytes)).length() > 0) {
                    int colon = current.indexOf(':');
                    if (colon < 1) throw new IOException("Invalid HTTP header");
                    // Names are lowercased and values trimmed. A repeated content-length,
                    // transfer-encoding or content-type is refused, while other repeated headers
                    // keep the last value.
                    String responseName = current.substring(0, colon).toLowerCase(Locale.ROOT);
                    String responseValue = current.substring(colon + 1).trim();
                    if (!responseName.matches("[a-z0-9!#$%&'*+.^_`|~-]+")) {
                        throw new IOException("Invalid HTTP header name");
                    }
                    if (responseHeaders.containsKey(responseName) && (responseName.equals("content-length")
                            || responseName.equals("transfer-encoding") || responseName.equals("content-type"))) {
                        throw new IOException("Ambiguous HTTP framing");
                    }
                    responseHeaders.put(responseName, responseValue);
                }
                String contentEncoding = responseHeaders.get("content-encoding");
                // Any encoding other than absent or identity is refused, since the body is never
                // decompressed.
                if (contentEncoding != null && !contentEncoding.equalsIgnoreCase("identity")) {
                    throw new IOException("Unsupported content encoding");
                }
                String transfer = responseHeaders.get("transfer-encoding");
                String lengthText = responseHeaders.get("content-length");
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                if (transfer != null) {
                    // Only a bare "chunked" is handled, and never together with Content-Length.
                    if (lengthText != null || !transfer.equalsIgnoreCase("chunked")) {
                        throw new IOException("Unsupported HTTP framing");
                    }
                    while (true) {
                        String sizeLine = line(input, new int[] {32 * 1024});
                        int extension = sizeLine.indexOf(';');
                        // Chunk extensions after ';' are dropped. At most 8 hex digits are
                        // allowed, so the size fits in a long, and copy enforces the body limit.
                        if (extension >= 0) sizeLine = sizeLine.substring(0, extension);
                        if (!sizeLine.matches("[0-9a-fA-F]{1,8}")) {
                            throw new IOException("Invalid chunk size");
                        }
                        long chunkRemaining = Long.parseLong(sizeLine, 16);
                        if (chunkRemaining == 0) {
                            // Trailer lines after the final zero-size chunk are read and discarded
                            // until a blank line.
                            while (!line(input, headerBytes).isEmpty()) {}
                            break;
                        }
                        copy(input, buffer, chunkRemaining, options.limit);
                        // Every chunk's data must be followed by exactly CR LF.
                        if (input.read() != '\r' || input.read() != '\n') {
                            throw new IOException("Invalid chunk terminator");
                        }
                    }
                } else {
                    if (lengthText == null) {
                        // Without framing headers the body runs to end of stream, and the limit is
                        // checked before each block is stored.
                        byte[] chunk = new byte[4096]; int read;
                        while ((read = input.read(chunk)) != -1) {
                            if (buffer.size() + read > options.limit) {
                                throw new IOException("SDK response limit exceeded");
                            }
                            buffer.write(chunk, 0, read);
                        }
                    } else {
                        // At most 10 digits are parsed as a long, so a value like 9999999999
                        // cannot overflow; copy then rejects it against the limit.
                        if (!lengthText.matches("[0-9]{1,10}")) throw new IOException("Invalid content length");
                        copy(input, buffer, Long.parseLong(lengthText), options.limit);
                    }
                }
                if (System.nanoTime() - deadline >= 0) {
                    throw new IOException("SDK request deadline exceeded");
                }
                return new Wire(code, buffer.toByteArray(), responseHeaders.get("content-type"));
            } finally {
                // The watchdog is cancelled without interrupting, and both the TLS and plain
                // sockets are closed on every path. Clearing active prevents a later close() from
                // touching a finished socket.
                watchdog.cancel(false);
                try { Socket closing = active; if (closing != null) closing.close(); }
                finally { socket.close(); active = null; }
            }
        }

        /**
         * Reads up to CR LF, charging each byte and the LF to the given budget. Only printable
         * ASCII 32 to 126 is allowed, so a tab or a bare LF fails. End of stream or an exhausted
         * budget ends in "Missing or oversized HTTP headers".
         */
        private static String line(InputStream input, int[] headerBytes) throws IOException {
            ByteArrayOutputStream output = new ByteArrayOutputStream(); int value;
            while ((value = input.read()) >= 0 && --headerBytes[0] >= 0) {
                if (value == '\r') {
                    if (input.read() != '\n' || --headerBytes[0] < 0) throw new IOException("Invalid HTTP line ending");
                    return new String(output.toByteArray(), StandardCharsets.US_ASCII);
                }
                if (value < 32 || value > 126) throw new IOException("Invalid HTTP header character");
                output.write(value);
            }
            throw new IOException("Missing or oversized HTTP headers");
        }

        /**
         * The length is rejected up front when it exceeds the room left under the limit. For
         * example, with a 1,048,576-byte limit and 1,000,000 bytes buffered, a 100,000-byte chunk
         * exceeds the 48,576 left. Otherwise exactly length bytes are read, and early end of
         * stream fails as truncated.
         */
        private static void copy(InputStream input, ByteArrayOutputStream output, long length, int limit) throws IOException {
            if (length > limit - output.size()) throw new IOException("SDK response limit exceeded");
            byte[] chunk = new byte[4096]; int read;
            while (length > 0) {
                read = input.read(chunk, 0, (int) Math.min(chunk.length, length));
                if (read < 0) throw new IOException("Truncated HTTP response");
                output.write(chunk, 0, read); length -= read;
            }
        }

        /**
         * After close, any new exchange fails immediately, and closing the active socket aborts
         * the one in progress.
         */
        @Override public void close() {
            closed = true;
            Socket current = active; if (current != null) try { current.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Every socket it creates is limited to TLS 1.3 and 1.2 among those the platform supports and
     * has HTTPS endpoint identification set, so the handshake checks the certificate against the
     * host name. If neither version is available, the socket is closed and an IOException is
     * thrown.
     */
    private static final class ModernTlsFactory extends javax.net.ssl.SSLSocketFactory {
        private final javax.net.ssl.SSLSocketFactory delegate;
        ModernTlsFactory(javax.net.ssl.SSLSocketFactory delegate) { this.delegate = delegate; }
        private Socket checked(Socket socket) throws IOException {
            javax.net.ssl.SSLSocket secure = (javax.net.ssl.SSLSocket) socket;
            List<String> protocols = new ArrayList<String>();
            for (String name : secure.getSupportedProtocols()) {
                if ("TLSv1.3".equals(name) || "TLSv1.2".equals(name)) protocols.add(name);
            }
            if (protocols.isEmpty()) { secure.close(); throw new IOException("TLS 1.2 or newer required"); }
            secure.setEnabledProtocols(protocols.toArray(new String[protocols.size()]));
            javax.net.ssl.SSLParameters parameters = secure.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            secure.setSSLParameters(parameters);
            return secure;
        }
        @Override public String[] getDefaultCipherSuites() { return delegate.getDefaultCipherSuites(); }
        @Override public String[] getSupportedCipherSuites() { return delegate.getSupportedCipherSuites(); }
        @Override public Socket createSocket() throws IOException { return checked(delegate.createSocket()); }
        @Override public Socket createSocket(Socket socket, String host, int port, boolean auto) throws IOException { return checked(delegate.createSocket(socket, host, port, auto)); }
        @Override public Socket createSocket(String host, int port) throws IOException { return checked(delegate.createSocket(host, port)); }
        @Override public Socket createSocket(String host, int port, java.net.InetAddress local, int localPort) throws IOException { return checked(delegate.createSocket(host, port, local, localPort)); }
        @Override public Socket createSocket(java.net.InetAddress host, int port) throws IOException { return checked(delegate.createSocket(host, port)); }
        @Override public Socket createSocket(java.net.InetAddress host, int port, java.net.InetAddress local, int localPort) throws IOException { return checked(delegate.createSocket(host, port, local, localPort)); }
    }

    /**
     * startedNanos is the monotonic time the request began and anchors every expiry computed from
     * this reply. authorizationExpiresAt is in server epoch seconds, or 0 when absent.
     */
    private static final class Reply {
        final SdkResult result;
        final JsonObject data;
        final long startedNanos, authorizationExpiresAt;
        Reply(SdkResult result, JsonObject data, long startedNanos) {
            this(result, data, startedNanos, 0L);
        }
        Reply(SdkResult result, JsonObject data, long startedNanos, long authorizationExpiresAt) {
            this.result = result; this.data = data; this.startedNanos = startedNanos;
            this.authorizationExpiresAt = authorizationExpiresAt;
        }
    }

    /**
     * Sessions are replaced, never mutated. Both deadlines are System.nanoTime values, with
     * verifiedUntilNanos never later than expiresNanos when set at login or heartbeat.
     */
    private static final class Session {
        final String token;
        final long expiresNanos, verifiedUntilNanos;
        Session(String token, long expiresNanos, long verifiedUntilNanos) {
            this.token = token;
            this.expiresNanos = expiresNanos;
            this.verifiedUntilNanos = verifiedUntilNanos;
        }
    }

    /**
     * A Builder is single-use; build marks it consumed and always zero-fills the stored key copy.
     */
    public static final class Builder {
        private URI base;
        private String id;
        private String machine;
        private char[] secret;
        private JsonObject trust;
        private Path identity;
        private ZoneId zone = ZoneId.of("Asia/Shanghai");
        private final Options options = new Options();
        private boolean used;
        private Transport testTransport;

        public Builder baseUrl(String value) { return baseUrl(URI.create(value)); }
        public Builder baseUrl(URI value) { base = value; return this; }
        public Builder appId(String value) { id = value; return this; }

        /** Deprecated: building a v2 client with a non-empty project key fails. */
        @Deprecated
        public Builder projectKey(char[] value) {
            // The previous copy is zero-filled and a clone is stored, so the caller's array is
            // never kept. Any non-empty key still makes build fail.
            if (secret != null) Arrays.fill(secret, '\0');
            secret = value == null ? null : value.clone();
            return this;
        }
        /**
         * The trust file is read and validated eagerly. A read error becomes
         * IllegalArgumentException, and malformed JSON fails through validateJson.
         */
        public Builder platformTrust(Path trustFile) {
            try {
                String text = new String(Files.readAllBytes(trustFile), StandardCharsets.UTF_8);
                validateJson(text);
                trust = JSON.fromJson(text, JsonObject.class);
                return this;
            } catch (IOException exception) {
                throw new IllegalArgumentException("Cannot load public trust file", exception);
            }
        }
        public Builder machineId(String value) { machine = value; return this; }
        public Builder deviceIdFile(Path value) { identity = value; return this; }
        public Builder serverTimeZone(ZoneId value) { zone = value; return this; }
        /**
         * Each timeout must be 100 to 300,000 ms. build later caps connect and read at the total
         * timeout.
         */
        public Builder connectTimeoutMillis(int value) { options.connect = timeout(value); return this; }
        public Builder readTimeoutMillis(int value) { options.read = timeout(value); return this; }
        public Builder requestTimeoutMillis(int value) { options.total = timeout(value); return this; }
        public Builder maxResponseBytes(int value) {
            // Bounds the limit to 4 KiB through 16 MiB; it applies to API replies but not to
            // update downloads.
            if (value < 4096 || value > 16 * 1024 * 1024) throw new IllegalArgumentException("Response limit must be 4KiB to 16MiB");
            options.limit = value; return this;
        }
        public Builder observer(Consumer<SdkEvent> value) {
            if (value == null) throw new IllegalArgumentException("Observer required");
            options.observer = value; return this;
        }

        /** Package-local seam for injecting a transport. */
        Builder transport(Transport value) { testTransport = value; return this; }

        private static int timeout(int value) {
            if (value < 100 || value > 300_000) throw new IllegalArgumentException("Timeout must be 100 to 300000 ms");
            return value;
        }

        public MelviviaClient build() {
            // used is set before validation, so even a build that throws consumes the builder.
            if (used) throw new IllegalStateException("Builder already consumed");
            used = true;
            try {
                // At most one identity source may be set. If neither is set, a null machine ID
                // reaches the constructor and fails its check there.
                if (machine != null && identity != null) throw new IllegalArgumentException("Choose machineId or deviceIdFile");
                // A deviceIdFile is passed to DeviceIdentity.loadOrCreate, and its IOException is
                // rethrown below as IllegalStateException.
                String stableMachine = identity == null ? machine : DeviceIdentity.loadOrCreate(identity);
                Options copy = new Options();
                // Connect and read timeouts never exceed the total; for example, read 15,000 with
                // total 10,000 becomes 10,000.
                copy.connect = Math.min(options.connect, options.total);
                copy.read = Math.min(options.read, options.total);
                copy.total = options.total;
                copy.limit = options.limit;
                copy.observer = options.observer;
                copy.trust = trust;
                // The injected transport, if any, replaces HttpsTransport. The copied Options
                // still feed the verifier's trust and the observer.
                return new MelviviaClient(base, id, secret, stableMachine, zone,
                    testTransport == null ? new HttpsTransport(copy) : testTransport, copy);
            } catch (IOException exception) {
                throw new IllegalStateException("Cannot load stable device identity; restore the application data file", exception);
            } finally {
                // Runs after the constructor has either thrown or finished, so the key copy is
                // wiped on both paths.
                if (secret != null) Arrays.fill(secret, '\0');
                secret = null;
            }
        }
    }
}
