/*
 * Maps order states to numeric codes and display text, and posts system notifications about trips.
 * showNotification is the shared path: the canceled, crew-left, crew-waiting and completed helpers
 * build a title and comment from string resources and hand them to it. Each notification is keyed
 * by the trip's tripId, so a newer message for the same trip replaces the older one. isActiveOrder
 * and isOrderChanged let callers decide which orders still need tracking and whether one has
 * changed.
 */
package ru.calbeto.maximaclient.app.order;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import ru.calbeto.util.StringUtils;
import ru.calbeto.util.log.LogUtils;
import ru.calbeto.maximaclient.activities.MainActivityOsmNew;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.CarInfo;
import ru.calbeto.maximaclient.fragments.OrderStatus;
import ru.calbeto.maximaclient.org458.disp2.R;

final public class OrderNotifications 
{
	/**
	 * Codes run from 1 to 7 in state order, and getStateByCode is the inverse. Any other state,
	 * such as Unknown, gives 0, which getStateByCode turns back into Unknown.
	 */
	public final static int getStateCode(OrderStatus state)
	{
		switch (state)
		{
		case Created:
			return 1;
		case Leave:
			return 2;
		case Wait:
			return 3;			
		case Running:
			return 4;
		case Stop:
			return 5;			
		case Complited:	
			return 6;			
		case Canceled:
			return 7;			
		}
		return 0;
	}

	/**
	 * The preliminary flag changes the text only for Created; every other state has a single
	 * string.
	 */
	public static String getStateText(Resources r, OrderStatus state, boolean isPreliniary)
	{
		String state_text = "";
		switch (state)
		{
			case Created:	
				if(isPreliniary) {
					state_text = r.getString(R.string.order_detail_info_is_preliminary);
				} else {
					state_text = r.getString(R.string.order_detail_info_orderstate_created);
				}
				break;
			case Leave:	
				state_text = r.getString(R.string.order_detail_info_orderstate_leave);
				break;
			case Wait:	
				state_text = r.getString(R.string.order_detail_info_orderstate_wait);
				break;
			case Running:
				state_text = r.getString(R.string.order_detail_info_orderstate_running);
				break;
			case Stop:
				state_text = r.getString(R.string.order_detail_info_orderstate_stop);
				break;
			case Complited:
				state_text = r.getString(R.string.order_detail_info_orderstate_complited);
				break;
			case Canceled:
				state_text = r.getString(R.string.order_detail_info_orderstate_canceled);
				break;
			default:
				state_text = "";
				break;
		}
		return state_text;
	}

	public static final OrderStatus getStateByCode(int code) {
		switch(code) {
		case 1:
		return OrderStatus.Created;
		case 2:
		return OrderStatus.Leave;
		case 3:
		return OrderStatus.Wait;			
		case 4:
		return OrderStatus.Running;
		case 5:			
		return OrderStatus.Stop;			
		case 6:	
		return OrderStatus.Complited;			
		case 7:
		return OrderStatus.Canceled;			
		default:
		return OrderStatus.Unknown;
		}	
	}


	public static boolean isRunningOrDone(OrderStatus state) {		
		return state == OrderStatus.Running || state == OrderStatus.Stop || state == OrderStatus.Complited; 		
	}


	/**
	 * Passes an empty comment, so the comment view keeps whatever text the layout gives it.
	 */
	public static void showCanceledNotification(Context context,
			NotificationManager notifManager, Trip trip) {

		Resources resources = context.getResources();
		String note = resources.getString(R.string.notification_order_canceled);

		OrderNotifications.showNotification(context, notifManager, trip, note, "");

	}

	public static void showNotification(Context context,
			NotificationManager notifManager, Trip trip, String title, String comment) {

		Notification notification = null;

		if (AppConfig.isDebugMode(context)) {
			LogUtils.logDebug("Cancel notification: " + trip.tripId);
		}
		
		// Сначала убираем прежнее уведомление по этому заказу
		notifManager.cancel(trip.tripId);

		PendingIntent pIntent = null;

		Intent notificationIntent = new Intent(context, MainActivityOsmNew.class);

		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		// The trip's string form rides along so the opened activity can tell which order to show.
		notificationIntent.putExtra(
				"EXTRA_PARAM__OPEN_ORDER_INFO",
				trip.toString());

		// Using tripId as the request code keeps pending intents for different trips apart. With
		// flags 0, an existing pending intent for the same trip is returned as it was, including
		// its earlier extras.
		pIntent = PendingIntent.getActivity(context, trip.tripId,
				notificationIntent, 0);

		RemoteViews contentView = new RemoteViews(context.getPackageName(),
				R.layout.notification_for_order);

		contentView.setTextViewText(R.id.tvTitle, title);
		
		// The comment view is filled only for a non-blank comment.
		if (!StringUtils.isBlank(comment)) {
			contentView.setTextViewText(R.id.tvComment, comment);
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context);

		builder.setSmallIcon(R.drawable.ic_launcher)
				.setContent(contentView).setContentTitle(title)
				.setContentIntent(pIntent)
				.setAutoCancel(true)
				.setGroupSummary(true)
				.setGroup(AppConfig.notificationGroupKey)
				.setWhen(System.currentTimeMillis());

		notification = builder.build();
		// Sound is added by OR-ing the defaults after build, so any defaults the builder already
		// set are kept.
		notification.defaults |= Notification.DEFAULT_SOUND;
		notifManager.notify(trip.tripId, notification);
		if (AppConfig.isDebugMode(context)) {
			LogUtils.logDebug("Notify notification: " + trip.tripId);
		}
	}

	public static void showCrewLeftNotification(Context context,
			NotificationManager notifManager, Trip trip, CarInfo crewInfo) {

		Resources resources = context.getResources();
		String note = resources.getString(R.string.notification_crew_has_left);
		String crewStr = "";

		if (crewInfo != null) {

			String carInfo = resources
					.getString(R.string.notification_crew_info);
			// The crew line is filled with mark, color and number in that order; with no crew info
			// the comment stays empty.
			crewStr = String.format(carInfo, crewInfo.mark,
					crewInfo.color, crewInfo.number);
		}

		showNotification(context, notifManager, trip, note, crewStr);

	}

	public static void showOrderCompletedNotification(Context context,
			NotificationManager notifManager, Order2 order) {

		Resources resources = context.getResources();

		// Order completed
		if (order.isPaidByCard()) { 
			// For card payment a notice is shown only while the state is not yet Complited;
			// otherwise the comment carries the final cost when fact is non-blank.
			if(order.state != OrderStatus.Complited) {
				String note = resources.getString(R.string.notification_order_complited);
				String comment = resources
				.getString(R.string.notification_order_complited_info_with_card_payment);

				showNotification(context, notifManager, order.getIdent(), note,
						comment);
			}
		} else {
			String note = resources.getString(R.string.notification_order_complited);

			String comment = null;
			String fact = order.getFact();
			if (!StringUtils.isBlank(fact)) {
				comment = String
						.format(resources
								.getString(R.string.notification_order_complited_info_with_final_cost),
								fact);
			} else {
				comment = resources
						.getString(R.string.notification_order_complited_info_without_final_cost);
			}

			showNotification(context, notifManager, order.getIdent(), note,
					comment);
		}

	}

	/**
	 * A completed order paid by card still counts as active until isFinished reports true.
	 */
	public static boolean isActiveOrder(Order order) {
		OrderStatus state = order.getState();
		return state == OrderStatus.Created 
				|| state == OrderStatus.Leave
				|| state == OrderStatus.Wait 
				|| state == OrderStatus.Running
				|| state == OrderStatus.Stop
				|| (state == OrderStatus.Complited 
				&& order.isPaidByCard()
				&& !order.isFinished());
	}

	/**
	 * Two orders count as changed only when their idents match and their hash values differ;
	 * different idents never count as a change.
	 */
	public static boolean isOrderChanged(Order oldO,
			Order newO) {

		return oldO.getIdent().matches(newO.getIdent())
				&& oldO.hash != newO.hash;
	}

	public static void showCrewWaitingNotification(Context context,
			NotificationManager notifManager, Trip trip, CarInfo crewInfo) {
		Resources resources = context.getResources();
		String note = resources.getString(R.string.notification_crew_wating);

		String crewStr = "";

		if (crewInfo != null) {

			String carInfo = resources
					.getString(R.string.notification_crew_info);
			crewStr = String.format(carInfo, crewInfo.mark,
					crewInfo.color, crewInfo.number);
		}

		OrderNotifications.showNotification(context, notifManager, trip, note,
				crewStr);
	}
}
