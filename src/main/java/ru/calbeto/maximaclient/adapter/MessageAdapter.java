/*
 * List adapter that shows news items as title and content rows, newest additions first. The
 * constructor copies the initial items, and addNewItems drops incoming items whose nonzero id is
 * already present, then prepends the rest and notifies the list. getView reuses rows and renders
 * the text as HTML only after setUseHtml(true), since useHtml starts false.
 */
package ru.calbeto.maximaclient.adapter;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Vector;

import ru.calbeto.maximaclient.app.news.NewsItem;
import ru.calbeto.maximaclient.org458.disp2.R;

public class MessageAdapter extends BaseAdapter {
	/**
	 * Owned copy, so later changes to the caller's vector do not affect the list.
	 */
	Vector<NewsItem> items=new Vector<NewsItem>();
	boolean useHtml;
	Context context;
	
	public MessageAdapter(Context context, Vector<NewsItem> newItems) {
		super();
		if (newItems!=null) {
			items.addAll(newItems);
		}
		this.context=context;
	}
	
	public void addNewItems(Vector<NewsItem> newItems) {
		Vector<NewsItem> itemsToAdd=new Vector<NewsItem>();
		itemsToAdd.addAll(newItems);
		
		// skip items that are already in the list (id 0 means no id)
		for (int i=itemsToAdd.size()-1; i>=0; i--) {
			NewsItem item=itemsToAdd.elementAt(i);
			for (int j=0; j<items.size(); j++) {
				if (item.id==items.elementAt(j).id && item.id!=0) {
					itemsToAdd.removeElementAt(i);
					break;
				}
			}
			
		}
		
		if	(itemsToAdd.size()>0) {
			// Inserted at the front in their given order: existing ids [5,3] and incoming [7,5,0]
			// give [7,0,5,3].
			items.addAll(0, itemsToAdd);
			this.notifyDataSetChanged();
		}
		
	}
	
	public void setUseHtml(boolean useHtml) {
		this.useHtml=useHtml;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int index) {
		return items.elementAt(index);
	}

	@Override
	public long getItemId(int index) {
		// Returns the item's own id, so several rows can share id 0.
		return items.elementAt(index).id;
	}

	@Override
	public View getView(final int index, View view, ViewGroup parent) {

		// A recycled row is reused, and both text fields are overwritten below, so no stale text
		// remains.
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.list_item__message, parent, false);
		}

		NewsItem item = (NewsItem) this.getItem(index);

		if (useHtml) {
			@SuppressWarnings("deprecation")
			Spanned title=Html.fromHtml(item.title);
			@SuppressWarnings("deprecation")
			Spanned content=Html.fromHtml(item.content);
			((TextView) view.findViewById(ru.tinkoff.acquiring.sdk.R.id.title)).setText(title);
			((TextView) view.findViewById(R.id.content)).setText(content);
		}
		else {
			((TextView) view.findViewById(ru.tinkoff.acquiring.sdk.R.id.title)).setText(item.title);
			((TextView) view.findViewById(R.id.content)).setText(item.content);
		}
		return view;
	}

}
