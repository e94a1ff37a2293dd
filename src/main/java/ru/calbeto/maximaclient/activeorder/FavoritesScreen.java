/*
 * Holds a list of news items, appends batches to it, and reports the ids of every held item as one
 * comma-joined notice through the service proxy, both on entry and after each non-null batch.
 */
package ru.calbeto.maximaclient.activeorder;

import java.util.Vector;

import ru.calbeto.maximaclient.app.news.NewsItem;
import ru.calbeto.maximaclient.event.Envelope;
import ru.calbeto.maximaclient.event.IndexEnvelope;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.service.ServiceProxy;
import ru.calbeto.util.StringUtils;

public class FavoritesScreen extends Screen
{
	Vector<NewsItem> items;

	public FavoritesScreen( ScreenController parent, Screen previous, Vector<NewsItem> items )
	{
		super( parent, previous );
		this.items = items;
	}

	public Vector<NewsItem> getItems()
	{
		return items;
	}

	public void addItems( Vector<NewsItem> items )
	{
		if ( items != null )
		{
			// The list stored by the constructor must be non-null; envelope 35 is sent before the
			// ids are reported.
			this.items.addAll( items );
			ServiceProxy.getInstance().sendEnvelope( new Envelope( 35 ) );
			sendItemIds();
		}
	}

	public void sendItemIds()
	{
		StringBuilder sb = new StringBuilder();
		boolean added = false;

		for ( int i = 0; i < items.size(); i++ )
			added = StringUtils.appendIf( sb, "" + items.elementAt( i ).id, ",", added );

		// With an empty list the loop never runs, added stays false and no notice is shown.
		if ( added )
			ServiceProxy.getInstance().showNotice( sb.toString() );
	}

	@Override
	public int getCode()
	{
		return 0;
	}

	@Override
	public void onEnter()
	{
		ServiceProxy.getInstance().sendEnvelope( new IndexEnvelope( 31 ) );
		sendItemIds();
	}
}
