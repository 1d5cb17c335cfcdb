package com.JaldeVel.JaldeVel;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * End-to-end encryption for what moves between two phones.
 *
 * Key agreement is the plain one:
 *   1. Each phone makes an EC (secp256r1) key pair and shares its public half.
 *   2. Each phone is given the other's public half.
 *   3. Both phones mix their own private key with that public key (ECDH) and get the
 *      same shared secret, which is never sent anywhere. It is stretched with a fixed
 *      built-in phrase and the code both phones were given into the transfer key.
 *      A fingerprint can be shown as a last check that no one is in the middle.
 *
 * Each direction gets its own key drawn from the transfer key, which seals and opens
 * messages with AES-GCM.
 */
public class Crypto {

    private static final int TAG_BITS = 128;

    // This phone's key pair.
    private static KeyPair mine;

    // The shared transfer key, present only once the other phone's public key has
    // been taken. The keys for each direction are drawn from it.
    private static byte[] transferKey;
    // Key for what this phone seals, and key for what the other phone sealed.
    private static byte[] outgoing;
    private static byte[] incoming;
    // Built-in identity: fixed public phrase mixed into every transfer key.
    private static final byte[] BUILT_IN =
            "JaldeVel/maker.example/tap-to-send/v1".getBytes();

    private static final SecureRandom DICE = new SecureRandom();
    // The other phone's public key as last given, so re-entering the same key does not
    // redo the key agreement.
    private static String theirs = "";
    // The code mixed into the transfer key.
    private static String code = "";

    /** Sets the code mixed into the transfer key. A changed code drops the current
     *  transfer key and redoes the agreement with the last public key given. */
    public static synchronized void setCode(String secret) {
        String normalized = (secret == null) ? "" : secret.trim();
        if (normalized.equals(code)) {
            return;
        }
        code = normalized;
        transferKey = null;
        String saved = theirs;
        theirs = "";
        if (!saved.isEmpty()) {
            theirPublicKey(saved);
        }
    }

    /** Build a fresh key pair, dropping the transfer key and the other phone's key. */
    public static synchronized void startFresh() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            mine = generator.generateKeyPair();
            transferKey = null;
            theirs = "";
        } catch (Exception failure) {
            mine = null;
            transferKey = null;
        }
    }

    /** This phone's public key, made on first use.
     *  It is a key, not a secret, so showing it gives away nothing. */
    public static synchronized String myPublicKey() {
        if (mine == null) {
            startFresh();
        }
        if (mine == null) {
            return "";
        }
        return Base64.encodeToString(mine.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /** Takes the other phone's public key. Mixes it with your own private key to get
     *  the shared secret both phones end up holding, without it ever crossing a network.
     *  Asking again with the same key is settled instantly. */
    public static synchronized boolean theirPublicKey(String other) {
        if (other == null || other.isEmpty()) {
            return false;
        }
        if (mine == null) {
            return false;
        }
        if (other.equals(theirs) && transferKey != null) {
            return true;
        }
        try {
            byte[] encoded = Base64.decode(other, Base64.NO_WRAP);
            KeyFactory factory = KeyFactory.getInstance("EC");
            PublicKey theirKey = factory.generatePublic(new X509EncodedKeySpec(encoded));
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(mine.getPrivate());
            agreement.doPhase(theirKey, true);
            // Both phones mix the same secret with the shared code, so phones holding
            // different codes end up with different keys.
            byte[] shared = stretch(agreement.generateSecret(), BUILT_IN,
                    ("JaldeVel transfer key\u0000" + code).getBytes());
            // Each direction has its own key, so both phones may number messages
            // from the same start without sharing a nonce under one key.
            boolean lower = before(mine.getPublic().getEncoded(), theirKey.getEncoded());
            byte[] fromLower = (shared == null) ? null
                    : stretch(shared, BUILT_IN, "JaldeVel lower to higher".getBytes());
            byte[] fromHigher = (shared == null) ? null
                    : stretch(shared, BUILT_IN, "JaldeVel higher to lower".getBytes());
            transferKey = shared;
            outgoing = lower ? fromLower : fromHigher;
            incoming = lower ? fromHigher : fromLower;
            theirs = other;
            return true;
        } catch (Exception failure) {
            transferKey = null;
            return false;
        }
    }

    /** True once the transfer key is in hand. */
    public static synchronized boolean ready() {
        return transferKey != null;
    }

    /** Fingerprint of the agreed key, 128 bits of its hash, for a final check on both
     *  phones. Reads identical on both, or someone is in the middle. */
    public static synchronized String fingerprint() {
        if (transferKey == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(transferKey);
            StringBuilder shown = new StringBuilder();
            for (int i = 0; i < 16; i++) {
                shown.append(String.format("%02X", digest[i]));
            }
            return shown.toString();
        } catch (Exception failure) {
            return "";
        }
    }

    /** Seals plaintext with this phone's sending key. The nonce is built from the message
     *  number, so a number must never be used twice with the same key. */
    public static synchronized byte[] seal(byte[] plaintext, long counter) {
        if (transferKey == null || outgoing == null || plaintext == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(outgoing, "AES"),
                    new GCMParameterSpec(TAG_BITS, nonce(counter)));
            return cipher.doFinal(plaintext);
        } catch (Exception failure) {
            return null;
        }
    }

    /** Opens what the other phone sealed. Returns null if the key, the numbering, or
     *  the message itself is wrong, which is also how a tampered copy is caught. */
    public static synchronized byte[] open(byte[] sealed, long counter) {
        if (transferKey == null || incoming == null || sealed == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(incoming, "AES"),
                    new GCMParameterSpec(TAG_BITS, nonce(counter)));
            return cipher.doFinal(sealed);
        } catch (Exception failure) {
            return null;
        }
    }

    // -- details ----------------------------------------------------------------

    /** True if a sorts strictly before b, comparing bytes as unsigned. */
    private static boolean before(byte[] a, byte[] b) {
        int n = Math.min(a.length, b.length);
        for (int i = 0; i < n; i++) {
            int x = a[i] & 0xFF;
            int y = b[i] & 0xFF;
            if (x != y) {
                return x < y;
            }
        }
        return a.length < b.length;
    }

    private static byte[] nonce(long counter) {
        // 12 bytes: 4 fixed bytes, then the message number.
        ByteBuffer buffer = ByteBuffer.allocate(12);
        buffer.put(new byte[] {'A', 'i', 'r', 'S'});
        buffer.putLong(counter);
        return buffer.array();
    }

    /** HKDF-style stretch (RFC 5869) with HMAC-SHA256, keeping the first 32-byte block. */
    private static byte[] stretch(byte[] secret, byte[] salt, byte[] info) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(salt, "HmacSHA256"));
            byte[] prk = mac.doFinal(secret);
            mac.init(new SecretKeySpec(prk, "HmacSHA256"));
            mac.update(info);
            mac.update((byte) 1);
            return mac.doFinal();
        } catch (Exception failure) {
            return null;
        }
    }

    /** A fresh random URL-safe token. */
    public static String token() {
        byte[] bytes = new byte[18];
        DICE.nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.URL_SAFE);
    }
}
