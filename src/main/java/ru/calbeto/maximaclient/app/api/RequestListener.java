/*
 * Receives a request's reply or failure message, each tagged with its request id.
 */
package ru.calbeto.maximaclient.app.api;

public interface RequestListener {

	void onResult(long idRequest, Object reply);

	void onFailure(long idRequest, String message, Object reply);

}
