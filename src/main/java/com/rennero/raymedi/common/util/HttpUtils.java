package com.rennero.raymedi.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpUtils {

	/**
	 * @return the body of the answer of SAM to a GET of url
	 * @throws IOException when SAM does not answer 200
	 */
	public static String getSAMHttpResponse(String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Any code but 200, another 2xx included, throws.
			int code = con.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("SAM answered " + code + " to " + url);
			}
			try (InputStream in = con.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} finally {
			// Runs on success and failure alike.
			con.disconnect();
		}
	}
}
