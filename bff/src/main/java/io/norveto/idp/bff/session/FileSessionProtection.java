/*
 * Reads a key ring file as raw bytes and hands them to KeyRingSessionProtection, which does all
 * parsing and cryptography for seal and open. Any file problem surfaces only as
 * SessionProtectionUnavailableException.
 */
package io.norveto.idp.bff.session;

import com.fasterxml.jackson.annotation.JsonValue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public final class FileSessionProtection implements SessionProtection {
    private final KeyRingSessionProtection delegate;

    public FileSessionProtection(Path file) {
        delegate = new KeyRingSessionProtection(readFile(file));
    }

    private static byte[] readFile(Path file) {
        try {
            // Missing paths and directories fail here, before any open.
            if (!Files.isRegularFile(file)) throw new SessionProtectionUnavailableException();
            try (InputStream input = Files.newInputStream(file)) {
                // one byte past the key ring limit so oversized files are rejected
                return input.readNBytes(16385);
            }
        } catch (Exception ignored) {
            // I/O errors and errors from the path checks collapse into one exception that carries
            // no cause.
            throw new SessionProtectionUnavailableException();
        }
    }

    @Override
    public SealedValue seal(Context context, SecretValue plaintext) {
        return delegate.seal(context, plaintext);
    }

    @Override
    public SecretValue open(Context context, SealedValue ciphertext) {
        return delegate.open(context, ciphertext);
    }

    /**
     * Keeps key material out of logs and JSON output.
     */
    @JsonValue
    @Override
    public String toString() {
        return "FileSessionProtection[redacted]";
    }
}
