// Stand-in for the ts3j library's Ts3Crypt (project fork): written from the app's caller (ClientMoveCommand);
// only the TS3 password hash, base64(sha1(utf-8 text)).
package com.github.manevolent.ts3j.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public final class Ts3Crypt {
    private Ts3Crypt() {}

    public static String hashPassword(String password) {
        try {
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(password.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(sha1);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
