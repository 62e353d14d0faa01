/*
 * Each doGet wraps one listener in a new task that runs with the shared URL plus params; the body
 * is read on a background thread, and onPostExecute blanks it unless the listener accepts it.
 * m_url is static, so a change affects only requests started afterwards.
 */
package com.synerel.gamelib;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One GET request, run off the UI thread. init and addUrl set the URL that the next doGet asks
 * for; the answer reaches the listener on the UI thread.
 */
public class HttpRequest extends AsyncTask<String, Void, String> {

	private static final String TAG = "com.synerel.gamelib.http";
	private static String m_url = "";
	private final HttpListener m_listener;

	private HttpRequest(HttpListener listener) {
		m_listener = listener;
	}

	public static void init(String url) {
		m_url = url;
	}

	public static void addUrl(String url) {
		m_url = url;
	}

	/**
	 * Cancels previous if it still runs (its listener gets onCancelled) and starts a GET of the
	 * current URL followed by params.
	 */
	public static HttpRequest doGet(Activity act, HttpRequest previous, HttpListener listener, String params) {
		if (previous != null) {
			previous.cancel(true);
		}
		HttpRequest request = new HttpRequest(listener);
		// Plain concatenation, so m_url must end with its own separator, e.g. a URL ending in ?
		// followed by openid=x.
		request.execute(m_url + params);
		return request;
	}

	@Override
	protected String doInBackground(String... urls) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
			// Only connecting is bounded, to 5 seconds; no read timeout is set.
			conn.setConnectTimeout(5 * 1000);
			return readBody(conn.getInputStream());
		} catch (IOException e) {
			Log.e(TAG, "GET failed: " + e);
			// A failure yields the same empty string as a rejected body, so listeners can't tell
			// the two apart.
			return "";
		}
	}

	/** Reads a response body to its end as UTF-8 text. */
	public static String readBody(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len;
		while ((len = is.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		// Decoding once at the end keeps a multi-byte character whole even when it is split across
		// two reads.
		return out.toString("UTF-8");
	}

	@Override
	protected void onPostExecute(String response) {
		m_listener.onResponse(m_listener.onCheckResponse(response) ? response : "");
	}

	@Override
	protected void onCancelled() {
		// AsyncTask runs this instead of onPostExecute after cancel, so a cancelled request never
		// reaches onResponse.
		m_listener.onCancelled();
	}
}
