/*
 * Hashes the text's platform-default-charset bytes with SHA-256 and returns the 32-byte digest as
 * 44 Base64 characters without line wrapping. The input text is written to the debug log first.
 */
package com.dalvirel.android.sdk;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHAUtil {
	public static String hash256Base64(String text) throws NoSuchAlgorithmException {
		LogUtil.debug("Hashing and encoding: " + text);
		
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		sha.update(text.getBytes());
    	
    	return Base64.encodeToString(sha.digest(), Base64.NO_WRAP);
    }
}
