/*
 * Verifies ES256-signed JWS tokens in two stages. A root trust object pins a root key, and that
 * key signs a keyset manifest whose online keys then sign individual responses. The root comes
 * from a supplied object, a bundled resource, or, in discovery mode, from the first accepted
 * keyset response, after which it stays pinned.
 * The keys, keyExpiries, expires, highestVersion and trust fields are replaced together by
 * acceptKeyset, so it must succeed before response can pass. Callers use needsKeys and unknownKey
 * to decide when to fetch a new keyset.
 */
package cn.melvivia.sdk;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

final class V2Verifier {
    /**
     * Set only when neither a trust object nor the bundled resource exists; trust then stays null
     * until acceptKeyset reads a root from the discovery response, and later ones must match it.
     */
    private final String discoveryIssuer;
    private final Map<String, String> keys = new HashMap<>();
    private JsonObject trust;
    /**
     * Starts at 0, so needsKeys reports true and response rejects everything until the first
     * keyset is accepted.
     */
    private long expires;
    /**
     * Rollback floor: a manifest with a lower version is refused, while an equal version is still
     * accepted.
     */
    private long highestVersion;
    private final Map<String, Long> keyExpiries = new HashMap<>();

    V2Verifier(JsonObject bundledTrust) { this(bundledTrust, null); }
    /**
     * The discoveryIssuer parameter still constrains the issuer check at the end even when the
     * field is left null, so a bundled or supplied root must match it if one was given.
     */
    V2Verifier(JsonObject bundledTrust, String discoveryIssuer) {
        // The bundled trust resource is only consulted when no trust object was supplied
        try (InputStream in = bundledTrust == null ? V2Verifier.class.getResourceAsStream("/gn-platform-trust.json") : null) {
            if (bundledTrust == null) {
                if (in != null) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int read;
                    // The size check runs after each chunk, so reading stops once more than 65536
                    // bytes have accumulated.
                    while ((read = in.read(buffer)) != -1) { output.write(buffer, 0, read); if (output.size() > 65536) throw new IOException("Trust file too large"); }
                    String snapshot = new String(output.toByteArray(), StandardCharsets.UTF_8); MelviviaClient.validateJson(snapshot);
                    bundledTrust = JsonParser.parseString(snapshot).getAsJsonObject(); this.discoveryIssuer = null;
                } else if (discoveryIssuer != null) { this.discoveryIssuer = discoveryIssuer; return; }
                else throw new IllegalArgumentException("SDK has no platform public trust");
            } else this.discoveryIssuer = null;
            // Gson's deepCopy keeps later changes to the caller's object out of the verifier.
            trust = bundledTrust.deepCopy();
            if (!"gn-sdk-v2-trust".equals(text(trust, "format")) || !text(trust, "issuer").startsWith("https://") || (discoveryIssuer != null && !discoveryIssuer.equals(text(trust, "issuer")))) throw new IllegalArgumentException("Platform trust issuer must match the configured HTTPS root");
        } catch (IOException ex) { throw new IllegalArgumentException("Cannot load SDK public trust", ex); }
    }

    /**
     * Any malformed token yields false, so only a well-formed header naming a missing or expired
     * kid asks for new keys. For example, an expiry of 1000 checked at second 1000 counts as
     * expired.
     */
    boolean unknownKey(JsonObject reply) { try { String[] parts = text(reply, "response").split("\\.", -1); if (parts.length != 3) return false; String kid = text(json(decode(parts[0])), "kid"); return !keys.containsKey(kid) || keyExpiries.get(kid) <= System.currentTimeMillis()/1000; } catch (RuntimeException e) { return false; } }
    boolean needsKeys() { return System.currentTimeMillis()/1000 >= expires; }

    void acceptKeyset(JsonObject response) {
        JsonObject root = trust;
        // In discovery mode the keyset sits under "discovery". Its root is checked for format and
        // the configured issuer, and once a keyset is accepted that root stays pinned: a later
        // discovery naming another root is refused.
        if (discoveryIssuer != null) { response = response.getAsJsonObject("discovery"); root = response.getAsJsonObject("trust"); if (!"gn-sdk-v2-trust".equals(text(root,"format")) || !discoveryIssuer.equals(text(root,"issuer")) || (trust != null && !trust.equals(root))) throw new IllegalArgumentException("Discovery issuer or root mismatch"); }
        // The manifest must be signed by the root key under the root kid with type gn-keyset+jwt.
        JsonObject manifest = verify(text(response, "keyset"), text(root, "root_public_key"), text(root, "root_kid"), "gn-keyset+jwt"); long now = System.currentTimeMillis()/1000; long exp = number(manifest, "expires_at"); long issued = number(manifest, "issued_at"); long version = number(manifest, "version");
        // Clock skew of 30 seconds is tolerated on issued_at, and a manifest may live at most
        // 86400 seconds. For example, issued=now+20 and exp=now+3600 passes, while issued=now+31
        // fails.
        if (!text(root,"issuer").equals(text(manifest,"issuer")) || exp <= now || issued > now+30 || issued > exp || exp-issued > 86400 || version < highestVersion) throw new IllegalArgumentException("Expired or downgraded public key manifest");
        Map<String,String> nextKeys = new HashMap<>(); Map<String,Long> nextExpiry = new HashMap<>();
        // Entries that are not yet valid or already expired are skipped before the duplicate
        // check, so only duplicates among currently valid keys reject the manifest.
        for (JsonElement item : manifest.getAsJsonArray("keys")) { JsonObject entry = item.getAsJsonObject(); if (number(entry,"not_before") > now || number(entry,"expires_at") <= now) continue; String kid = text(entry,"kid"); nextExpiry.put(kid, number(entry,"expires_at")); if (nextKeys.put(kid, text(entry,"public_key")) != null) throw new IllegalArgumentException("Duplicate signing key"); }
        if (nextKeys.isEmpty()) throw new IllegalArgumentException("No trusted online signing key");
        // State changes only after every check has passed, so a rejected manifest leaves the
        // previous keys and expiry in force.
        trust = root.deepCopy(); keys.clear(); keys.putAll(nextKeys); keyExpiries.clear(); keyExpiries.putAll(nextExpiry); expires = exp; highestVersion = version;
    }

    JsonObject response(JsonObject reply,String app,String action,String requestId,String nonce,byte[] body) {
        if (needsKeys()) throw new IllegalArgumentException("Trust manifest expired");
        // The key is chosen by the kid in the not-yet-verified header; verify then requires the
        // header kid to match the same value.
        String token = text(reply,"response"); String[] parts = token.split("\\.",-1); if (parts.length != 3) throw new IllegalArgumentException("Invalid JWS"); String kid = text(json(decode(parts[0])),"kid"); String key = keys.get(kid); if (key == null || keyExpiries.get(kid) <= System.currentTimeMillis()/1000) throw new IllegalArgumentException("Unknown or expired response signing key");
        JsonObject payload = verify(token,key,kid,"gn-response+jwt"); long now = System.currentTimeMillis()/1000; long issued = number(payload,"issued_at"); long exp = number(payload,"expires_at");
        // Binds the response to this exact request: app, action, request id, client nonce and the
        // body hash from SdkSigner.sha256. It also limits the token's lifetime to 300 seconds,
        // with 30 seconds of skew.
        if (number(payload,"protocol_version")!=2 || !"gn-sdk-client".equals(text(payload,"audience")) || !text(trust,"issuer").equals(text(payload,"issuer")) || !app.equals(text(payload,"app_id")) || !action.equals(text(payload,"action")) || !requestId.equals(text(payload,"request_id")) || !nonce.equals(text(payload,"client_nonce")) || !SdkSigner.sha256(body).equals(text(payload,"request_sha256")) || issued > now+30 || exp <= now || exp-issued > 300 || issued > exp) throw new IllegalArgumentException("Response identity or lifetime mismatch");
        return payload;
    }

    /**
     * The header must hold exactly alg, kid and typ. The PEM armor and whitespace are stripped
     * before X.509 decoding, and the key's curve parameters must equal secp256r1 field by field.
     * The signed input is the ASCII text "header.payload".
     */
    private static JsonObject verify(String token,String pem,String kid,String type) {
        try { if (token.length()>2*1024*1024) throw new IllegalArgumentException("JWS too large"); String[] p=token.split("\\.",-1); if(p.length!=3) throw new IllegalArgumentException("Invalid JWS"); JsonObject h=json(decode(p[0])); if(h.size()!=3||!"ES256".equals(text(h,"alg"))||!kid.equals(text(h,"kid"))||!type.equals(text(h,"typ"))) throw new IllegalArgumentException("Untrusted JWS header"); byte[] der=Base64.getDecoder().decode(pem.replace("-----BEGIN PUBLIC KEY-----","").replace("-----END PUBLIC KEY-----","").replaceAll("\\s",""));PublicKey publicKey=KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der));ECPublicKey ec=(ECPublicKey)publicKey;AlgorithmParameters params=AlgorithmParameters.getInstance("EC");params.init(new ECGenParameterSpec("secp256r1"));ECParameterSpec expected=params.getParameterSpec(ECParameterSpec.class);if(!ec.getParams().getCurve().equals(expected.getCurve())||!ec.getParams().getGenerator().equals(expected.getGenerator())||!ec.getParams().getOrder().equals(expected.getOrder())||ec.getParams().getCofactor()!=expected.getCofactor())throw new IllegalArgumentException("Wrong EC curve");Signature s=Signature.getInstance("SHA256withECDSA");s.initVerify(publicKey);s.update((p[0]+"."+p[1]).getBytes(StandardCharsets.US_ASCII));if(!s.verify(toDer(decode(p[2]))))throw new IllegalArgumentException("Invalid platform signature");return json(decode(p[1])); } catch (GeneralSecurityException e) { throw new IllegalArgumentException("Platform signature verification failed",e); }
    }
    /**
     * Rejects padding, foreign characters and lengths with a remainder of 1 mod 4. Re-encoding
     * also catches nonzero spare bits: "QR" decodes to the same byte as "QQ" but re-encodes as
     * "QQ", so it fails.
     */
    static byte[] decode(String v){ if(!v.matches("[A-Za-z0-9_-]+")||v.length()%4==1)throw new IllegalArgumentException("Invalid base64url"); byte[] b=Base64.getUrlDecoder().decode(v); if(!Base64.getUrlEncoder().withoutPadding().encodeToString(b).equals(v))throw new IllegalArgumentException("Noncanonical base64url"); return b; }
    /**
     * Malformed UTF-8 is reported rather than replaced, and validateJson runs before parsing. The
     * result must be a JSON object or parsing throws.
     */
    private static JsonObject json(byte[] bytes){ String s; try{ s=StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString(); }catch(CharacterCodingException e){throw new IllegalArgumentException("Invalid UTF8",e);} MelviviaClient.validateJson(s); return JsonParser.parseString(s).getAsJsonObject(); }
    /**
     * Only a JSON string is accepted; a number or boolean under that name throws.
     */
    static String text(JsonObject o,String n){ JsonElement e=o.get(n); if(e==null||!e.isJsonPrimitive()||!e.getAsJsonPrimitive().isString())throw new IllegalArgumentException("Missing string: "+n); return e.getAsString(); }
    /**
     * Only unsigned digit strings pass, so "-5", "1.0" and "1e3" are rejected. An out-of-range
     * value makes parseLong throw NumberFormatException, which is itself an
     * IllegalArgumentException.
     */
    static long number(JsonObject o,String n){ JsonElement e=o.get(n); if(e==null||!e.isJsonPrimitive()||!e.getAsJsonPrimitive().isNumber()||!e.getAsString().matches("[0-9]+"))throw new IllegalArgumentException("Missing integer: "+n); return Long.parseLong(e.getAsString()); }
    // Converts a raw 64-byte r||s ES256 signature into a DER-encoded ECDSA signature
    private static byte[] toDer(byte[] r){ if(r.length!=64)throw new IllegalArgumentException("ES256 requires 64 signature bytes"); ByteArrayOutputStream b=new ByteArrayOutputStream(); for(int start:new int[]{0,32}){ int i=start; while(i<start+31&&r[i]==0)i++; boolean neg=(r[i]&0x80)!=0; int n=start+32-i+(neg?1:0); b.write(2); b.write(n); if(neg)b.write(0); b.write(r,i,start+32-i); } byte[] body=b.toByteArray(); ByteArrayOutputStream out=new ByteArrayOutputStream(); out.write(0x30); out.write(body.length); out.write(body,0,body.length); return out.toByteArray(); }
}
