/*
 * Stand-in for the app's API server, for the tests and the README's start: a small HTTP server
 * (the JDK's com.sun.net.httpserver) on a free loopback port. It serves songs.json from the song
 * list file it is given, hands out a fresh random token on each songs/file_tokens.json, records
 * every progress post as "songId:percent", and answers 401 to a request without the
 * X-App-Package header.
 */
package com.norbetro.artistapp.i11004.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApiServerStub {
	/** Tokens handed out, oldest first */
	public final List<String> tokens = new CopyOnWriteArrayList<String>();
	/** Progress posts received, as "songId:percent", oldest first */
	public final List<String> progressPosts = new CopyOnWriteArrayList<String>();

	private final HttpServer server;

	public ApiServerStub(final Path songList) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				int status = 200;
				String body = "";
				if (exchange.getRequestHeaders().getFirst("X-App-Package") == null) {
					status = 401;
				} else if (path.equals("/api/songs.json")) {
					body = new String(Files.readAllBytes(songList), "UTF-8");
				} else if (path.equals("/api/songs/file_tokens.json")) {
					String token = UUID.randomUUID().toString();
					tokens.add(token);
					body = "{\"token\":\"" + token + "\"}";
				} else if (path.equals("/api/songs/progress.json") && exchange.getRequestMethod().equals("POST")) {
					Map<String, String> form = new HashMap<String, String>();
					for (String pair : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
						String[] nameValue = pair.split("=", 2);
						form.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
					}
					progressPosts.add(form.get("song_id") + ":" + form.get("progress"));
					body = "{}";
				} else {
					status = 404;
				}
				byte[] bytes = body.getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		server.start();
	}

	/** @return the address to put in the app's api_address setting */
	public String getAddress() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}
}
