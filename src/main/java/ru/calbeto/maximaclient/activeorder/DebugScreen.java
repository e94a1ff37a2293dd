/*
 * Extends the order-creation controller so that, while AppConfig.positionSaved is set, entering
 * clears everything in the service proxy, and unregistering resets the proxy state and sends a
 * vector envelope with a null payload.
 */
package ru.calbeto.maximaclient.activeorder;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.event.VectorEnvelope;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.service.ServiceProxy;

public class DebugScreen extends CreateOrderController
{
	public DebugScreen( ScreenController navigator, ru.calbeto.maximaclient.activeorder.Screen parent )
	{
		super( navigator, parent );
	}

	@Override
	public void onEnter()
	{
		// The parent's entry logic runs first, before the proxy is cleared.
		super.onEnter();
		if ( AppConfig.positionSaved )
			ServiceProxy.getInstance().clearAll();
	}

	@Override
	protected void unregisterListener()
	{
		// Parent unregistration always runs; the extra reset runs only when the flag is set.
		super.unregisterListener();

		if ( AppConfig.positionSaved )
		{
			ServiceProxy.getInstance().resetState();
			ServiceProxy.getInstance().sendEnvelope( new VectorEnvelope( null ) );
		}
	}
}
