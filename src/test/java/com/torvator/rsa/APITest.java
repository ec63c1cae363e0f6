/*
 * Runs API.main in this JVM with one JSON request as its only argument and reads the answer back
 * from captured stdout. Key tests round-trip text through the four encrypt and decrypt requests
 * using the pair that KEYGEN prints. TTS tests put a one-connection loopback server on a thread,
 * record the request line API sends, reply with a header line and wave bytes, then check the file
 * API was told to write. Every helper goes through run, which swaps the process-wide System.out
 * for the length of one call.
 */
package com.torvator.rsa;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * With a separate thread the test fails once 30 seconds pass, even if it is stuck in a blocking
 * socket read.
 */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class APITest {

	@TempDir
	Path dir;

	/**
	 * Restoring stdout in finally keeps later output out of the buffer when main throws. Trim
	 * strips the trailing newline, and a request that prints nothing comes back as the empty
	 * string.
	 */
	private static String run(JSONObject request) {
		PrintStream stdout = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Autoflush pushes each println into captured before toString reads it.
		System.setOut(new PrintStream(captured, true));
		try {
			API.main(new String[] { request.toString() });
		} finally {
			System.setOut(stdout);
		}
		return captured.toString().trim();
	}

	private static JSONObject keygen() {
		return new JSONObject(run(new JSONObject().put("request", "KEYGEN")));
	}

	/**
	 * The whole KEYGEN answer goes in as RSA_KEY, so both halves travel with every request.
	 * Encrypt and decrypt answers both carry their result under PLAIN_DATA.
	 */
	private static JSONObject crypt(String request, JSONObject key, String data) {
		return new JSONObject(run(new JSONObject().put("request", request).put("RSA_KEY", key).put("DATA", data)));
	}

	@Test
	void keygenPrintsBothKeysAsHex() throws Exception {
		JSONObject key = keygen();
		// The lengths are only lower bounds: a 2048-bit public key in X.509 DER form is about 294
		// bytes, roughly 588 hex digits. The pattern also demands lowercase.
		assertTrue(key.getString(MyUtils.KEY_TAG_PUBLIC).matches("[0-9a-f]{200,}"));
		assertTrue(key.getString(MyUtils.KEY_TAG_PRIVATE).matches("[0-9a-f]{600,}"));
		byte[] der = HexFormat.of().parseHex(key.getString(MyUtils.KEY_TAG_PUBLIC));
		// Parsing the hex as X.509 shows the public half is a DER SubjectPublicKeyInfo, not raw
		// modulus bytes.
		RSAPublicKey pub = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
		assertEquals(2048, pub.getModulus().bitLength());
	}

	@Test
	void encryptedTextComesBackWithTheOtherKeyOfThePair() {
		JSONObject key = keygen();
		// Hangul characters check that multi-byte UTF-8 survives the round trip.
		String text = "Hello, RSA 안녕";
		String cipher = crypt("ENCRYPT_PUBLIC", key, text).getString("PLAIN_DATA");
		assertNotEquals(text, cipher);
		assertEquals(text, crypt("DECRYPT_PRIVATE", key, cipher).getString("PLAIN_DATA"));
		// The same pair must also work in reverse, with the private key encrypting and the public
		// key decrypting.
		cipher = crypt("ENCRYPT_PRIVATE", key, text).getString("PLAIN_DATA");
		assertEquals(text, crypt("DECRYPT_PUBLIC", key, cipher).getString("PLAIN_DATA"));
	}

	@Test
	void wrongKeyOrMissingRequestGivesNoAnswer() {
		String cipher = crypt("ENCRYPT_PUBLIC", keygen(), "secret").getString("PLAIN_DATA");
		// Each keygen call makes a fresh pair, so this private key does not match. API still
		// prints a JSON object, only without PLAIN_DATA.
		assertFalse(crypt("DECRYPT_PRIVATE", keygen(), cipher).has("PLAIN_DATA"));
		// With no request field API prints nothing, so run returns the empty string rather than
		// JSON.
		assertEquals("", run(new JSONObject().put("DATA", "secret")));
	}

	// Plays the TTS server for one connection: keeps the request line, answers header and data in packets.
	private Path tts(JSONObject header, byte[] wave, int packet, AtomicReference<String> requestLine) throws Exception {
		Path file = dir.resolve("out.wav");
		// Port 0 lets the system pick a free port, and a backlog of 1 suffices for the single
		// connection.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread peer = new Thread(() -> {
				try (Socket s = server.accept()) {
					// Only the first line is kept, and the TTS test parses it as the request JSON.
					requestLine.set(new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine());
					OutputStream out = s.getOutputStream();
					// The header is one newline-terminated JSON line, and the wave bytes follow
					// directly on the same stream.
					out.write((header.toString() + "\n").getBytes(StandardCharsets.UTF_8));
					// For example, 1000 bytes in packets of 256 go out as 256, 256, 256 and 232,
					// each flushed separately so API sees them arrive in pieces.
					for (int i = 0; i < wave.length; i += packet) {
						out.write(wave, i, Math.min(packet, wave.length - i));
						out.flush();
					}
				} catch (Exception e) {
					// Storing the exception text means a test that parses the line as JSON fails
					// with this text.
					requestLine.set(e.toString());
				}
			});
			peer.start();
			// run returns only after API.main finishes, so the file is complete or absent when the
			// caller checks it.
			run(new JSONObject().put("request", "TTS").put("TTS_TEXT", "안녕 speech")
					.put("TTS_SERVER_IP", "127.0.0.1").put("TTS_SERVER_PORT", server.getLocalPort())
					.put("TTS_RESULT_FILE", file.toString()));
			// The join is bounded at five seconds. Closing server afterwards makes a still-waiting
			// accept throw, which the peer catches.
			peer.join(5000);
		}
		return file;
	}

	@Test
	void ttsSavesTheWaveTheServerSends() throws Exception {
		byte[] wave = new byte[1000];
		// The product i*7 wraps when cast to byte (i=40 gives 280, stored as 24), so neighbouring
		// packets differ and a dropped or reordered packet changes the array.
		for (int i = 0; i < wave.length; i++) wave[i] = (byte) (i * 7);
		AtomicReference<String> line = new AtomicReference<>();
		JSONObject header = new JSONObject().put("RESPOND", "SUCCESS_TTS_GENERATION")
				.put("WAVE_DATA_PACKET_SIZE", 256).put("WAVE_DATA_TOTAL_LENGTH", wave.length);
		Path file = tts(header, wave, 256, line);
		JSONObject request = new JSONObject(line.get());
		assertEquals("R2P_GET_TTS", request.getString("COMMAND"));
		assertEquals("안녕 speech", request.getString("R2P_TTS_TEXT"));
		assertArrayEquals(wave, Files.readAllBytes(file));
	}

	@Test
	void ttsWritesNoFileOnFailureOrBadPacketSize() throws Exception {
		byte[] wave = new byte[10];
		JSONObject failed = new JSONObject().put("RESPOND", "FAIL_TTS_GENERATION");
		// The returned path exists only if API wrote it, so a FAIL header must leave no file.
		assertFalse(Files.exists(tts(failed, wave, 10, new AtomicReference<>())));
		JSONObject noPacket = new JSONObject().put("RESPOND", "SUCCESS_TTS_GENERATION")
				.put("WAVE_DATA_PACKET_SIZE", 0).put("WAVE_DATA_TOTAL_LENGTH", wave.length);
		// A header packet size of 0 must produce no file, even though the peer still sends the 10
		// bytes.
		assertFalse(Files.exists(tts(noPacket, wave, 10, new AtomicReference<>())));
	}
}
