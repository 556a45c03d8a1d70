/*
 * Stand-in for the platform's API server, for the example and the tests: on 127.0.0.1 it answers
 * every request with what it received, one name=value a line: method, path, the Authorization
 * header and each query or form parameter, decoded once.
 */
package com.dorlavia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlatformApiServer {
	private final HttpServer server;
	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	/** Starts at once on the given port of 127.0.0.1, 0 for a free one. */
	public PlatformApiServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The answers given so far, oldest first. */
	public List<String> received() {
		return received;
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		StringBuilder text = new StringBuilder();
		text.append("method=").append(exchange.getRequestMethod()).append('\n');
		text.append("path=").append(exchange.getRequestURI().getPath()).append('\n');
		text.append("Authorization=").append(exchange.getRequestHeaders().getFirst("Authorization")).append('\n');
		appendParameters(text, exchange.getRequestURI().getRawQuery());
		appendParameters(text, new String(readAll(exchange.getRequestBody()), "UTF-8"));
		String answer = text.toString();
		received.add(answer);
		byte[] body = answer.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static void appendParameters(StringBuilder text, String encoded) throws IOException {
		if (encoded == null || encoded.isEmpty()) {
			return;
		}
		for (String pair : encoded.split("&")) {
			int equals = pair.indexOf('=');
			String name = equals < 0 ? pair : pair.substring(0, equals);
			String value = equals < 0 ? "" : pair.substring(equals + 1);
			text.append(URLDecoder.decode(name, "UTF-8")).append('=')
					.append(URLDecoder.decode(value, "UTF-8")).append('\n');
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}
}
