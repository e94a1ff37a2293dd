/*
 * Carries a vector of hashed keys with a title under code 55; the constructor's key argument
 * becomes the title.
 */
package ru.calbeto.maximaclient.event;

import java.util.Vector;

import ru.calbeto.maximaclient.app.keys.HashedKey;

public class RecordsEnvelope extends Envelope {
  public String title;
  public Vector<HashedKey> records;

  public RecordsEnvelope(Vector<HashedKey> array, String key) {
    super(55);

    records = array;
    title = key;
  }
}
