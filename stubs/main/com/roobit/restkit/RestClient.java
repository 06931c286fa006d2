/*
 * Stand-in for the RestKit client library (com.roobit.restkit), which no registry here serves:
 * a small working replacement with only the members that the app calls. It sends real HTTP
 * requests (HttpURLConnection) to base URL + resource with the given headers.
 */
package com.roobit.restkit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class RestClient {
	private static final ObjectMapper objectMapper = new ObjectMapper();

	private final String baseUrl;
	private String method;
	private Map<String, String> headers;
	private Map<String, String> parameters;
	private String resource = "";

	private RestClient(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public static RestClient getClientWithBaseUrl(String baseUrl) {
		return new RestClient(baseUrl);
	}

	public static ObjectMapper getObjectMapper() {
		return objectMapper;
	}

	public RestClient get(Map<String, String> headers) {
		this.method = "GET";
		this.headers = headers;
		return this;
	}

	/** A form post of the parameters. */
	public RestClient post(Map<String, String> headers, Map<String, String> parameters) {
		this.method = "POST";
		this.headers = headers;
		this.parameters = parameters;
		return this;
	}

	public RestClient setResource(String resource) {
		this.resource = resource;
		return this;
	}

	/**
	 * Sends the request and waits for the answer. A failed request (no connection, an error
	 * status) gives a Result with an empty response rather than a throw.
	 */
	public Result synchronousExecute() {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + resource).openConnection();
			connection.setRequestMethod(method);
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			if (parameters != null) {
				StringBuilder form = new StringBuilder();
				for (Map.Entry<String, String> parameter : parameters.entrySet()) {
					form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(parameter.getKey(), "UTF-8"))
						.append('=').append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
				}
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(form.toString().getBytes("UTF-8"));
				out.close();
			}
			InputStream in = connection.getInputStream();
			String body = new String(in.readAllBytes(), "UTF-8");
			in.close();
			return new Result(body);
		} catch (IOException e) {
			return new Result("");
		}
	}
}
