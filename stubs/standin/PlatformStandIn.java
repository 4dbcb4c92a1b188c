/*
 * Stand-in for the licensing platform's v2 HTTPS API, not the platform itself: a small server on
 * the JDK's HttpsServer for tests and local tries of the SDK. At each start it makes a fresh root
 * key and online signing key, writes its trust object to the trust file, and answers every API call
 * with a reply signed and bound to that exact request. It is a licence server stand-in, so every
 * card login, user login and domain activation or check is refused; it issues no session, so
 * heartbeats, unbind and variable reads fail with HTTP 401. Settings come from platform.properties.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PlatformStandIn {
    private final Properties settings;
    private final byte[] update;
    private final KeyPair root = ecKey();
    private final KeyPair online = ecKey();
    private final Set<String> usernames = ConcurrentHashMap.newKeySet();
    private final HttpsServer server;
    private final String siteRoot;
    private final Path trustFile;

    /** Usage: PlatformStandIn [settings file]; serves until stopped. */
    public static void main(String[] args) throws Exception {
        PlatformStandIn standIn = start(load(Paths.get(args.length > 0 ? args[0] : "stubs/platform.properties")));
        System.out.println("Stand-in platform serving " + standIn.siteRoot() + " for app "
                + standIn.settings.getProperty("app_id") + "; trust file " + standIn.trustFile());
    }

    /** Reads the settings; relative paths in them resolve against the settings file's folder. */
    public static Properties load(Path file) throws IOException {
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) { settings.load(reader); }
        for (String name : new String[] {"update_file", "trust_file", "keystore"}) {
            settings.setProperty(name, file.toAbsolutePath().getParent().resolve(settings.getProperty(name)).normalize().toString());
        }
        return settings;
    }

    public static PlatformStandIn start(Properties settings) throws IOException, GeneralSecurityException {
        return new PlatformStandIn(settings);
    }

    private PlatformStandIn(Properties settings) throws IOException, GeneralSecurityException {
        this.settings = settings;
        update = Files.readAllBytes(Paths.get(settings.getProperty("update_file")));
        char[] password = settings.getProperty("keystore_password").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(settings.getProperty("keystore")))) { store.load(in, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(settings.getProperty("port"))), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        siteRoot = "https://localhost:" + server.getAddress().getPort();
        JsonObject trust = new JsonObject();
        trust.addProperty("format", "gn-sdk-v2-trust");
        trust.addProperty("issuer", siteRoot);
        trust.addProperty("root_kid", "root-1");
        trust.addProperty("root_public_key", pem(root.getPublic()));
        trustFile = Paths.get(settings.getProperty("trust_file"));
        Files.createDirectories(trustFile.toAbsolutePath().getParent());
        Files.write(trustFile, trust.toString().getBytes(StandardCharsets.UTF_8));
        server.createContext("/api/v2/trust", exchange -> {
            String keyset = keyset();
            JsonObject discovery = new JsonObject();
            discovery.add("trust", trust);
            discovery.addProperty("keyset", keyset);
            JsonObject body = new JsonObject();
            body.addProperty("keyset", keyset);
            body.add("discovery", discovery);
            send(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/api/", this::api);
        // Sent chunked (length 0), as large files often are; the JDK server writes chunks of 4 KiB.
        server.createContext("/downloads/update", exchange -> send(exchange, 200, "application/octet-stream", update, 0));
        server.start();
    }

    public String siteRoot() { return siteRoot; }
    public Path trustFile() { return trustFile; }
    public void stop() { server.stop(0); }

    private void api(HttpExchange exchange) throws IOException {
        byte[] raw = exchange.getRequestBody().readAllBytes();
        JsonObject request;
        try { request = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject(); }
        catch (RuntimeException invalid) { send(exchange, 400, "text/plain", "JSON body required".getBytes(StandardCharsets.UTF_8)); return; }
        String action = exchange.getRequestURI().getPath().substring("/api".length());
        JsonObject data = new JsonObject();
        int status = 200;
        String message = "OK";
        if (!settings.getProperty("app_id").equals(string(request, "app_id"))) {
            status = 404; message = "Unknown app";
        } else if (action.equals("/v2/apps/config")) {
            data.addProperty("heartbeat_interval", Integer.parseInt(settings.getProperty("heartbeat_interval")));
        } else if (action.equals("/v2/apps/announcement")) {
            data.addProperty("announcement", settings.getProperty("announcement"));
        } else if (action.equals("/v2/apps/version")) {
            int latest = Integer.parseInt(settings.getProperty("latest_version_code"));
            boolean hasUpdate = request.get("current_version_code").getAsLong() < latest;
            data.addProperty("has_update", hasUpdate);
            if (hasUpdate) {
                data.addProperty("version_code", latest);
                JsonObject file = new JsonObject();
                file.addProperty("download_url", siteRoot + "/downloads/update");
                file.addProperty("size", update.length);
                file.addProperty("sha256", sha256(update));
                data.add("file", file);
            }
        } else if (action.equals("/v2/users/register")) {
            if (usernames.add(string(request, "username"))) data.addProperty("username", string(request, "username"));
            else { status = 409; message = "Username already registered"; }
        } else if (action.equals("/v2/cards/login") || action.equals("/v2/users/login") || action.equals("/v2/domains/verify")) {
            status = 403; message = "Licence refused: this stand-in platform grants no licence";
        } else {
            status = 401; message = "No session: this stand-in platform issues none";
        }
        long now = System.currentTimeMillis() / 1000;
        JsonObject reply = new JsonObject();
        reply.addProperty("protocol_version", 2);
        reply.addProperty("audience", "gn-sdk-client");
        reply.addProperty("issuer", siteRoot);
        reply.addProperty("app_id", string(request, "app_id"));
        reply.addProperty("action", action);
        reply.addProperty("request_id", string(request, "request_id"));
        reply.addProperty("client_nonce", string(request, "client_nonce"));
        reply.addProperty("request_sha256", sha256(raw));
        reply.addProperty("issued_at", now);
        reply.addProperty("expires_at", now + 300);
        reply.addProperty("success", status == 200);
        reply.addProperty("code", status == 200 ? 0 : status);
        reply.addProperty("message", message);
        reply.addProperty("server_time", now);
        reply.add("data", data);
        JsonObject body = new JsonObject();
        body.addProperty("response", jws("online-1", "gn-response+jwt", reply, online.getPrivate()));
        send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The root-signed manifest of the keys that sign replies, valid for one day from now. */
    private String keyset() {
        long now = System.currentTimeMillis() / 1000;
        JsonObject key = new JsonObject();
        key.addProperty("kid", "online-1");
        key.addProperty("public_key", pem(online.getPublic()));
        key.addProperty("not_before", now - 60);
        key.addProperty("expires_at", now + 86400);
        JsonArray keys = new JsonArray();
        keys.add(key);
        JsonObject manifest = new JsonObject();
        manifest.addProperty("issuer", siteRoot);
        manifest.addProperty("version", 1);
        manifest.addProperty("issued_at", now);
        manifest.addProperty("expires_at", now + 86400);
        manifest.add("keys", keys);
        return jws("root-1", "gn-keyset+jwt", manifest, root.getPrivate());
    }

    private static String jws(String kid, String type, JsonObject payload, PrivateKey key) {
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        String header = "{\"alg\":\"ES256\",\"kid\":\"" + kid + "\",\"typ\":\"" + type + "\"}";
        String input = url.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "."
                + url.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
        try {
            Signature signer = Signature.getInstance("SHA256withECDSAinP1363Format");
            signer.initSign(key);
            signer.update(input.getBytes(StandardCharsets.US_ASCII));
            return input + "." + url.encodeToString(signer.sign());
        } catch (GeneralSecurityException failure) { throw new IllegalStateException(failure); }
    }

    private static KeyPair ecKey() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            return generator.generateKeyPair();
        } catch (GeneralSecurityException failure) { throw new IllegalStateException(failure); }
    }

    private static String pem(PublicKey key) {
        return "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(key.getEncoded())
                + "\n-----END PUBLIC KEY-----\n";
    }

    private static String sha256(byte[] data) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)); }
        catch (GeneralSecurityException failure) { throw new IllegalStateException(failure); }
    }

    private static String string(JsonObject object, String name) {
        return object.has(name) && object.get(name).isJsonPrimitive() ? object.get(name).getAsString() : "";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        send(exchange, status, type, body, body.length == 0 ? -1 : body.length);
    }

    /** A length of 0 makes the JDK server send the body chunked; -1 sends none. */
    private static void send(HttpExchange exchange, int status, String type, byte[] body, long length) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}
