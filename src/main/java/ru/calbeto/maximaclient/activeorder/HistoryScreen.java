/*
 * Lists past trips from the orders cache; selecting one removes active-order screens before
 * opening the chat for that order, and a refresh sends an index envelope with value 20.
 */
package ru.calbeto.maximaclient.activeorder;

import java.util.List;

import ru.calbeto.maximaclient.app.order.Order;
import ru.calbeto.maximaclient.app.order.Order2;
import ru.calbeto.maximaclient.db.OrdersCache;
import ru.calbeto.maximaclient.event.IndexEnvelope;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.service.ServiceProxy;

public class HistoryScreen extends Screen
{
	public HistoryScreen( ScreenController navigator, Screen parent )
	{
		super( navigator, parent );
	}

	public List<Order> getTrips()
	{
		return OrdersCache.getInstance().getOrders( true );
	}

	public void openItem( Order2 order )
	{
		// Active-order screens are removed before the chat opens, so none of them stays on the
		// stack beneath it.
		navigator.removeStatesOfType( ActiveOrderPresenter.class );
		navigator.openChat( order );
	}

	public boolean hasMore()
	{
		return false;
	}

	@Override
	public int getCode()
	{
		return 6;
	}

	@Override
	public void onEnter()
	{
		// Entering only asks the navigator to redraw; no request is sent until onRefresh.
		navigator.refreshState( this );
	}

	@Override
	public void onRefresh()
	{
		ServiceProxy.getInstance().sendEnvelope( new IndexEnvelope( 20 ) );
	}
}
