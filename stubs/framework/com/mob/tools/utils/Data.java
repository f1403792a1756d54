// Stand-in for the host framework's data helper (com.mob.tools.utils.Data): AES, MD5 and URL
// encoding as this library calls them.
package com.mob.tools.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Data {

	/** AES/ECB/PKCS5Padding; the key is its UTF-8 bytes cut or zero-padded to 16. */
	public static byte[] AES128Encode(String key, String text) throws Throwable {
		byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
		return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
	}

	/** Lower-case hex MD5 of the UTF-8 bytes; null when text is null. */
	public static String MD5(String text) {
		if (text == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String urlEncode(String text, String enc) {
		try {
			return URLEncoder.encode(text, enc);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
}
