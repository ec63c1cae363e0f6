// Stand-in for the TTS server that TTS.PROCESS talks to (the real one is outside code that can't be had here).
// It speaks the same protocol: one UTF-8 JSON line in, {"COMMAND":"R2P_GET_TTS","R2P_TTS_TEXT":...};
// one JSON header line out, then the WAV that espeak-ng makes of the text, in packets.
// Run: java -cp target/rsa-1.0.jar stubs/TtsServer.java PORT
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class TtsServer {

	static final int PACKET_SIZE = 4096;

	public static void main(String[] args) throws Exception {
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
			System.err.println("TTS stand-in listening on " + server.getLocalSocketAddress());
			while (true) {
				try (Socket s = server.accept()) {
					serve(s);
				} catch (Exception e) {
					System.err.println("TTS stand-in: " + e);
				}
			}
		}
	}

	static void serve(Socket s) throws Exception {
		String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
		JSONObject request = new JSONObject(line);
		byte[] wave = null;
		if ("R2P_GET_TTS".equals(request.optString("COMMAND"))) {
			wave = speak(request.getString("R2P_TTS_TEXT"));
		}
		JSONObject header = new JSONObject();
		if (wave == null) {
			header.put("RESPOND", "FAIL_TTS_GENERATION");
		} else {
			header.put("RESPOND", "SUCCESS_TTS_GENERATION");
			header.put("WAVE_DATA_PACKET_SIZE", PACKET_SIZE);
			header.put("WAVE_DATA_TOTAL_LENGTH", wave.length);
		}
		OutputStream out = s.getOutputStream();
		out.write((header.toString() + "\n").getBytes(StandardCharsets.UTF_8));
		for (int i = 0; wave != null && i < wave.length; i += PACKET_SIZE) {
			out.write(wave, i, Math.min(PACKET_SIZE, wave.length - i));
		}
		out.flush();
	}

	// The WAV that espeak-ng makes of the text (given on its stdin), or null where it fails.
	static byte[] speak(String text) {
		try {
			Process p = new ProcessBuilder("espeak-ng", "--stdout").redirectError(ProcessBuilder.Redirect.INHERIT).start();
			try (OutputStream in = p.getOutputStream()) {
				in.write(text.getBytes(StandardCharsets.UTF_8));
			}
			byte[] wave = p.getInputStream().readAllBytes();
			return p.waitFor() == 0 && wave.length > 0 ? wave : null;
		} catch (Exception e) {
			System.err.println("TTS stand-in: espeak-ng: " + e);
			return null;
		}
	}
}
