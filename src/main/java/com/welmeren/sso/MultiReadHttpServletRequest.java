/*
 * Wraps a request so that several readers, for example one that checks the body and the servlet
 * after it, can each read the whole body. The copy is made lazily and held in memory per wrapper
 * instance, so a large body costs its full size once and every later stream is backed by that
 * array.
 */
package com.welmeren.sso;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.springframework.util.StreamUtils;

// Keeps the request body on its first read, so that each getInputStream() or getReader() starts again at its beginning
public class MultiReadHttpServletRequest extends HttpServletRequestWrapper {

	private byte[] body;

	public MultiReadHttpServletRequest(HttpServletRequest request) {
		super(request);
	}

	@Override
	public ServletInputStream getInputStream() throws IOException {
		if (body == null) {
			// Bytes already consumed from the wrapped stream before the first call are not in the
			// copy. An empty body gives an empty array, not null, so it is copied only once.
			body = StreamUtils.copyToByteArray(super.getInputStream());
		}
		final ByteArrayInputStream in = new ByteArrayInputStream(body);
		return new ServletInputStream() {
			@Override
			public int read() {
				return in.read();
			}

			@Override
			public boolean isFinished() {
				// True once every buffered byte has been returned. With an empty body it is true
				// from the start.
				return in.available() == 0;
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setReadListener(ReadListener readListener) {
				throw new UnsupportedOperationException();
			}
		};
	}

	@Override
	public BufferedReader getReader() throws IOException {
		String encoding = getCharacterEncoding();
		// Without a declared charset the bytes are decoded as ISO-8859-1, the servlet default.
		return new BufferedReader(new InputStreamReader(getInputStream(), encoding != null ? encoding : "ISO-8859-1"));
	}
}
