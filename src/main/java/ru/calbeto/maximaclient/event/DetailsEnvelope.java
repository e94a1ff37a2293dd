/*
 * Bundles two flags with a title and a body text under code 19. The constructor maps flag1 to
 * success and flag2 to retry, and payload stays null.
 */
package ru.calbeto.maximaclient.event;

public class DetailsEnvelope extends Envelope {
  public boolean success;
  public boolean retry;
  public String title;
  public String body;

  public DetailsEnvelope(boolean flag1, boolean flag2, String title2, String details) {
    super(19);

    success = flag1;
    retry = flag2;
    title = title2;
    body = details;
  }
}
