/*
 * Carries a single int status under code 25 with no payload.
 */
package ru.calbeto.maximaclient.event;

public class IndexEnvelope extends Envelope {
  int status;

  public int getStatus() {
    return status;
  }


public IndexEnvelope(int value) {
  super(25);

  status = value;
}
}
