/*
 * Lists addresses followed by one extra add row, so getCount is the address count plus one and the
 * last position has no item. Rows switch between a normal mode, which shows edit buttons and
 * icons, and an edit mode, which shows delete and dropItem views; setEditMode flips the flag and
 * redraws. Click handling is left to subclasses through onDelete and onEdit, which receive the
 * position and the address. Any exception thrown there is passed to ErrorReporter.
 */
package ru.calbeto.maximaclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Vector;

import ru.calbeto.maximaclient.app.Address;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.util.ErrorReporter;

public abstract class AddressToAdapter extends BaseAdapter {

    Vector<Address> items;
    Context context;
    LayoutInflater inflater;

    public AddressToAdapter(Context context1, LayoutInflater layoutInflater, Vector<Address> adrs) {
        this.context=context1;
        this.inflater=layoutInflater;
        // A null list becomes an empty one, so getCount is at least 1; a given vector is used
        // directly.
        this.items=adrs==null?new Vector<>():adrs;
    }

    public final int typeFirst = 0;
    public final int typeMiddle = 1;
    public final int typeLast = 2;
    public final int typeAdd = 3;
    final int typeExtra = 4;

    boolean editMode = false;

    /**
     * Refreshes tags and visibility on every bind. The add row skips the text and the delete and
     * edit tags, because getItem returns null for it.
     */
    public void bindView(int position, View view) {

        int type = getItemViewType(position);
        if (type!=typeAdd) {
            Address item = (Address) getItem(position);

            TextView tvName = (TextView) view.findViewById(R.id.idAddressName);
            tvName.setText(item.getDisplayName());

            View deleteView = view.findViewById(R.id.delete);
            if (deleteView!=null) {
                deleteView.setTag(position);
                // Edit mode shows delete and hides edit; normal mode does the reverse.
                deleteView.setVisibility(editMode ? View.VISIBLE : View.GONE);
            }

            deleteView = view.findViewById(R.id.editItem);
            if (deleteView!=null) {
                deleteView.setTag(position);
                deleteView.setVisibility(editMode ? View.GONE : View.VISIBLE);
            }

        }

        // Every row, the add row included, needs an llContent view here.
        view.findViewById(R.id.llContent).setTag(position);

        View dropView = view.findViewById(R.id.dropItem);
        if (dropView!=null) {
            dropView.setVisibility(editMode ? View.VISIBLE : View.GONE);
        }

        View iconContainer = view.findViewById(R.id.icon_container);
        if (iconContainer!=null) {
            iconContainer.setVisibility(editMode ? View.GONE : View.VISIBLE);
        }

    }

    protected abstract void  onDelete(int position, Address item);

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    protected abstract void onEdit(int position, Address item);


    @Override
    public int getCount() {
        return items.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // The position equal to items.size() is the add row and has no item; its id is -1.
        return position == items.size() ? null : items.elementAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position == items.size() ? -1 : position;
    }

    @Override
    public int getItemViewType(int position) {
        // The add row is checked first and the first position next, so a single address is
        // typeFirst, not typeLast. Example with 3 addresses: 0 first, 1 middle, 2 last, 3 add.
        return position == items.size() ? typeAdd : position == 0 ? typeFirst : position == items.size() -1 ? typeLast : typeMiddle;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view==null) {
            int type = getItemViewType(i);
            int resId = R.layout.address_to_item_with_swipe_wo_swipe;
            // Case labels are the literal values of typeFirst to typeAdd; only the add row gets a
            // different layout.
            switch (type) {
                case 0:
                case 1:
                case 2:
                default:
                    resId = R.layout.address_to_item_with_swipe_wo_swipe;
                    break;
                case 3:
                    resId = R.layout.address_to_item__add;
                    break;

            }

            view = inflater.inflate(resId, viewGroup, false);

            // Listeners are attached only when a view is inflated. They read the position from the
            // tag that bindView sets, so recycled rows act on their current address.
            if (type != typeAdd) {
                View deleteView = view.findViewById(R.id.delete);
                if (deleteView != null) {
                    deleteView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                int position = (Integer) view.getTag();
                                onDelete(position,items.elementAt(position));
                            } catch (Exception ex) {
                                ErrorReporter.handleError(context, ex);
                            }
                        }
                    });
                }

                View editView = view.findViewById(R.id.editItem);
                if (deleteView != null) {
                    editView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                int position = (Integer) view.getTag();
                                onEdit(position,items.elementAt(position));
                            } catch (Exception ex) {
                                ErrorReporter.handleError(context, ex);
                            }
                        }
                    });
                }
            }
        }
        // Binding runs on every call, whether the view is new or recycled.
        bindView(i,view);
        return view;
    }
}
