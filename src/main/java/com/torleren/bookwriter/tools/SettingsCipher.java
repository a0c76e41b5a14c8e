/*
 * Turns settings text into its stored one-line form and back. encrypt encodes the text as UTF-8,
 * runs it through apply in encrypt mode and Base64 encodes the result without line breaks; decrypt
 * reverses those steps. apply builds a new Cipher on every call and turns any
 * GeneralSecurityException into IllegalArgumentException, so callers handle one unchecked
 * exception.
 */
package com.torleren.bookwriter.tools;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The settings file format: the "a|b|c" settings text, AES encrypted with a fixed app key and
 * Base64 encoded on one line. It only keeps the file from being read at a glance.
 */
final class SettingsCipher {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final byte[] KEY = "Settings.dat key".getBytes(UTF8);

	static String encrypt(String text) {
		return Base64.encodeToString(apply(Cipher.ENCRYPT_MODE, text.getBytes(UTF8)), Base64.NO_WRAP);
	}

	/**
	 * Surrounding whitespace, such as the line break readFileText adds, is ignored. Text that is
	 * not Base64 or was not written by encrypt throws IllegalArgumentException.
	 */
	static String decrypt(String text) {
		return new String(apply(Cipher.DECRYPT_MODE, Base64.decode(text.trim(), Base64.DEFAULT)), UTF8);
	}

	private static byte[] apply(int mode, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(KEY, "AES"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
