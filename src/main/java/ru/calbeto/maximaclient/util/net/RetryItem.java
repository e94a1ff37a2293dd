/*
 * Pairs a request with the time it was queued; the three-argument constructor also stores an error
 * text and sets hasText, marking a failure.
 */
package ru.calbeto.maximaclient.util.net;

public class RetryItem {
	
	public long time;
	
	/**
	 * Текст ошибки
	 */
	public String text;
	
	public HttpRequest request;
	
	public boolean hasText = false;

	public RetryItem(long time, String text, HttpRequest request) {
		this(time, request);
		this.hasText = true;
		this.text = text;
	}

	public RetryItem(long time, HttpRequest request) {
		this.time = time;
		this.request = request;
	}
}
