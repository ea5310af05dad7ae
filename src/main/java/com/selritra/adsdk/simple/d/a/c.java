/*
 * s() returns one shared instance, made lazily under the class lock. Each a(...) call starts a
 * thread of its own, so downloads run side by side with no queue or limit. Results reach the
 * listener through one Handler bound to the main looper. A failed download is only logged and the
 * listener is never called, so anyone waiting for it keeps waiting.
 */
package com.selritra.adsdk.simple.d.a;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloader: fetches an address over HTTP on a thread of its own, then hands the bytes to the
 * listener on the UI thread. With post data the request is a POST.
 */
public final class c {

	private static c instance = null;

	private final Handler handler = new Handler(Looper.getMainLooper());

	public static synchronized c s() {
		if (instance == null) {
			instance = new c();
		}
		return instance;
	}

	public void a(final String url, final byte[] postData, final int key, final a listener) {
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					// With setDoOutput(true), HttpURLConnection sends the request as a POST. The
					// body has to be written and closed before getInputStream() reads the reply.
					if (postData != null) {
						conn.setDoOutput(true);
						OutputStream out = conn.getOutputStream();
						out.write(postData);
						out.close();
					}
					// An HTTP error status makes getInputStream() throw an IOException, which ends
					// up in the catch below, logged only.
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0;) {
						bytes.write(buffer, 0, n);
					}
					in.close();
					final byte[] data = bytes.toByteArray();
					// The body is copied into one final array before posting, so the UI-thread
					// callback receives the complete data.
					handler.post(new Runnable() {
						public void run() {
							listener.a(key, data);
						}
					});
				} catch (Exception exp) {
					Log.w("adsdk", "download failed: " + url, exp);
				}
			}
		}).start();
	}
}
