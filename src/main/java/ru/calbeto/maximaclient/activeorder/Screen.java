/*
 * Base for the screens here: each holds its navigator, parent and theme, and the constructor
 * builds a dispatcher that forwards service envelopes to handleMessage and logs any exception it
 * throws. enter runs onEnter at most once, and exit runs unregisterListener at most once.
 * canHandle checks this screen first and then its chain of parents.
 */
package ru.calbeto.maximaclient.activeorder;

import ru.calbeto.maximaclient.event.Dispatcher;
import ru.calbeto.maximaclient.event.Envelope;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.order.state.ScreenLevel;
import ru.calbeto.maximaclient.service.MaximaClientService;
import ru.calbeto.maximaclient.service.ServiceProxy;
import ru.calbeto.util.log.LogUtils;

public abstract class Screen
{
	boolean entered = false;
	boolean exited = false;

	public Screen parent;
	public ScreenController navigator;
	protected ScreenLevel theme;

	Dispatcher serviceListener;

	public Screen ( ScreenController navigator, Screen parent )
	{
		this.parent = parent;
		this.navigator = navigator;
		theme = ScreenLevel.Unknown;

		// Exceptions from subclass handlers are caught here, so a failing envelope is only logged.
		serviceListener = new Dispatcher()
		{
			@Override
			public void handle( Envelope msg )
			{
				try
				{
					handleMessage( msg );
				}
				catch ( Exception ex )
				{
					LogUtils.logError( ex );
				}
			}
		};

		// The dispatcher is handed to the proxy during construction, before the body of any
		// subclass constructor runs.
		ServiceProxy.getInstance().sendPacket( serviceListener );
	}

	/**************************************************************************
	 * Default implementation of handler dummy.
	 **************************************************************************/
	protected void handleMessage( Envelope msg )
	{}

	public void registerListener( MaximaClientService sv )
	{
		sv.addDispatcher( serviceListener );
	}

	public final boolean canHandle( int code )
	{
		// Walks up the parents until one handles the code, returning false past the root.
		return canHandleOwn( code ) ? true : parent != null ? parent.canHandle( code ) : false;
	}

	protected boolean canHandleOwn( int code )
	{
		return false;
	}

	public abstract int getCode();

	public abstract void onEnter();

	public final void enter()
	{
		// entered is set only after onEnter returns, so if onEnter throws, a later enter calls it
		// again.
		if ( !entered )
		{
			onEnter();
			entered = true;
		}
	}

	public void onPause()
	{}

	public ScreenLevel getTheme()
	{
		return theme;
	}

	public void onRefresh()
	{}

	public boolean onBackPressed()
	{
		return false;
	}

	public void onStop()
	{}

	public void exit()
	{
		if ( !exited )
		{
			unregisterListener();
			exited = true;
		}
	}

	protected void unregisterListener()
	{
		// The dispatcher is marked dead and then released from the proxy.
		serviceListener.setDead( true );
		ServiceProxy.getInstance().releasePacket( serviceListener );
	}
}
