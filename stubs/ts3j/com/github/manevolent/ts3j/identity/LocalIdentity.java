// Stand-in for the ts3j library's LocalIdentity: written from the app's caller (Ts3IdentityCodec). A real EC
// (secp256r1) key pair; unique id = base64(sha1(X.509 public key)); security level = leading zero bits of
// sha1(base64(public key) + keyOffset), as in TS3. The export text is this stand-in's own format, not TS3's:
// "ts3j-standin-identity:<keyOffset>:<base64 X.509 public key>:<base64 PKCS#8 private key>".
package com.github.manevolent.ts3j.identity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public class LocalIdentity {
    private static final String PREFIX = "ts3j-standin-identity";
    private final KeyPair keyPair;
    private final long keyOffset;

    private LocalIdentity(KeyPair keyPair, long keyOffset) {
        this.keyPair = keyPair;
        this.keyOffset = keyOffset;
    }

    public static LocalIdentity generateNew(int securityLevel) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = generator.generateKeyPair();
        String publicKey = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        long offset = 0;
        while (securityLevel(publicKey, offset) < securityLevel) offset++;
        return new LocalIdentity(pair, offset);
    }

    public static LocalIdentity read(InputStream in) throws IOException {
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        String[] parts = text.split(":");
        // Accepts only the four-part text that export() writes. A TS3 client or the real ts3j
        // library never writes that format, so an identity saved by either is rejected here with
        // an IOException.
        if (parts.length != 4 || !parts[0].equals(PREFIX)) throw new IOException("not a stand-in ts3j identity");
        try {
            KeyFactory ec = KeyFactory.getInstance("EC");
            Base64.Decoder b64 = Base64.getDecoder();
            KeyPair pair = new KeyPair(
                ec.generatePublic(new X509EncodedKeySpec(b64.decode(parts[2]))),
                ec.generatePrivate(new PKCS8EncodedKeySpec(b64.decode(parts[3]))));
            return new LocalIdentity(pair, Long.parseLong(parts[1]));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IOException("unreadable identity: " + e.getMessage(), e);
        }
    }

    public static LocalIdentity read(File file) throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return read(in);
        }
    }

    public String export() {
        Base64.Encoder b64 = Base64.getEncoder();
        return PREFIX + ":" + keyOffset + ":" + getPublicKeyString() + ":" + b64.encodeToString(keyPair.getPrivate().getEncoded());
    }

    public int getSecurityLevel() { return securityLevel(getPublicKeyString(), keyOffset); }

    public long getKeyOffset() { return keyOffset; }

    /** base64 of the X.509 public key; sent as `omega` in clientinit. */
    public String getPublicKeyString() { return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()); }

    public String getUid() { return Base64.getEncoder().encodeToString(sha1(keyPair.getPublic().getEncoded())); }

    private static int securityLevel(String publicKey, long offset) {
        byte[] hash = sha1((publicKey + offset).getBytes(StandardCharsets.US_ASCII));
        int bits = 0;
        for (byte b : hash) {
            if (b == 0) { bits += 8; continue; }
            // Counts zero bits from the most significant end of the first non-zero byte. TS3 and
            // the ts3j library count them from the least significant bit upward, so the level
            // computed here can differ from theirs for the same key and offset.
            bits += Integer.numberOfLeadingZeros(b & 0xFF) - 24;
            break;
        }
        return bits;
    }

    private static byte[] sha1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
