/*
 * Carries success and retry flags with a message under code 20, mapping flag1 and flag2 in that
 * order; payload stays null.
 */
package ru.calbeto.maximaclient.event;

public class FlagsEnvelope extends Envelope {
  public boolean success;
  public boolean retry;
  public String message;

  public FlagsEnvelope(boolean flag1, boolean flag2, String title) {
    super(20);

    success = flag1;
    retry = flag2;
    message = title;
  }
}
