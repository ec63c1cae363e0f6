/*
 * Reads one JSON request from the first argument and dispatches on its "request" field: "TTS" goes
 * to TTS.PROCESS, "KEYGEN" prints a new hex key pair, and the ENCRYPT_/DECRYPT_ variants pick the
 * key named by the suffix from "RSA_KEY" and print the result. JSON errors are only logged.
 */
package com.torvator.rsa;

import org.json.JSONException;
import org.json.JSONObject;

public class API {

	public static void main(String[] args) {
		
		try {
			
			String strRequest = args[0];
			JSONObject json_Request = new JSONObject(strRequest);
			String request = json_Request.getString("request");
			
			String result = "";
			// This branch skips the println below, so TTS writes nothing to standard output here.
			if( request.equals("TTS")) {
				TTS.PROCESS(json_Request);
			}
			else {
				RSA mRSA = new RSA();
				if( request.equals("KEYGEN") ) {
					result = mRSA.GenerateKeyPair().toString();
				}
				else if( request.startsWith("DECRYPT") || request.startsWith("ENCRYPT") ) {	
					
					JSONObject KEY_JSON = (JSONObject)json_Request.get("RSA_KEY");
					String DATA = json_Request.getString("DATA");
					
					// Stays empty when a name passes the prefix test but matches no branch, so
					// ENCRYPT_X prints {"PLAIN_DATA":""}.
					String data_PLAIN = "";
					
					if( request.equals("DECRYPT_PUBLIC") ) {
						data_PLAIN =  mRSA.decrypt( MyUtils.KEY_TAG_PUBLIC, mRSA.GET_RSA_KEY(KEY_JSON, MyUtils.KEY_TAG_PUBLIC) , DATA );
					}
					else if( request.equals("DECRYPT_PRIVATE") ) {
						data_PLAIN =  mRSA.decrypt( MyUtils.KEY_TAG_PRIVATE, mRSA.GET_RSA_KEY(KEY_JSON, MyUtils.KEY_TAG_PRIVATE) , DATA );
					}
					else if( request.equals("ENCRYPT_PUBLIC") ) {
						data_PLAIN =  mRSA.encrypt( MyUtils.KEY_TAG_PUBLIC, mRSA.GET_RSA_KEY(KEY_JSON, MyUtils.KEY_TAG_PUBLIC) , DATA );
					}
					else if( request.equals("ENCRYPT_PRIVATE") ) {
						data_PLAIN =  mRSA.encrypt( MyUtils.KEY_TAG_PRIVATE, mRSA.GET_RSA_KEY(KEY_JSON, MyUtils.KEY_TAG_PRIVATE) , DATA );
					}
					
					JSONObject json_result = new JSONObject();
	        		// Encrypted hex is also returned under PLAIN_DATA; a null result from a failed
	        		// call makes org.json drop the key, printing {}.
	        		json_result.put("PLAIN_DATA", data_PLAIN);	        		
	        		result = json_result.toString();
				}
				System.out.println(result);
			}
			
		} catch (JSONException e) {
			MyUtils.logging( String.format("API %s", e.toString()) );
		}
	}
}
