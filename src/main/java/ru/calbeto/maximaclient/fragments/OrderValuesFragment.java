/*
 * Shows the values of the list parameter being edited in CreateOrderController as check-mark rows
 * and lets the user pick one. onCreateView builds one ValueItem per entry of the parameter's items
 * and checks the row whose id equals valueIndex. A click toggles the row through handleClick;
 * onItemClicked then writes the choice back to the parameter and calls resetState on the
 * controller. ValuesAdapter counts only visible rows when mapping list positions.
 */
package ru.calbeto.maximaclient.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

import ru.calbeto.maximaclient.app.model.TaggedIdName;
import ru.calbeto.maximaclient.app.params.BoolParam;
import ru.calbeto.maximaclient.app.params.ListParam;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.activeorder.CreateOrderController;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.util.ErrorReporter;

public class OrderValuesFragment extends BaseFragment2 {

    /**
     * Row for one value, keyed by the value's id rather than its position. Its icon is a check
     * mark when checked and an empty image otherwise, and every click flips checked and reports a
     * change.
     */
    class ValueItem extends LabelItem {
        boolean checked;
        int valueId;

        public ValueItem(String label, boolean checked, int valueId) {
            super(label, R.layout.list_item__radio_button, ru.tinkoff.acquiring.sdk.R.id.text);
            this.checked = checked;
            this.valueId = valueId;
        }

        public void bindView(View convertView) {
            super.bindView(convertView);
            ImageView image = (ImageView) convertView.findViewById(ru.tinkoff.acquiring.sdk.R.id.icon);
            image.setImageDrawable(getResources().getDrawable(
                    checked? R.drawable.cherk_mark: R.drawable.ic_empty
            ));
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }
        public int getViewType() {
            return 1;
        }

        public boolean handleClick() {
            checked = !checked;
            return true;
        }
    }

    class LabelItem extends ListItem {
        String text;
        int textId;

        public LabelItem(String title, int layoutId, int textId) {
            super(layoutId);
            this.text = title;
            this.textId = textId;
        }

        public void bindView(View convertView) {
            super.bindView(convertView);
            TextView textView = (TextView) convertView.findViewById(textId);
            textView.setText(text);
        }

        public int getViewType() {
            return 0;
        }
    }

    /**
     * Base row with a layout and a visibility flag; the default click handling returns false,
     * which onItemClicked treats as no change.
     */
    class ListItem {
        int layoutId;
        boolean visible;

        public ListItem(int layoutId) {
            this.layoutId = layoutId;
            visible = true;
        }

        public int getLayoutId() {
            return layoutId;
        }

        public void bindView(View convertView) {
        }

        public boolean isVisible() {
            return visible;
        }

        public int getViewType() {
            return 0;
        }

        public boolean handleClick() {
            return false;
        }
    }

    /**
     * Maps list positions to visible rows only, walking the whole vector on each call. getItemId
     * gives the full-vector index, and a position past the end gives null or 0. Rows here use view
     * types 0 and 1, both below viewTypeCount.
     */
    class ValuesAdapter extends BaseAdapter {

        Vector<ListItem> items;
        LayoutInflater inflater;
        int viewTypeCount = 5;

        public ValuesAdapter(LayoutInflater inflater, Vector<ListItem> values) {
            this.inflater = inflater;
            this.items = values;
        }

        private int countVisible() {
            int n = 0;
            for (int i=0; i<items.size(); i++) {
                if (items.elementAt(i).isVisible()) n++;
            }
            return n;
        }

        @Override
        public int getCount() {
            return countVisible();
        }

        @Override
        public Object getItem(int position) {
            for (int i=0; i<items.size(); i++) {
                if (items.elementAt(i).isVisible()) {
                    if (position == 0) {
                        return items.elementAt(i);
                    }
                    position--;
                }
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            for (int i=0; i<items.size(); i++) {
                if (items.elementAt(i).isVisible()) {
                    if (position == 0) {
                        return i;
                    }
                    position--;
                }
            }
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            return ((ListItem) getItem(position)).getViewType();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItem item = (ListItem) getItem(position);
            if (convertView == null) {
                convertView = inflater.inflate(item.getLayoutId(), parent, false);
            }
            item.bindView(convertView);
            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return viewTypeCount;
        }
    }

    ValuesAdapter adapter;

    /**
     * When the row is now checked, its id becomes the parameter's valueIndex and every other row
     * is unchecked, so at most one row stays checked; when it was unchecked, the parameter goes
     * back to its default. Every row is cast to ValueItem, which holds because onCreateView adds
     * only ValueItems.
     */
    private void onItemClicked(ListItem item) {
        if (item.handleClick()) {
            if (item instanceof ValueItem) {
                ValueItem valueItem = (ValueItem) item;
                if (valueItem.checked) {
                    order.valueIndex = valueItem.valueId;
                    for (ListItem listItem: adapter.items) {
                        if (item != listItem) {
                            ((ValueItem)listItem).checked = false;
                        }
                    }
                } else {
                    order.resetToDefault();
                }
                // Reads the field directly; onCreateView has already set it through getService
                // before any click can arrive.
                service.resetState();
            }

            // Redraws all rows, since several check marks can change at once.
            adapter.notifyDataSetChanged();
        }

    }

    private CreateOrderController service;
    ListParam order;

    public static OrderValuesFragment newInstance() {
        OrderValuesFragment fragment = new OrderValuesFragment();
        return fragment;
    }

    /**
     * Looks the controller up on first use and caches it; a null result is looked up again next
     * time.
     */
    CreateOrderController getService() {
        if (service == null) {
            service = (CreateOrderController) ScreenController.getInstance().findStateOfType(CreateOrderController.class);
        }
        return service;
    }

    @Override
    protected void navigateToMain() {
        try {
            ScreenController.getInstance().onPause();
        } catch (Exception e) {
            ErrorReporter.showError(getActivity(), e);
        }
    }

    @Override
    public String getFragmentClassName() {
        return "Новый заказ: Список параметров заказа (list)";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment__create_order__options_new__list_item_selector, container, false);

        bindMainNavigation(view);

        final ListView listView = (ListView) view.findViewById(R.id.optionValues);
        // The parameter being edited is read from the controller; the title and every row come
        // from it.
        order = getService().getEditedListParam();

        TextView title = (TextView) view.findViewById(ru.tinkoff.acquiring.sdk.R.id.title);
        title.setText(order.getUname());

        adapter = new ValuesAdapter(inflater, new Vector<ListItem>());

        for (int i=0; i<order.items.size(); i++) {
            TaggedIdName parm = order.items.elementAt(i);
            // A BoolParam is built only to get the row label and initial check from the value's
            // name. The check is then forced on when the value's id equals valueIndex, so the
            // current choice shows as checked.
            BoolParam param = new BoolParam("", parm.getName(), false, "");
            ValueItem item = new ValueItem(param.getUname(), param.isChecked(), parm.getId());
            if (order.valueIndex == parm.getId()) {
                item.setChecked(true);
            }
            adapter.items.add(item);
        }

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                try {
                    final ListItem item = (ListItem) av.getItemAtPosition(position);
                    onItemClicked(item);
                } catch (Exception e) {
                    ErrorReporter.report(e);
                }
            }
        });

        return view;
    }

}
