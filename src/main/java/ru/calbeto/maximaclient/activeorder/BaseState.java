package ru.calbeto.maximaclient.activeorder;

import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.service.MaximaClientService;

/**
 * A screen that is told when the service becomes available.
 */
public abstract class BaseState extends Screen
{
	public BaseState( ScreenController navigator, Screen parent )
	{
		super( navigator, parent );
	}

	/**
	 * Passes the service's messages to this screen's handler.
	 */
	public void setService( MaximaClientService service )
	{
		registerListener( service );
	}
}
