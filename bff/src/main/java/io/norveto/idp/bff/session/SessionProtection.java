/*
 * Contract for sealing secrets under a Context that the caller must rebuild exactly to open them.
 * SealedValue rejects a key version outside 1 to 128 safe characters or a ciphertext shorter than
 * 24 or longer than 131,072 characters, and hides its content from toString.
 */
package io.norveto.idp.bff.session;

import java.time.Instant;
import java.util.Objects;

/**
 * Seals and opens application-session values bound to a record context.
 */
public interface SessionProtection {
    SealedValue seal(Context context, SecretValue value);
    SecretValue open(Context context, SealedValue value);

    record Context(String application, String purpose, String recordId, Instant expiresAt) {
        public Context { Objects.requireNonNull(application); Objects.requireNonNull(purpose);
            Objects.requireNonNull(recordId); Objects.requireNonNull(expiresAt); }
    }

    record SealedValue(String keyVersion, String ciphertext) {
        public SealedValue {
            if (keyVersion == null || !keyVersion.matches("[A-Za-z0-9._-]{1,128}") ||
                    ciphertext == null || ciphertext.length() < 24 || ciphertext.length() > 131_072)
                throw new IllegalArgumentException("Invalid protected session envelope");
        }
        @Override public String toString() { return "SealedValue[protected]"; }
    }
}
