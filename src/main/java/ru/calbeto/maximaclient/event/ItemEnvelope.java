/*
 * Carries one CarInfo under code 33 in its own item field, leaving payload null.
 */
package ru.calbeto.maximaclient.event;

import ru.calbeto.maximaclient.app.CarInfo;

public class ItemEnvelope extends Envelope {

	public CarInfo item;

	public ItemEnvelope(CarInfo takenCar) {
		super(33);

		item = takenCar;
	}

}
