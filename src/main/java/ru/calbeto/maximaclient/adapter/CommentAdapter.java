/*
 * Shows a list of reviews. Reviews whose ids are in the caller-supplied selection list are drawn
 * as selected with a check mark, and comment-type reviews also show their comment text. The
 * selection list is held by reference and read on every getView, so changes to it appear after the
 * next redraw.
 */
package ru.calbeto.maximaclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.calbeto.maximaclient.app.reason.CommentReview;
import ru.calbeto.maximaclient.app.reason.Review;
import ru.calbeto.maximaclient.org458.disp2.R;

public class CommentAdapter extends BaseAdapter {

	Context context;
	List<Review> items;
	int selectedIndex;
	private final List<Integer> selectedIds;

	public CommentAdapter(Context context, List<Integer> selectedIds) {
		super();
		this.context = context;
        this.selectedIndex = 0;
		this.selectedIds = selectedIds;
	}

	/**
	 * Linear search by id that returns the first match or null; setItems must have been called
	 * first.
	 */
	public Review findByCode(int code) {
		for (Review item : items) {
			if (item.getId()==code) {
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Sends both notifications: listeners learn that the data changed and that the old data is no
	 * longer valid.
	 */
	public void setItems(List<Review> reviews) {
		this.items = reviews;
		this.notifyDataSetChanged();
        this.notifyDataSetInvalidated();
	}
	
	@Override
	public int getCount() {
		// Zero rows until setItems supplies a list.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Review comment = (Review)getItem(position);
		
		// Views are recycled, so each branch below sets visibility both ways.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.score_comment_item, parent, false);
		}

        if (selectedIds.contains(comment.getId())) {
            convertView.findViewById(R.id.idCommentMain).setVisibility(View.GONE);
            convertView.findViewById(R.id.idCommentMainSelected).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.check).setVisibility(View.VISIBLE);
        } else {
            convertView.findViewById(R.id.idCommentMain).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.idCommentMainSelected).setVisibility(View.GONE);
            convertView.findViewById(R.id.check).setVisibility(View.GONE);
        }

        if (comment instanceof CommentReview) {
            convertView.findViewById(R.id.idCommentDetail).setVisibility(View.VISIBLE);
            ((TextView)convertView.findViewById(R.id.idCommentDetail)).setText(((CommentReview)comment).comment);
        } else {
            convertView.findViewById(R.id.idCommentDetail).setVisibility(View.GONE);
        }

		((TextView)convertView.findViewById(R.id.idCommentMain)).setText(comment.getText());
        ((TextView)convertView.findViewById(R.id.idCommentMainSelected)).setText(comment.getText());

		return convertView;
		
		
	}

}
