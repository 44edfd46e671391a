package pt.melbenex.noipupdater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps the NO-IP password encrypted in the preferences: AES in CBC mode with a fixed key and IV,
 * stored as hex text.
 */
public class MCrypt {

	private static final String KEY = "n0IpUpd4t3rK3y16";
	private static final String IV = "n0IpUpd4t3r1v016";

	public String encrypt(String text) throws Exception {
		byte[] encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(
				text.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : encrypted) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/*
	 * Throws on text that is not a stored password: bad hex, wrong length or bad padding.
	 */
	public byte[] decrypt(String code) throws Exception {
		byte[] encrypted = new byte[code.length() / 2];
		for (int i = 0; i < encrypted.length; i++) {
			encrypted[i] = (byte) Integer.parseInt(
					code.substring(2 * i, 2 * i + 2), 16);
		}
		return cipher(Cipher.DECRYPT_MODE).doFinal(encrypted);
	}

	private Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(KEY.getBytes("UTF-8"), "AES"),
				new IvParameterSpec(IV.getBytes("UTF-8")));
		return cipher;
	}
}
