/*
 * Command-line example that reads one card code from standard input and builds a client from the
 * site root and app ID arguments. The device ID is kept in device.id in the working directory. It
 * performs a card login and fails unless both the result and the client's authorization state
 * report success.
 */
package cn.melvivia.sdk;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

/** SDK usage shape. */
public class CardLoginExample {
    public static void main(String[] argv) throws Exception {
        if (argv.length != 2) {
            throw new IllegalArgumentException("Use HTTPS site root and public app ID; enter card on stdin");
        }
        String card = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).readLine();
        try (MelviviaClient client = MelviviaClient.builder().baseUrl(argv[0]).appId(argv[1])
                .deviceIdFile(Paths.get("device.id")).build()) {
            SdkResult result = client.cardLogin(card);
            if (!result.isSuccess() || !client.isCardAuthorized()) throw new IllegalStateException(result.getMessage());
            System.out.println("Authorized; schedule heartbeats and check authorization before protected work.");
        }
    }
}
