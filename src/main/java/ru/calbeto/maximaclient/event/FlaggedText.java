/*
 * Pairs a boolean with text under code 40; the one-argument form passes an empty string, so text
 * is not null from it.
 */
package ru.calbeto.maximaclient.event;

public class FlaggedText extends Envelope {

	public boolean flag;
	public String text;

	public FlaggedText(boolean b) {
		this(b, "");
	}

	public FlaggedText(boolean b, String s) {
		super(40);

		flag = b;
		text = s;
	}

}
