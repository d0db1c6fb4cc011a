package com.teldatix.pm.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of record text with the user's key: AES-256 in GCM mode, the
 * 256-bit key being the SHA-256 of the key text. The result is Base64 of a
 * random IV followed by the ciphertext, so a wrong key fails to decrypt
 * (AEADBadTagException, a BadPaddingException).
 */
public class EncryptionUtils {

	/**
	 * GCM's 12-byte IV. decrypt reads exactly this many leading bytes as the IV, so changing it
	 * makes every stored value unreadable.
	 */
	private static final int IV_LENGTH = 12;
	/**
	 * A full 128-bit tag, which doFinal appends to the ciphertext. Output is 12 + text length + 16
	 * bytes; for example, 5 bytes of text give 33 bytes before Base64.
	 */
	private static final int TAG_BITS = 128;
	private static final SecureRandom RANDOM = new SecureRandom();

	public static String encrypt(String text, String key) throws GeneralSecurityException {
		return Base64.getEncoder().encodeToString(encrypt(text.getBytes(StandardCharsets.UTF_8), key));
	}

	public static String decrypt(String text, String key) throws GeneralSecurityException {
		return new String(decrypt(Base64.getDecoder().decode(text), key), StandardCharsets.UTF_8);
	}

	static byte[] encrypt(byte[] plain, String key) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		// A fresh random IV on every call, since GCM must not reuse an IV under one key. The same
		// text therefore encrypts differently each time.
		RANDOM.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, aesKey(key), new GCMParameterSpec(TAG_BITS, iv));
		byte[] sealed = cipher.doFinal(plain);
		// copyOf zero-fills up to the full length; the ciphertext and tag then fill everything
		// from byte 12 on.
		byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
		System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
		return out;
	}

	static byte[] decrypt(byte[] data, String key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// The IV is bytes 0 to 11 of the data. Data shorter than that cannot hold an IV and is
		// rejected here.
		cipher.init(Cipher.DECRYPT_MODE, aesKey(key), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
		return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
	}

	/**
	 * A one-way, deterministic form of {@code text} under {@code key}
	 * (HMAC-SHA256, Base64), for storing a sign-in password and comparing it
	 * at the next sign-in.
	 */
	public static String encryptNonSSL(String text, String key) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	private static SecretKeySpec aesKey(String key) throws GeneralSecurityException {
		// Any key text gives 32 digest bytes, so the key is always AES-256.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(digest, "AES");
	}
}
