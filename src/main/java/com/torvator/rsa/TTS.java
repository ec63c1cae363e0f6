package com.torvator.rsa;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class TTS {
	private static byte[] toBytes(char[] chars) {
		CharBuffer charBuffer = CharBuffer.wrap(chars);
		ByteBuffer byteBuffer = Charset.forName("ISO-8859-1").encode(charBuffer); // each char back to its byte
		byte[] bytes = Arrays.copyOfRange(byteBuffer.array(),
				byteBuffer.position(), byteBuffer.limit());
		Arrays.fill(charBuffer.array(), '\u0000');
		Arrays.fill(byteBuffer.array(), (byte) 0);
		return bytes;
	}

	public static void PROCESS_( JSONObject JSON_TTS_REQUEST ) {
		Socket s = null;
		try {

			if( JSON_TTS_REQUEST.getString("request").equals("TTS") ) {
				//Compose the request package for TTS service
				JSONObject JSON_TTS_RELAY = new JSONObject();
				JSON_TTS_RELAY.put("COMMAND", "R2P_GET_TTS");                                             // Command to be sent to TTS
				JSON_TTS_RELAY.put("R2P_TTS_TEXT", JSON_TTS_REQUEST.getString("TTS_TEXT"));   // Text to be sent to TTS
				String TTS_SERVER_IP = JSON_TTS_REQUEST.getString("TTS_SERVER_IP"); // IP of TTS
				int TTS_SERVER_PORT = JSON_TTS_REQUEST.getInt("TTS_SERVER_PORT"); // Port of TTS
				String TTS_RESULT_FILE = JSON_TTS_REQUEST.getString("TTS_RESULT_FILE"); // WAV file to be saved
				
				String STR_JSON_REQUEST = JSON_TTS_RELAY.toString() + "\n"; //Convert request to string
				MyUtils.logging(String.format("STR_JSON_REQUEST %s", STR_JSON_REQUEST));

				// Send request via socket
				s = new Socket( TTS_SERVER_IP, TTS_SERVER_PORT);
				OutputStreamWriter request = new OutputStreamWriter( s.getOutputStream(),"UTF-8"); // UTF-8로 설정
				request.write(STR_JSON_REQUEST);
				request.flush();

				// Read respond via respond buffer INPUT STREAM READER
				BufferedReader respond = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1")); // one char a byte
				
				//Parsing the respond (first row)
				String JSON_STR_RESULT_HEADER = respond.readLine();
				MyUtils.logging(String.format("JSON_RESULT_HEADER %s", JSON_STR_RESULT_HEADER));
				System.out.print(String.format("JSON_RESULT_HEADER %s", JSON_STR_RESULT_HEADER));
				
				JSONObject JSON_RESULT_HEADER = new JSONObject(JSON_STR_RESULT_HEADER);
				if (JSON_RESULT_HEADER.getString("RESPOND")
						.equals("SUCCESS_TTS_GENERATION")) {

					int WAVE_DATA_PACKET_SIZE = JSON_RESULT_HEADER
							.getInt("WAVE_DATA_PACKET_SIZE");
					int WAVE_DATA_TOTAL_LENGTH = JSON_RESULT_HEADER
							.getInt("WAVE_DATA_TOTAL_LENGTH");
					if (WAVE_DATA_PACKET_SIZE <= 0 || WAVE_DATA_TOTAL_LENGTH < 0) {
						throw new IOException("Invalid WAVE data size in TTS response");
					}

					CharArrayWriter WAV_DATA = new CharArrayWriter();
					char BUFFER[] = new char[Math.min(WAVE_DATA_PACKET_SIZE, WAVE_DATA_TOTAL_LENGTH)];

					int INDEX_DATA = 0;
					while (INDEX_DATA < WAVE_DATA_TOTAL_LENGTH) {
						int DATA_CNT = respond.read(BUFFER, 0,
								Math.min(BUFFER.length, WAVE_DATA_TOTAL_LENGTH - INDEX_DATA));
						// stream ended before the announced length arrived
						if (DATA_CNT < 0) break;
						WAV_DATA.write(BUFFER, 0, DATA_CNT);
						INDEX_DATA += DATA_CNT;
					}

					FileOutputStream file_out = new FileOutputStream(TTS_RESULT_FILE); // open file
					file_out.write(toBytes(WAV_DATA.toCharArray())); // write file
					file_out.close();
				}

				// 끝
				respond.close();
				request.close();
				s.close();

			}
		} catch (JSONException e) {
			MyUtils.logging( String.format("TTS.PROCESS %s", e.toString()) );
		} catch (UnknownHostException e) {
			MyUtils.logging( String.format("TTS.PROCESS %s", e.toString()) );
		} catch (IOException e) {
			MyUtils.logging( String.format("TTS.PROCESS %s", e.toString()) );
		} finally {
			try {
				if (s != null) s.close(); // closes its streams too, after an error as well
			} catch (IOException e) {
				MyUtils.logging( String.format("TTS.PROCESS %s", e.toString()) );
			}
		}
	}	
	
	public static void PROCESS( JSONObject JSON_TTS_REQUEST ) {
		Socket s = null;
		try {

			if( JSON_TTS_REQUEST.getString("request").equals("TTS") ) {
				//Compose the request package for TTS service
				JSONObject JSON_TTS_RELAY = new JSONObject();
				JSON_TTS_RELAY.put("COMMAND", "R2P_GET_TTS");                                             // Command to be sent to TTS
				JSON_TTS_RELAY.put("R2P_TTS_TEXT", JSON_TTS_REQUEST.getString("TTS_TEXT"));   // Text to be sent to TTS
				String TTS_SERVER_IP = JSON_TTS_REQUEST.getString("TTS_SERVER_IP"); // IP of TTS
				int TTS_SERVER_PORT = JSON_TTS_REQUEST.getInt("TTS_SERVER_PORT"); // Port of TTS
				String TTS_RESULT_FILE = JSON_TTS_REQUEST.getString("TTS_RESULT_FILE"); // WAV file to be saved
				
				String STR_JSON_REQUEST = JSON_TTS_RELAY.toString() + "\n"; //Convert request to string
				MyUtils.logging(String.format("STR_JSON_REQUEST %s", STR_JSON_REQUEST));

				// Send request via socket
				s = new Socket( TTS_SERVER_IP, TTS_SERVER_PORT);
				OutputStreamWriter request = new OutputStreamWriter( s.getOutputStream(),"UTF-8"); // UTF-8로 설정
				request.write(STR_JSON_REQUEST);
				request.flush();

				// Read respond via raw socket input stream
				InputStream respond = s.getInputStream();
				
				//Parsing the respond (first row)
				StringBuffer sb=new StringBuffer();			
				for( int int_c = 0 ; ( int_c = respond.read() ) >= 0 ;) {			
					char c = (char)int_c;
					if ( c == '\n' ) break;
					if ( c == -1 ) break;
					sb.append(c);
				}				
				MyUtils.logging(String.format("JSON_RESULT_HEADER %s", sb.toString()));
				System.out.print(String.format("JSON_RESULT_HEADER %s", sb.toString()));
				
				JSONObject JSON_RESULT_HEADER = new JSONObject(sb.toString());
				if (JSON_RESULT_HEADER.getString("RESPOND").equals("SUCCESS_TTS_GENERATION") ) 
				{
					int WAVE_DATA_PACKET_SIZE = JSON_RESULT_HEADER.getInt("WAVE_DATA_PACKET_SIZE");
					int WAVE_DATA_TOTAL_LENGTH = JSON_RESULT_HEADER.getInt("WAVE_DATA_TOTAL_LENGTH");
					if (WAVE_DATA_PACKET_SIZE <= 0 || WAVE_DATA_TOTAL_LENGTH < 0) {
						throw new IOException("Invalid WAVE data size in TTS response");
					}

					ByteArrayOutputStream WAV_DATA = new ByteArrayOutputStream();
					byte BUFFER[] = new byte[Math.min(WAVE_DATA_PACKET_SIZE, WAVE_DATA_TOTAL_LENGTH)];
					int INDEX_DATA = 0;
					while (INDEX_DATA < WAVE_DATA_TOTAL_LENGTH) {
						
						int DATA_CNT = respond.read(BUFFER, 0,
								Math.min(BUFFER.length, WAVE_DATA_TOTAL_LENGTH - INDEX_DATA));
						// stream ended before the announced length arrived
						if (DATA_CNT < 0) break;
						
						WAV_DATA.write(BUFFER, 0, DATA_CNT);
						INDEX_DATA += DATA_CNT;
					}
					FileOutputStream file_out = new FileOutputStream(TTS_RESULT_FILE); // open file																						
					file_out.write(WAV_DATA.toByteArray());//write file
					file_out.close();
				}

				// 끝
				respond.close();
				request.close();
				s.close();

			}
		} catch (JSONException e) {
			MyUtils.logging( String.format("TTS.PROCESS %s", e.toString()) );
		} catch (UnknownHostException e) {
			MyUtils.logging( String.format("TTS.PROCESS %s", e.toString()) );
		} catch (IOException e) {
			MyUtils.logging( String.format("TTS.PROCESS %s", e.toString()) );
		} finally {
			try {
				if (s != null) s.close(); // closes its streams too, after an error as well
			} catch (IOException e) {
				MyUtils.logging( String.format("TTS.PROCESS %s", e.toString()) );
			}
		}
	}	
}
