/*
 * A minimal screen with code 0 whose only action is to send an index envelope with value 35 when
 * entered.
 */
package ru.calbeto.maximaclient.activeorder;

import ru.calbeto.maximaclient.event.IndexEnvelope;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.service.ServiceProxy;

public class PlaceholderScreen extends Screen
{
	public PlaceholderScreen( ScreenController navigator, Screen parent )
	{
		super( navigator, parent );
	}

	@Override
	public int getCode()
	{
		return 0;
	}

	@Override
	public void onEnter()
	{
		ServiceProxy.getInstance().sendEnvelope( new IndexEnvelope( 35 ) );
	}
}
