/*
 * Answers a few VOICEVOX engine routes on a loopback port and records each synthesis as
 * styleId:text, which syntheses() returns as a copy.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a VOICEVOX engine on a loopback port: the version, three speakers, audio queries and
 * a synthesis whose 24 kHz 16-bit mono WAV has one short tone per character of the text (no speech).
 * Runs on its own with {@code java standin.VoicevoxEngineStandIn PORT}.
 */
public final class VoicevoxEngineStandIn implements AutoCloseable {
	private static final String SPEAKERS = "[{\"name\":\"No.7\",\"styles\":[{\"name\":\"アナウンス\",\"id\":30}]},"
			+ "{\"name\":\"四国めたん\",\"styles\":[{\"name\":\"ノーマル\",\"id\":2}]},"
			+ "{\"name\":\"玄野武宏\",\"styles\":[{\"name\":\"ノーマル\",\"id\":11}]}]";
	private static final Set<Integer> STYLE_IDS = Set.of(30, 2, 11);
	private static final int SAMPLE_RATE = 24_000;
	private static final int TONE_MILLIS = 90;
	private static final int GAP_MILLIS = 30;

	private final HttpServer server;
	private final List<String> syntheses = new CopyOnWriteArrayList<>();

	private VoicevoxEngineStandIn(int port) throws IOException {
		// Small answers would otherwise wait on Nagle's algorithm and delayed ACKs.
		System.setProperty("sun.net.httpserver.nodelay", "true");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/version", exchange -> answer(exchange, 200, "\"0.0.0-standin\""));
		server.createContext("/speakers", exchange -> answer(exchange, 200, SPEAKERS));
		server.createContext("/audio_query", exchange -> {
			final Map<String, String> query = query(exchange);
			if (!knownStyle(query)) {
				answer(exchange, 422, "{\"detail\":\"unknown speaker\"}");
				return;
			}
			// The real engine's audio query also carries accent phrases, pitch, intonation, volume
			// and output settings, and its kana field holds a reading notation; this stub returns
			// only kana, set to the raw text, and speedScale.
			final JsonObject audioQuery = new JsonObject();
			audioQuery.addProperty("kana", query.getOrDefault("text", ""));
			audioQuery.addProperty("speedScale", 1.0);
			answer(exchange, 200, audioQuery.toString());
		});
		server.createContext("/synthesis", exchange -> {
			final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			final Map<String, String> query = query(exchange);
			if (!knownStyle(query)) {
				answer(exchange, 422, "{\"detail\":\"unknown speaker\"}");
				return;
			}
			// Only kana is read from the posted query, whereas the real engine synthesizes from
			// the query's accent phrases and scales, so other edits to the query change nothing
			// here.
			final String text = JsonParser.parseString(body).getAsJsonObject().get("kana").getAsString();
			syntheses.add(query.get("speaker") + ":" + text);
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			answer(exchange, 200, toneWav(text));
		});
		server.start();
	}

	public static VoicevoxEngineStandIn start(int port) throws IOException {
		return new VoicevoxEngineStandIn(port);
	}

	public static void main(String[] args) throws IOException {
		final VoicevoxEngineStandIn engine = start(Integer.parseInt(args[0]));
		System.out.println("VOICEVOX engine stand-in at " + engine.endpoint());
	}

	public String endpoint() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Every synthesis so far, as "styleId:text". */
	public List<String> syntheses() {
		return List.copyOf(syntheses);
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private static boolean knownStyle(Map<String, String> query) {
		try {
			return STYLE_IDS.contains(Integer.parseInt(query.getOrDefault("speaker", "")));
		} catch (NumberFormatException exception) {
			return false;
		}
	}

	private static Map<String, String> query(HttpExchange exchange) {
		final Map<String, String> values = new HashMap<>();
		final String raw = exchange.getRequestURI().getRawQuery();
		if (raw == null) return values;
		for (String pair : raw.split("&")) {
			final int equals = pair.indexOf('=');
			if (equals > 0) values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
		}
		return values;
	}

	private static byte[] toneWav(String text) {
		final int characters = Math.max(1, text.codePointCount(0, text.length()));
		final int frames = characters * (TONE_MILLIS + GAP_MILLIS) * SAMPLE_RATE / 1000;
		final ByteBuffer wav = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + frames * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
		wav.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
		wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(frames * 2);
		final int[] codePoints = text.isEmpty() ? new int[] {'a'} : text.codePoints().toArray();
		final int framesPerCharacter = (TONE_MILLIS + GAP_MILLIS) * SAMPLE_RATE / 1000;
		final int toneFrames = TONE_MILLIS * SAMPLE_RATE / 1000;
		for (int frame = 0; frame < frames; frame++) {
			final int character = frame / framesPerCharacter;
			final int offset = frame % framesPerCharacter;
			final double frequency = 300 + codePoints[character] % 40 * 15;
			final double sample = offset < toneFrames ? 0.4 * Math.sin(2 * Math.PI * frequency * offset / SAMPLE_RATE) : 0;
			wav.putShort((short) Math.round(sample * Short.MAX_VALUE));
		}
		return wav.array();
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		if (!exchange.getResponseHeaders().containsKey("Content-Type")) {
			exchange.getResponseHeaders().set("Content-Type", "application/json");
		}
		answer(exchange, status, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream output = exchange.getResponseBody()) {
			output.write(body);
		}
	}
}
