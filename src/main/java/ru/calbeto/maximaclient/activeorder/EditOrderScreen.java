/*
 * Reuses the order-creation flow to edit an existing order: the constructor loads the given order,
 * starts on the summary step and hides the view, and submitting sends a reschedule request with a
 * fresh request id and the start time. buildOrder copies the held order through its JSON form.
 * sendOrder stores the result in the orders cache and hands it to the open active-order presenter.
 * Back presses first pop the history stack, and only when it is empty step between screens.
 */
package ru.calbeto.maximaclient.activeorder;

import org.json.JSONObject;

import ru.calbeto.maximaclient.app.Address;
import ru.calbeto.maximaclient.app.order.Order2;
import ru.calbeto.maximaclient.db.OrdersCache;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.maximaclient.service.ServiceProxy;
import ru.calbeto.maximaclient.util.net.IdGenerator;
import ru.calbeto.util.log.LogUtils;

public class EditOrderScreen extends CreateOrderController
{
	Order2 order;

	public EditOrderScreen( ScreenController navigator, ru.calbeto.maximaclient.activeorder.Screen parent, Order2 order )
	{
		super( navigator, parent );
		// initialOrder and order both refer to the object passed in.
		initialOrder = order;

		this.order = order;
		screen = Screen.Summary;

		loadOrder( order );
		setVisible( false );
	}

	@Override
	protected Order2 buildOrder()
	{
		Order2 result;

		try
		{
			// Round-tripping through JSON builds a new Order2 from the held order's data; if
			// serialising or parsing throws, the error is logged and the parent's own built order
			// is used instead.
			JSONObject source = new JSONObject( order.toJsonString() );
			result = new Order2( source );
		}
		catch ( Exception e )
		{
			LogUtils.logError( e );
			result = super.buildOrder();
		}

		return result;
	}

	@Override
	public void submitOrder()
	{
		navigator.showStringRes( R.string.edit_order__apply_edit_in_progress_title );

		Order2 order = buildOrder();
		// A new id is generated on every submit and stored in createRequestId before the
		// reschedule request is sent.
		createRequestId = IdGenerator.nextLongId();

		ServiceProxy.getInstance().rescheduleAction( createRequestId, order, startTime );
	}

	@Override
	public void editFromAddress()
	{
		fromComment = fromAddress.comment;
		fromEntrance = fromAddress.entrance;

		editedAddress = fromAddress;
		history.add( HistoryStep.editAddrFromConfirm );

		navigator.refreshState( this );
	}

	@Override
	public String getPriceText()
	{
		// A positive cost wins and is truncated, so a cost of 250.7 shows "250"; otherwise the
		// fact text is used if present, else the plan text, and null when no order is held.
		return order == null ?
				null :
				order.getCost() > 0 ?
						( "" + (int) order.getCost() ) :
						order.hasFact() ?
								order.getFact() :
								order.getPlan();
	}

	@Override
	public void updateAddrTo( int position, Address item )
	{
		// State is reset only when the new item differs from the address at that position, which
		// must be within the address list.
		if ( isAddressChanged( getAddressList().elementAt( position ), item ) )
			resetState();
	}

	@Override
	protected void sendOrder( Order2 order )
	{
		OrdersCache.getInstance().saveOrder( order );
		// The cache is written even when no active-order presenter is open; only when one is found
		// is its order replaced and this screen removed.
		ru.calbeto.maximaclient.activeorder.Screen screen = navigator.findStateOfType( ActiveOrderPresenter.class );

		if ( screen != null )
		{
			ActiveOrderPresenter presenter = (ActiveOrderPresenter) screen;
			presenter.order = order;

			navigator.removeAndRestore( this );
		}
	}

	@Override
	protected String formatCreateError( String error )
	{
		return String.format( navigator.getTheme().getString( R.string.edit_order__error__on_edit_order ), error );
	}

	@Override
	public boolean onBackPressed()
	{
		boolean result = true;

		// Any history step is consumed first, and the press counts as handled.
		if ( history != null && history.size() > 0 )
			history.removeElementAt( history.size() - 1 );
		else
		{
			switch ( screen )
			{
			case Options:
			case DateTime:
			case AddrToList:
			case Commment:
			case AddrFromConfirm:
				screen = Screen.Summary;
				break;

			case AddrToSelector:
				// With no destinations listed, going back skips the empty list and returns to the
				// summary.
				if ( getAddressList() == null || getAddressList().size() == 0 )
					screen = Screen.Summary;
				else
					screen = Screen.AddrToList;

				break;

			case AddrFromList:
				screen = Screen.AddrFromConfirm;
				break;

			case List:
				screen = Screen.Options;
				break;

			case CreateOrder:
				break;

			// Only screens not listed above report the press as unhandled; CreateOrder stays where
			// it is but still returns true.
			default:
				result = false;
				break;
			}
		}

		return result;
	}
}
