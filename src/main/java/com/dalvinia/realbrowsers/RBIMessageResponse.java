package com.dalvinia.realbrowsers;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The answer sent back to the browser for an RBI message: a short text such as "OK" or "FAIL".
 */
public class RBIMessageResponse {

	public RBIMessageResponse(String content) {
		_content = content;
	}

	public String getContentType() {
		return "text/plain; charset=utf-8";
	}

	public void writeContent(OutputStream out) throws IOException {
		out.write(_content.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public String toString() {
		return _content;
	}

	private final String _content;
}
