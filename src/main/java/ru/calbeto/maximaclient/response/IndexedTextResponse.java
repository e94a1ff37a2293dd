/*
 * Reads the key=value lines of a text reply into numbered CodeTitle entries, after TextResponse
 * has ruled out an ERROR line.
 */
package ru.calbeto.maximaclient.response;

import java.util.Vector;

import ru.calbeto.maximaclient.app.pair.CodeTitle;
import ru.calbeto.maximaclient.util.net.HttpRequest;
import ru.calbeto.util.StringUtils;

public class IndexedTextResponse extends TextResponse {
	public Vector<CodeTitle> entries;

	public IndexedTextResponse(String text) {
		super(text);
	}

	public static IndexedTextResponse of(Object arg) {
		if (!(arg instanceof HttpRequest)) {
			throw new IllegalArgumentException();
		}
		IndexedTextResponse res = new IndexedTextResponse(((HttpRequest) arg).getResponse());
		return res;
	}

	@Override
	protected void parse(String text) {
		super.parse(text);

		// An ERROR line or blank text stops the TextResponse constructor before parse, so entries
		// is null in those cases, not empty.
		entries = new Vector<CodeTitle>();
		if (StringUtils.isBlank(text))
			return;

		String[] lines = text.split("\n");

		for (String line : lines) {
			// The line is split at its first '=', so "3=a=b" gives code 3 and title "a=b". Lines
			// with no '=' or an empty key are skipped, and a non-numeric key throws
			// NumberFormatException out of the constructor.
			int pos = line.indexOf('=');
			if (pos > 0) {
				String key = line.substring(0, pos);
				String value = StringUtils.unescapeSeparators(line.substring(pos + 1, line.length()));
				entries.add(new CodeTitle(Integer.parseInt(key), value));
			}
		}
	}
}
