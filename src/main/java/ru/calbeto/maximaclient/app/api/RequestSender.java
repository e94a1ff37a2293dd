/*
 * Declares the operations of the app's request sender. Most operations take a long request id
 * chosen by the caller and a RequestListener for the outcome. Requests can be cancelled one by one
 * by id or all pending at once. ConnectionInitializer reaches this interface through
 * RequestParams.getSender() and uses the two cancel methods to drop stale lookups and, once a
 * server is accepted, everything still pending.
 */
package ru.calbeto.maximaclient.app.api;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.app.params.Param;
import ru.calbeto.maximaclient.app.order.Item;
import ru.calbeto.maximaclient.app.order.Order2;
import ru.calbeto.maximaclient.app.order.Trip;
import ru.calbeto.maximaclient.app.reason.Review;

public interface RequestSender {
	/**
	 * Unlike most methods here, this one takes no request id.
	 */
	void requestTypedData(int type, String data, RequestListener listener);

	void requestItemList(long requestId, String lastMask, Vector<Trip> back,
			RequestListener requestListenerRef);

	void sendProfileRequest(long requestId, String url, long id, RequestListener listener);

	void requestWithContext(Context context, long id, String url, int type,
			RequestListener listener);

	/**
	 * This method has no listener parameter.
	 */
	void requestSchedule(long requestId, String url, Trip order, int page,
			int pageSize, int start, List<Review> review);

	void sendPaymentResult(long requestId, String url, String code,
			Trip order, boolean b, boolean d, boolean c, String date,
			RequestListener listener);

	void requestWithLocation(long requestId, String url, String code,
			GeoPoint2 location, RequestListener listener);

	void requestDetailedOrder(long requestId, Trip order, String mask,
			String orderJSON, boolean download, int type, double amount,
			String orderGoods, RequestListener listener);

	void sendRequest(long requestId, String url,
			HashMap<String, String> params, RequestListener listener);
	
	void requestProductCart(long idRequest, String url, Order2 order, Vector<Param> param, RequestListener listener);

	void sendOrderCalculation(long idRequest, String url, String order, Order2 name, long id, RequestListener listener);

	void requestLocatedOrder(long requestId, String url, int id, int group, long point,
			GeoPoint2 location, String caption, RequestListener listener);

	void sendPing(long requestId, String url, RequestListener listener);

	void requestCounts(long idRequest, String url, int mode, int solid, RequestListener listener);

	void requestBare(long idRequest, RequestListener listener);

	void requestGeoPoint(long id, String url, double longitude, double latitude, RequestListener listener);

	void requestItemNote(long requestId, Trip order, String text, RequestListener listener);

	void syncByName(long requestId, String url, RequestListener listener);

	/**
	 * ConnectionInitializer calls this once a server address has been accepted.
	 */
	void cancelPendingRequests();

	/**
	 * ConnectionInitializer cancels each outstanding lookup id through this method before it
	 * starts a new attempt.
	 */
	void cancelRequest(long idRequest);

	void requestReplies(long requestId, String url, Trip object, RequestListener listener);

	void updateItem(long requestId, String url, Trip object, RequestListener listener);

	void requestWithItem(long requestId, String url, Trip item, RequestListener listener);

	void removeThreeStrings(long requestId, String url, String login, String hash, RequestListener listener);

	void submitThreeStrings(long requestId, String url, String login, String hash, RequestListener listener);

	void confirmRegistration(long requestId, String url, String login, String hash, RequestListener listener);

	void requestRegistration(long requestId, String url, String login, String hash, RequestListener listener);

	void confirmByName(long requestId, String url, RequestListener listener);

	void submitByName(long requestId, String url, RequestListener listener);

	void updateByName(long requestId, String url, RequestListener listener);

	void fetchByName(long requestId, String url, RequestListener listener);

	void removeByName(long requestId, String url, RequestListener listener);

	void loadByName(long requestId, String url, RequestListener listener);

	void requestTwoStrings(long requestId, String url, String code, RequestListener listener);

	void removeTwoStrings(long requestId, String url, String code, RequestListener listener);

	void updateTwoStrings(long requestId, String url, String code, RequestListener listener);

	void sendOrderInstance(long requestId, String url, RequestListener listener);

	void checkThreeStrings(long requestId, String url, String login,
			String hash, RequestListener listener);

	void sendClientInfo(long requestId, int seconds, RequestListener listener);

	void requestAmountOrder(long requestId, String url, Trip order,
			double amount, String string, RequestListener listener);

	void updateChat(long requestId, int status, String text,
			RequestListener listener);

	void requestTransfer(long requestId, String url, int type, String code,
			Trip order, Trip order2, RequestListener listener);

	void sendOrderUpdate(long requestId, String url, String order,
			Order2 name, long id, RequestListener listener);

	/**
	 * Plain GET of a full URL, without default params or encryption.
	 */
	void sendQuery(long requestId, String url, RequestListener listener);

	/**
	 * Takes a server address and the client version instead of a prepared url.
	 */
	void fetchVersion(long requestId, String address, String clientVersion, RequestListener listener);

	void sendOrderCancel(long requestId, String code, String caption, int id, Item itemData,
			RequestListener listener);

}
