/*
 * A light-themed screen with code 2 that sends an index envelope with value 4 on entry.
 */
package ru.calbeto.maximaclient.activeorder;

import ru.calbeto.maximaclient.event.IndexEnvelope;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.order.state.ScreenLevel;
import ru.calbeto.maximaclient.service.ServiceProxy;

public class SupportScreen extends Screen
{
	public SupportScreen( ScreenController navigator, Screen parent )
	{
		super( navigator, parent );
		theme = ScreenLevel.Light;
	}

	@Override
	public int getCode()
	{
		// PaymentCardsScreen returns the same code 2.
		return 2;
	}

	@Override
	public void onEnter()
	{
		ServiceProxy.getInstance().sendEnvelope( new IndexEnvelope( 4 ) );
	}
}
