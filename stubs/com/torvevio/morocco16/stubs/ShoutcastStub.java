// A stand-in for a SHOUTcast (v1) live stream server, for development and tests only: it is not
// part of the app. It serves, on 127.0.0.1 only, an audio file as an endless stream and the
// server's status line, computed from its own state.
//   GET / or /stream  the audio file's bytes in a loop, paced to the bitrate, while the client
//                     stays connected (each such connection is a listener)
//   GET /7.html       <html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE</body></html>
//   GET /NAME         the audio file once, as a plain download (NAME: the file's own name)
// Run: java stubs/com/torvevio/morocco16/stubs/ShoutcastStub.java PORT TITLE BITRATE AUDIOFILE [MAXLISTENERS]
package com.torvevio.morocco16.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ShoutcastStub {
	public static final int DEFAULT_MAX_LISTENERS = 32;

	private final HttpServer server;
	private final ExecutorService executor;
	private final String title;
	private final int bitrate;
	private final int maxListeners;
	private final byte[] audio;
	private final String contentType;
	private final String fileName;
	// Open stream connections per client address; their sum is the current listener count.
	private final Map<String, Integer> listeners = new HashMap<>();
	private int currentListeners;
	private int peakListeners;

	private ShoutcastStub(int port, String title, int bitrate, int maxListeners, byte[] audio,
			String contentType, String fileName) throws IOException {
		this.title = title;
		this.bitrate = bitrate;
		this.maxListeners = maxListeners;
		this.audio = audio;
		this.contentType = contentType;
		this.fileName = fileName;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// Each stream holds its thread for as long as its listener stays.
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts a stub on 127.0.0.1; port 0 picks a free port (see getPort). */
	public static ShoutcastStub start(int port, String title, int bitrate, int maxListeners,
			Path audioFile) throws IOException {
		String name = audioFile.getFileName().toString();
		String lower = name.toLowerCase();
		String type = lower.endsWith(".ogg") ? "audio/ogg" : lower.endsWith(".wav") ? "audio/wav"
				: lower.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
		return new ShoutcastStub(port, title, bitrate, maxListeners, Files.readAllBytes(audioFile),
				type, name);
	}

	public static ShoutcastStub start(int port, String title, int bitrate, Path audioFile)
			throws IOException {
		return start(port, title, bitrate, DEFAULT_MAX_LISTENERS, audioFile);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The stream's URL, e.g. for a playlist entry; its server's status is at /7.html. */
	public String getStreamUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	/** The URL of the audio file as a plain download. */
	public String getFileUrl() {
		return "http://127.0.0.1:" + getPort() + "/" + fileName;
	}

	/** Closes the port and every open stream. */
	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** The status line's body: current, status, peak, max, unique listeners, bitrate, title. */
	public synchronized String statusLine() {
		// Status 1: the stub is its own source, so the stream is up while the stub runs.
		return currentListeners + ",1," + peakListeners + "," + maxListeners + ","
				+ listeners.size() + "," + bitrate + "," + title;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.equals("/7.html")) {
				byte[] page = ("<html><body>" + statusLine() + "</body></html>")
						.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
				exchange.sendResponseHeaders(200, page.length);
				exchange.getResponseBody().write(page);
			} else if (path.equals("/") || path.equals("/stream")) {
				stream(exchange);
			} else if (path.equals("/" + fileName)) {
				exchange.getResponseHeaders().set("Content-Type", contentType);
				exchange.sendResponseHeaders(200, audio.length);
				exchange.getResponseBody().write(audio);
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
		} finally {
			exchange.close();
		}
	}

	private void stream(HttpExchange exchange) throws IOException {
		String address = exchange.getRemoteAddress().getAddress().getHostAddress();
		synchronized (this) {
			if (currentListeners >= maxListeners) {
				exchange.sendResponseHeaders(503, -1);
				return;
			}
			currentListeners++;
			listeners.merge(address, 1, Integer::sum);
			peakListeners = Math.max(peakListeners, currentListeners);
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.getResponseHeaders().set("icy-name", title);
			exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
			// The reply is a plain HTTP 200 with a chunked body. A SHOUTcast v1 server instead
			// opens its stream reply with an "ICY 200 OK" status line. This stub also ignores the
			// Icy-MetaData request header, so it never sends icy-metaint or mixes song titles into
			// the audio, as a real server does for clients that ask.
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			int chunk = 4096;
			long chunkMillis = chunk * 8L / Math.max(bitrate, 1);
			// Ends when the client goes (the write fails) or the stub stops (interrupt).
			for (int offset = 0; !Thread.currentThread().isInterrupted(); offset = (offset + chunk) % audio.length) {
				out.write(audio, offset, Math.min(chunk, audio.length - offset));
				out.flush();
				Thread.sleep(chunkMillis);
			}
		} catch (IOException | InterruptedException gone) {
			// The listener left or the stub stopped.
		} finally {
			synchronized (this) {
				currentListeners--;
				listeners.computeIfPresent(address, (a, n) -> n > 1 ? n - 1 : null);
			}
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 4) {
			System.err.println("usage: java stubs/com/torvevio/morocco16/stubs/ShoutcastStub.java"
					+ " PORT TITLE BITRATE AUDIOFILE [MAXLISTENERS]");
			System.exit(2);
		}
		int max = args.length > 4 ? Integer.parseInt(args[4]) : DEFAULT_MAX_LISTENERS;
		ShoutcastStub stub = start(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]),
				max, Paths.get(args[3]));
		String base = "http://127.0.0.1:" + stub.getPort() + "/";
		System.out.println("ShoutcastStub: stream " + base + ", status " + base + "7.html, file "
				+ base + stub.fileName + " (Ctrl-C stops)");
	}
}
