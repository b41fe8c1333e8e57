/*
 * Both overloads delegate to android.util.Base64 with the DEFAULT flag; malformed input makes it
 * throw IllegalArgumentException.
 */
package com.talnora.android.followme;

/**
 * Decodes the Base64 text of the show data's keys and encrypted JSON (standard alphabet, line
 * breaks allowed).
 */
public class Base64 {

	public static byte[] decode(byte[] input) {
		return android.util.Base64.decode(input, android.util.Base64.DEFAULT);
	}

	public static byte[] decode(String input) {
		return android.util.Base64.decode(input, android.util.Base64.DEFAULT);
	}
}
