/*
 * Stand-in for the RestKit client library's Result (com.roobit.restkit): the answer to one
 * request of the RestClient stand-in beside it.
 */
package com.roobit.restkit;

public class Result {
	private final String response;

	Result(String response) {
		this.response = response;
	}

	/** @return the body of the answer as text; empty when the request failed */
	public String getResponse() {
		return response;
	}
}
