/*
 * Shows the client's orders in three views (list, detail and scores) and keeps the order vector in
 * step with envelopes from the service: results for the current list request go to the proxy's
 * updateLists, and codes 43, 44 and 45 remove, replace or append orders before a redraw.
 * Submitting a rating and deferring it both switch to the detail view and send a thanks text with
 * code 9. requestStatus cancels any pending list request before issuing a new id. Back presses
 * step from scores to detail to list before falling back to the base screen.
 */
package ru.calbeto.maximaclient.activeorder;

import android.content.Intent;
import android.net.Uri;

import java.util.List;
import java.util.Vector;

import ru.calbeto.maximaclient.app.api.RequestParams;
import ru.calbeto.maximaclient.app.order.Order;
import ru.calbeto.maximaclient.app.order.Order2;
import ru.calbeto.maximaclient.app.order.Trip;
import ru.calbeto.maximaclient.app.reason.Review;
import ru.calbeto.maximaclient.app.reason.ShareCallback;
import ru.calbeto.maximaclient.event.CommandResult;
import ru.calbeto.maximaclient.event.Envelope;
import ru.calbeto.maximaclient.event.IndexEnvelope;
import ru.calbeto.maximaclient.event.StatusEnvelope;
import ru.calbeto.maximaclient.response.OrdersResponse2;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.order.state.ScreenLevel;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.maximaclient.service.ServiceProxy;
import ru.calbeto.maximaclient.util.net.IdGenerator;
import ru.calbeto.util.log.LogUtils;

public class MainScreen extends Screen implements ShareCallback
{
	public enum ViewState
	{
		List,
		DetailInfo,
		Scores
	}

	/**
	 * selected is the order in the detail view; currentOrder is set only by showScores and is
	 * returned as the share options.
	 */
	Order selected;
	Order2 currentOrder;

	/**
	 * Result envelopes with code 10 are routed by comparing their command id with requestId and
	 * ratingRequestId; a requestId of 0 means no list request has been made.
	 */
	long requestId;
	Vector<Order> orders = new Vector<Order>();

	long ratingRequestId = 0;
	ViewState state;

	public MainScreen( ScreenController controller, Screen parent )
	{
		super( controller, parent );

		theme = ScreenLevel.Main;
		state = ViewState.List;
	}

	//Client command handlers
	private void handleQueryResult( CommandResult msg )
	{
		try
		{
			// Code 46 is sent before the result is inspected, whether or not it carries an error.
			ServiceProxy.getInstance().sendEnvelope( new Envelope( 46 ) );

			if ( msg.hasError )
			{
				// Missing-server and timeout errors get fixed resource messages; any other error
				// text is shown as received.
				if ( RequestParams.isNoServerAddress( msg.errorMessage ) )
					navigator.showMessageRes( R.string.server_connection_failed_2 );
				else if ( RequestParams.isSocketTimeout( msg.errorMessage ) )
					navigator.showMessageRes( R.string.server_not_return_result_for_query );
				else
					navigator.showMessage( msg.errorMessage );
			}
			else
			{
				OrdersResponse2 response = OrdersResponse2.fromObject( msg.payload );

				if ( response.isError() )
				{
					navigator.showMessage( response.getMessage() );
				}
				else
				{
					Vector<Order> items = response.getOrders();
					// The received orders are handed to the proxy together with this screen's
					// vector.
					ServiceProxy.getInstance().updateLists( items, orders );
				}
			}
		}
		catch ( Throwable e )
		{
			// Any throwable, including a failed response parse, calls navigator.exit, then shows
			// and logs the message.
			navigator.exit();
			navigator.showMessage( e.getMessage() );
			LogUtils.logError( e );
		}
	}

	private void handleActionResult( StatusEnvelope msg )
	{
		// A set flag means the text is an error to show; otherwise the order-created message is
		// shown.
		if ( msg.getFlag() )
			navigator.showMessage( msg.getText() );
		else
		{
			navigator.showMessageRes( R.string.order_created );
		}
	}

	@Override
	public void clear()
	{
		// Declining to rate now returns to the detail view and sends the later-thanks text with
		// code 9.
		state = ViewState.DetailInfo;
		navigator.refreshState( this );

		String payload = navigator.getTheme().getString( R.string.trip_rating_thanks_later );
		ServiceProxy.getInstance().sendEnvelope( new Envelope( 9, payload ) );
	}

	@Override
	public void submit( Trip selected, float score, List<Review> reviews )
	{
		// Null or empty trips are ignored, and the view is left unchanged.
		if ( Trip.isNullOrEmpty( selected ) )
			return;

		state = ViewState.DetailInfo;

		if ( this.selected != null )
		{
			this.selected.allowScore = false;
			// The score is truncated, so 4.8 becomes 4, and allowScore is cleared on the held
			// selection.
			this.selected.score = Double.valueOf( score ).intValue();
		}

		// The proxy receives the trip passed in, not this.selected.
		ServiceProxy.getInstance().applyBatch( selected, score, reviews );

		String payload = navigator.getTheme().getString( R.string.trip_rating_thanks );
		ServiceProxy.getInstance().sendEnvelope( new Envelope( 9, payload ) );

		navigator.refreshState( this );
	}

	public void selectOrder( Order order )
	{
		this.selected = order;
		currentOrder = null;

		state = ViewState.DetailInfo;

		navigator.refreshState( this );
	}

	@Override
	public void share( SocialNetwork network, String msg )
	{
		switch ( network )
		{
			case Twitter:
				// Only Twitter is handled: the message is URL-encoded into the tweet intent and
				// opened in a new task; other networks do nothing.
				Uri uri = Uri.parse( "https://twitter.com/intent/tweet?text=" + Uri.encode( msg ) );
				Intent intent = new Intent( Intent.ACTION_VIEW, uri );
				intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

				navigator.getTheme().startActivity( intent );
				break;

			default:
				break;
		}
	}

	@Override
	protected void handleMessage( Envelope msg )
	{
		boolean changed;

		switch ( msg.code )
		{
		// command result: either the order list request or the rating request
		case 10:
		{
			CommandResult cmdResult = (CommandResult) msg;

			// A result that matches neither id is ignored.
			if ( cmdResult.commandId == requestId )
				handleQueryResult( cmdResult );
			else if ( cmdResult.commandId == ratingRequestId )
				handleActionResult( (StatusEnvelope) msg );

			break;
		}

		case 28:
		{
			StatusEnvelope envelope = (StatusEnvelope) msg;

			if ( envelope.getFlag() )
				navigator.showMessage( envelope.getText() );
			else
			{
				navigator.showMessageRes( R.string.order_created );
			}

			break;
		}

		// drops the orders that match any of the received trips
		case 43:
		{
			@SuppressWarnings( "unchecked" )
			List<Trip> items = (List<Trip>) msg.payload;

			changed = false;
			if ( items != null && items.size() > 0 )
				for ( int i = orders.size() - 1; i >= 0; i-- )
					for ( Trip order : items )
						if ( order.matches( orders.get( i ).getIdent() ) )
						{
							orders.remove( i );
							changed = true;

							break;
						}

			if ( changed )
				navigator.refreshState( this );

			break;
		}

		// replaces the known orders by their received versions
		case 44:
		{
			List<Order> items = (List<Order>) msg.payload;

			changed = false;
			if ( items != null && items.size() > 0 )
				for ( int i = 0; i < items.size(); i++ )
				{
					Order receivedOrder = items.get( i );

					// Each received order replaces at most the first order whose ident matches;
					// received orders with no match are not added.
					for ( int j = 0; j < orders.size(); j++ )
						if ( orders.get( j ).getIdent().matches( receivedOrder.getIdent() ) )
						{
							orders.set( j, receivedOrder );
							changed = true;

							break;
						}
				}

			if ( changed )
				navigator.refreshState( this );
			break;
		}

		// appends the received orders
		case 45:
		{
			Vector<Order> items = (Vector<Order>) msg.payload;

			// Items are appended without a duplicate check, and the view is redrawn
			// unconditionally.
			orders.addAll( items );
			navigator.refreshState( this );

			break;
		}
		}

		// The base handler runs for every code after the cases above.
		super.handleMessage( msg );
	}

	@Override
	public final Order2 getShareOptions()
	{
		return currentOrder;
	}

	@Override
	public int getCode()
	{
		return 4;
	}

	@Override
	public void onEnter()
	{
		state = ViewState.List;
		navigator.refreshState( this );
	}

	@Override
	public void onRefresh()
	{
		// Each view requests its own data: the list view sends 3, the detail view 9 and the scores
		// view 10.
		switch ( state )
		{
		case List:
			ServiceProxy.getInstance().sendEnvelope( new IndexEnvelope( 3 ) );
			break;

		case DetailInfo:
			ServiceProxy.getInstance().sendEnvelope( new IndexEnvelope( 9 ) );
			break;

		case Scores:
			ServiceProxy.getInstance().sendEnvelope( new IndexEnvelope( 10 ) );
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onBackPressed()
	{
		boolean processed = true;

		switch ( state )
		{
		case DetailInfo:
			state = ViewState.List;
			break;

		case Scores:
			state = ViewState.DetailInfo;
			break;

		default:
			// From the list view the press is passed to the base screen, which returns false.
			processed = super.onBackPressed();
			break;
		}

		return processed;
	}

	public List<Order> getOrders()
	{
		return orders;
	}

	public Order getSelected()
	{
		return selected;
	}

	/**
	 * Shows the rating view of the selected order.
	 */
	public void showScores()
	{
		// currentOrder stays null unless the selection is an Order2, so the share options can be
		// null.
		currentOrder = selected instanceof Order2 ? (Order2) selected : null;
		state = ViewState.Scores;
		navigator.refreshState( this );
	}

	/**************************************************************************
	 * Cancels the pending request, if any, and requests the orders again.
	 **************************************************************************/
	public void requestStatus()
	{
		// An id of 0 is skipped because it marks that no earlier request exists.
		if ( requestId != 0 )
			RequestParams.getSender().cancelRequest( requestId );

		// The new id is stored before the proxy call, so a result for it matches requestId in
		// handleMessage.
		requestId = IdGenerator.nextLongId();
		ServiceProxy.getInstance().removeItem( requestId );
	}
}
