/*
 * Parses a plain-text reply made of key=value lines. A line whose key is ERROR, in any case, marks
 * the reply as an error with its unescaped value as the message and stops there. Otherwise the
 * whole text goes to the overridable parse method.
 */
package ru.calbeto.maximaclient.response;

import ru.calbeto.maximaclient.util.net.HttpRequest;
import ru.calbeto.util.StringUtils;

public class TextResponse {

	boolean error;
	private String errorMessage;

	public TextResponse(String text) {
		// Blank text returns at once, with no error and no call to parse.
		if (StringUtils.isBlank(text))
			return;

		String[] lines = text.split("\n");
		for (String line : lines) {
			int pos = line.indexOf('=');
			if (pos > 0) {
				String key = line.substring(0, pos);
				String value = StringUtils.unescapeNewlines(line.substring(pos + 1, line.length()));
				if (key.equalsIgnoreCase("ERROR")) {
					error = true;
					errorMessage = value;
					return;
				}
			}
		}
		parse(text);
	}

	public static TextResponse from(Object arg) {
		if (!(arg instanceof HttpRequest)) {
			throw new IllegalArgumentException();
		}
		TextResponse res = new TextResponse(((HttpRequest) arg).getResponse());
		return res;
	}
	
	protected void parse(String text) {
	}

	public boolean isError() {
		return error;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

}
