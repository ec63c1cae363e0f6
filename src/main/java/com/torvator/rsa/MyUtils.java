/*
 * Holds the JSON field names for the two halves of a key pair, plus the stderr logger.
 */
package com.torvator.rsa;

public class MyUtils {

	public static final String KEY_TAG_PUBLIC = "PUBLIC_KEY";
	public static final String KEY_TAG_PRIVATE = "PRIVATE_KEY";

	// stdout carries the JSON answer, so the log goes to stderr
	public static void logging(String message) {
		System.err.println(message);
	}
}
