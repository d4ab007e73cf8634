/*
 * Stand-in for an outside helper that no registry serves: it only makes the random identifiers
 * that the mechanisms use as nonces.
 */
package com.antepo.utils;

import java.security.SecureRandom;

import org.apache.commons.codec.binary.Hex;

public class UniqueId {

	private static final SecureRandom random = new SecureRandom();

	/**
	 * Returns a fresh random identifier: hex digits only, so it can stand inside a quoted
	 * directive.
	 */
	public static String getIdentifier() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		return Hex.encodeHexString(bytes);
	}
}
