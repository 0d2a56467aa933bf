package es.selbezo.pret.c200.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Sello del fichero de salida: resumen de todos los bytes del fichero,
 * expresado en 12 caracteres ASCII.
 */
public class Sello {

	private static final String HEX = "0123456789ABCDEF";

	private final MessageDigest resumen;

	public Sello() {
		try {
			resumen = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Añade bytes al sello.
	 * @param buf bytes
	 * @param off posición del primero
	 * @param len número de bytes
	 */
	public void update(byte[] buf, int off, int len) {
		resumen.update(buf, off, len);
	}

	/**
	 * Calcula el sello de todos los bytes dados.
	 * @return 12 caracteres hexadecimales
	 */
	public String sellar() {
		// digest() also resets the MessageDigest, so a second sellar() seals only the bytes added
		// after the first call.
		byte[] hash = resumen.digest();
		StringBuilder sello = new StringBuilder(12);
		// Only the first 6 bytes of the SHA-256 hash are kept: 6 bytes at 2 hex digits each give
		// the 12 characters.
		for (int i = 0; i < 6; i++) {
			sello.append(HEX.charAt((hash[i] >> 4) & 0xF)).append(HEX.charAt(hash[i] & 0xF));
		}
		return sello.toString();
	}
}
