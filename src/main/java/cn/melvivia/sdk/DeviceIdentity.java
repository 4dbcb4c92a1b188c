/*
 * Keeps one stable device ID in a file shared by every thread and process using the same path.
 * Callers hold a class-wide monitor and then an OS lock on a sibling .lock file, so check, read
 * and create form one critical section. A found ID is validated and returned. Otherwise a random
 * UUID is written to a temporary file beside the target and atomically moved into place.
 */
package cn.melvivia.sdk;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

/** Inter-process-safe persistence for the device ID. */
public final class DeviceIdentity {
    private DeviceIdentity() {}

    /** Reads an existing ID or creates one through a temporary file and an atomic move. */
    public static String loadOrCreate(Path file) throws IOException {
        if (file == null) throw new IllegalArgumentException("Device ID file required");
        Path target = file.toAbsolutePath().normalize();
        Path parent = target.getParent();
        if (parent == null) throw new IOException("Device ID parent required");
        // Checked before and after createDirectories so a link appearing anywhere on the path
        // during creation is still refused.
        rejectLinks(parent);
        Files.createDirectories(parent);
        rejectLinks(parent);
        Path lockFile = parent.resolve(target.getFileName() + ".lock");
        // FileLock only excludes other processes; this monitor keeps two threads of one JVM from
        // requesting overlapping locks on the same file, which FileChannel rejects with an
        // exception.
        synchronized (DeviceIdentity.class) {
            try (FileChannel channel = FileChannel.open(lockFile, StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS); FileLock lock = channel.lock()) {
                if (!lock.isValid()) throw new IOException("Device ID lock unavailable");
                if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                    if (Files.isSymbolicLink(target) || !Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)
                            || Files.size(target) > 128) throw new IOException("Invalid device ID file");
                    String existing = new String(Files.readAllBytes(target), StandardCharsets.US_ASCII);
                    // A damaged or unexpected file fails loudly instead of being replaced, because
                    // writing a new ID would bind a different device.
                    if (!existing.matches("[A-Za-z0-9_.:-]{1,128}")) {
                        throw new IOException("Invalid saved device ID; restore it instead of silently rebinding");
                    }
                    return existing;
                }
                String value = UUID.randomUUID().toString();
                // Created in the target's own directory so the atomic move stays within one file
                // system.
                Path temporary = Files.createTempFile(parent, ".gn-device-", ".tmp");
                try {
                    try (FileChannel output = FileChannel.open(temporary, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
                        ByteBuffer bytes = ByteBuffer.wrap(value.getBytes(StandardCharsets.US_ASCII));
                        while (bytes.hasRemaining()) output.write(bytes);
                        output.force(true);
                    }
                    Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE);
                    return value;
                } finally { Files.deleteIfExists(temporary); }
            }
        }
    }

    private static void rejectLinks(Path directory) throws IOException {
        for (Path node = directory; node != null; node = node.getParent()) {
            if (Files.isSymbolicLink(node)) throw new IOException("Symbolic links are not supported for device identity storage");
        }
    }
}
