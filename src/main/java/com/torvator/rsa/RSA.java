/*
 * Wraps Bouncy Castle RSA for the API: the constructor prepares a 2048-bit key generator,
 * GenerateKeyPair returns both keys as hex of their encoded bytes, and encrypt and decrypt take a
 * key tag and hex key and run one PKCS#1 v1.5 block. Keys and ciphertext cross the JSON boundary
 * as hex through B2H and H2B. Failures are logged and become null or empty results instead of
 * exceptions.
 */
package com.torvator.rsa;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.BigIntegers;
import org.json.JSONException;
import org.json.JSONObject;

public class RSA {

	private SecureRandom random = null;
	private KeyPairGenerator generator = null;

	public RSA() {

		random = new SecureRandom();
		// Registering the "BC" provider must come before getInstance below; adding a provider that
		// is already installed does nothing, so constructing RSA repeatedly is fine.
		Security.addProvider(new BouncyCastleProvider());

		try {
			generator = KeyPairGenerator.getInstance("RSA", "BC");
			generator.initialize(2048, random);
		} catch (NoSuchAlgorithmException e) {
			MyUtils.logging( String.format("%s", e.toString()) );
		} catch (NoSuchProviderException e) {
			MyUtils.logging( String.format("%s", e.toString()) );
		}
	}
	
	/**
	 * Reads the bytes as an unsigned number, so the hex is lowercase and leading zero bytes and
	 * nibbles vanish: {0x00, 0x0f} gives "f".
	 */
	public String B2H(byte[] bytes) {
		// bytes to hex			
		return new BigInteger(1, bytes).toString(16);
	}
	
	/**
	 * Inverse of B2H: "f" gives {0x0f}, and asUnsignedByteArray omits the sign byte BigInteger
	 * adds for a set top bit, so "ff" gives {0xff} rather than {0x00, 0xff}.
	 */
	public byte[] H2B(String hexText) {
		// hex to bytes			
		return BigIntegers.asUnsignedByteArray(new BigInteger(hexText, 16));
	}

	public JSONObject GenerateKeyPair() {
		
		JSONObject result = new JSONObject();
		
		try {
			KeyPair pair = generator.generateKeyPair();

			Key pubKey = pair.getPublic();
			Key privKey = pair.getPrivate();
			
			// Encoded keys are DER sequences starting with 0x30, so B2H loses no leading zero and
			// H2B rebuilds the exact bytes.
			result.put( MyUtils.KEY_TAG_PUBLIC, B2H( pubKey.getEncoded() ) );
			result.put( MyUtils.KEY_TAG_PRIVATE, B2H( privKey.getEncoded() ) );
			
		} catch (JSONException e) {
			MyUtils.logging( String.format("%s", e.toString()) );
		}
		return result;
	}

	public String encrypt( String KEY_TAG, String KeyHEX, String inputData) {
		
		String encryptedData = null;
		try {
			
			Security.addProvider(new BouncyCastleProvider());
			AsymmetricBlockCipher cipher = new RSAEngine();
			cipher = new PKCS1Encoding(cipher);		

			if( KEY_TAG.equals(MyUtils.KEY_TAG_PUBLIC) ) {
				// PublicKeyFactory expects X.509 SubjectPublicKeyInfo bytes and PrivateKeyFactory
				// PKCS#8 bytes, the forms GenerateKeyPair emits.
				AsymmetricKeyParameter mKey   = PublicKeyFactory.createKey( H2B( KeyHEX ) );					
				cipher.init(true, mKey);		
			}
			else if( KEY_TAG.equals(MyUtils.KEY_TAG_PRIVATE) ) {		
				AsymmetricKeyParameter mKey	= PrivateKeyFactory.createKey( H2B( KeyHEX ) ); 					
				cipher.init(true, mKey);
			}
			
			// getBytes uses the platform default charset; PKCS#1 padding takes 11 bytes, so with a
			// 2048-bit key more than 245 input bytes make processBlock throw and null is returned.
			byte[] messageBytes = inputData.getBytes();
			byte[] cipherBytes = cipher.processBlock(messageBytes, 0, messageBytes.length);
			encryptedData = B2H( cipherBytes );

		} catch (Exception e) {
			MyUtils.logging( String.format("%s", e.toString()) );
		}
		
		return encryptedData;
	}

	public String decrypt( String KEY_TAG, String KeyHEX, String encryptedData ) {
		
		String outputData = null;
		try {
			
			Security.addProvider(new BouncyCastleProvider());
			AsymmetricBlockCipher cipher = new RSAEngine();
			cipher = new PKCS1Encoding(cipher);

			if( KEY_TAG.equals(MyUtils.KEY_TAG_PUBLIC) ) {
				AsymmetricKeyParameter mKey   = PublicKeyFactory.createKey( H2B( KeyHEX ) );					
				cipher.init(false, mKey);		
			}
			else if( KEY_TAG.equals(MyUtils.KEY_TAG_PRIVATE) ) {
				AsymmetricKeyParameter mKey   = PrivateKeyFactory.createKey( H2B( KeyHEX ) );					
				cipher.init(false, mKey);
			}

			byte[] cipherBytes = H2B( encryptedData );
			byte[] plainBytes = cipher.processBlock(cipherBytes, 0, cipherBytes.length);
			// Uses the platform default charset, matching the getBytes in encrypt only when both
			// run with the same default.
			outputData = new String( plainBytes );
			
		} catch (Exception e) {
			MyUtils.logging( String.format("%s", e.toString()) );
		}
		
		return outputData;
	}
	
	/**
	 * Returns "" when the tag is neither constant or the JSON lacks that key, logging the
	 * JSONException in the latter case.
	 */
	public String GET_RSA_KEY( JSONObject KEY_JSON, String KEY_TAG ) {
		
		String KEY_HEX = "";
		try {
			
			if( KEY_TAG.equals(MyUtils.KEY_TAG_PUBLIC) ) {
				KEY_HEX =  KEY_JSON.getString( MyUtils.KEY_TAG_PUBLIC );
			}
			else if( KEY_TAG.equals(MyUtils.KEY_TAG_PRIVATE) ) {
				KEY_HEX = KEY_JSON.getString( MyUtils.KEY_TAG_PRIVATE );
			}
			
		} catch (JSONException e) {
			MyUtils.logging( String.format("%s", e.toString()) );
		}
		return KEY_HEX;
	}
}
