/*
 * A light-themed screen whose title and subtitle are read from string resources through the
 * navigator's theme, and whose entry sends an index envelope with value 8 through the service
 * proxy.
 */
package ru.calbeto.maximaclient.activeorder;

import ru.calbeto.maximaclient.event.IndexEnvelope;
import ru.calbeto.maximaclient.b.a.LabelSource;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.order.state.ScreenLevel;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.maximaclient.service.ServiceProxy;

public class AboutScreen extends Screen implements LabelSource
{
	public AboutScreen( ScreenController navigator, Screen parent )
	{
		super( navigator, parent );
		theme = ScreenLevel.Light;
	}

	@Override
	public String getTitle()
	{
		return navigator.getTheme().getString( R.string.about_url );
	}

	@Override
	public String getSubtitle()
	{
		return navigator.getTheme().getString( R.string.drawer_about );
	}

	@Override
	public int getCode()
	{
		// Code 0 is also returned by the placeholder and favorites screens.
		return 0;
	}

	@Override
	public void onEnter()
	{
		ServiceProxy.getInstance().sendEnvelope( new IndexEnvelope( 8 ) );
	}
}
