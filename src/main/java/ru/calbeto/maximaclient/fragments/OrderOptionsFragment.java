/*
 * Builds the order-options screen of order creation as one ListView fed by OptionsAdapter, whose
 * rows are OptionItem subclasses that each choose their own layout, view type and click behaviour.
 * onCreateView fills the list with a header, an "as soon" radio row, a date/time wheel row and one
 * row per service option, then updateSelection copies the controller's current order time into the
 * radio and wheel rows. Row clicks go to onOptionClicked, which lets the item change its own state
 * through handleClick and then passes the result to CreateOrderController as an order time, a
 * toggled flag or a list parameter to edit. Every row reaches the same controller, found lazily
 * through ScreenController.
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

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import ru.calbeto.maximaclient.app.params.BoolParam;
import ru.calbeto.maximaclient.app.params.ListParam;
import ru.calbeto.maximaclient.app.params.Param;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.activeorder.CreateOrderController;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.maximaclient.ui.controls.wheel.AbstractWheel;
import ru.calbeto.maximaclient.ui.controls.wheel.AbstractWheelView;
import ru.calbeto.maximaclient.ui.controls.wheel.OnWheelChangedListener;
import ru.calbeto.maximaclient.ui.controls.wheel.OnWheelScrollListener;
import ru.calbeto.maximaclient.ui.controls.wheel.adapters.ListWheelAdapter;
import ru.calbeto.util.ErrorReporter;
import ru.calbeto.util.StringUtils;
import ru.calbeto.util.log.LogUtils;

public class OrderOptionsFragment extends BaseFragment2 {

    /**
     * Takes no arguments; the fragment reads all its state from CreateOrderController when its
     * view is created.
     */
    public static OrderOptionsFragment newInstance() {
        OrderOptionsFragment fragment = new OrderOptionsFragment();
        return fragment;
    }

    /**
     * List positions count only visible rows, so every lookup walks the full vector and skips
     * hidden entries. With items [A visible, B hidden, C visible], position 1 returns C and
     * getItemId returns its full-vector index 2. A position past the last visible row gives null
     * from getItem and 0 from getItemId.
     */
    class OptionsAdapter extends BaseAdapter {

        Vector<OptionItem> items;
        LayoutInflater inflater;
        /**
         * Must be greater than every value getViewType returns; the rows use types 0 to 4 (text,
         * switch, radio, date/time, select), and ListView hands a recycled view only to a row of
         * the same type.
         */
        int viewTypeCount = 5;

        public OptionsAdapter(LayoutInflater inflater, Vector<OptionItem> items) {
            this.inflater = inflater;
            this.items = items;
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
                    // Each visible row before the target uses up one position; hidden rows use
                    // none.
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
                        // The id is the index in the full vector, hidden rows included, not the
                        // visible position.
                        return i;
                    }
                    position--;
                }
            }
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            return ((OptionItem) getItem(position)).getViewType();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            OptionItem item = (OptionItem) getItem(position);
            // A recycled view is bound as it is, so each view type must keep a single layout;
            // getLayoutId is consulted only when there is nothing to reuse.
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

    /**
     * The item's own click handling runs first, and only a true result, meaning the item changed,
     * leads to updates here. Choosing "as soon" disables the wheel row, forgets its date and calls
     * setSpecifiedTime with all zeros. Choosing the wheel row unchecks "as soon" and calls
     * applyChoice, which reads the wheels' current positions, replaces selectedDate with them and
     * sends them to the controller.
     */
    private void onOptionClicked(OptionItem option) {
        if (option.handleClick()) {
            if (asSoonItem == option) {
                dateTimeItem.setEnabled(false);
                dateTimeItem.clearSelectedDate();
                getService().setSpecifiedTime(0,0,0,0,0);
            } else if (dateTimeItem == option) {
                asSoonItem.setChecked(false);
                dateTimeItem.setSelectedDate(getService().getOrderTime());
                dateTimeItem.applyChoice();
            } else if (option instanceof SelectItem) {
                // A select row opens editing of its list parameter in the controller and returns
                // early, so the list is not refreshed here.
                getService().editListParam(((SelectItem)option).option);
                return;
            }
            // Redraws every row, because one click changes the radio icon, the wheel row's icon
            // and its price area together.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Base row: holds its layout and a visibility flag that the adapter filters on. The defaults
     * draw nothing extra, use view type 0 and ignore clicks by returning false.
     */
    class OptionItem {
        int layoutId;
        boolean visible;

        public OptionItem(int layoutId) {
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
     * A click on an unchecked row checks it and reports a change. A click on an already checked
     * row falls through to the base handler, which returns false, so repeated taps do nothing;
     * unchecking happens only from outside through setChecked.
     */
    class RadioItem extends TextItem {
        boolean checked;

        public RadioItem(String title, boolean checked) {
            super(title, R.layout.list_item__radio_button, ru.tinkoff.acquiring.sdk.R.id.text);
            this.checked = checked;
        }

        public void bindView(View convertView) {
            super.bindView(convertView);
            ImageView image = (ImageView) convertView.findViewById(ru.tinkoff.acquiring.sdk.R.id.icon);
            // The icon follows checked at each bind, so the list must be redrawn with
            // notifyDataSetChanged after setChecked for the change to show.
            image.setImageDrawable(getResources().getDrawable(
                    checked?R.drawable.ic_radio_button_on_grey600_24dp:
                    R.drawable.ic_radio_button_off_grey600_24dp
                    ));
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }
        public int getViewType() {
            return 2;
        }

        public boolean handleClick() {
            if (checked) {
                return super.handleClick();
            } else {
                checked = true;
                return true;
            }
        }
    }

    /**
     * Date, hour and minute wheels plus a radio icon reflecting enabled. The wheels are looked up
     * from the first view bound and kept, so later applyChoice calls and the listeners always work
     * on those same wheel views. When set, selectedDate is {year, month counted from 1, day, hour,
     * minute}, the layout applyChoice writes and bindView reads.
     */
    class DateTimeItem extends OptionItem {

        /**
         * Guards the one-time wheel lookup and setup in bindView; it is set only after initWheels
         * returns.
         */
        boolean initialized = false;

        /**
         * Wheel positions of the earliest time offered. Since hours holds "0" to "23" in order and
         * minutes steps by five, hourIndex equals the hour and minuteIndex is minute / 5.
         */
        int hourIndex;
        int minuteIndex;

        Vector<String> dateLabels;

        public DateTimeItem(boolean enabled) {
            super(R.layout.list_item__datetimeeditor);
            this.enabled = enabled;
        }

        int[] selectedDate;

        private AbstractWheelView dateWheel;
        private AbstractWheelView hourWheel;
        private AbstractWheelView minuteWheel;

        /**
         * Runs parallel to dateLabels: entry i is the calendar day shown at date wheel position i,
         * with month counted from 1.
         */
        Vector<DateValue> dates;
        final Vector<String> hours = new Vector<>(Arrays.asList("0", "1", "2", "3", "4", "5", "6",
                "7", "8", "9", "10", "11", "12", "13", "14", "15", "16",
                "17", "18", "19", "20", "21", "22", "23"));
        final Vector<String> minutes = new Vector<>(Arrays.asList("00", "05", "10", "15", "20", "25",
                "30", "35", "40", "45", "50", "55"));

        /**
         * Earliest time offered, filled by initWheels; month keeps the Calendar value, counted
         * from 0.
         */
        int day;
        int hour;
        int minute;
        int year;
        int month;

        /**
         * While false the wheels can still turn, but no choice is sent to the controller.
         */
        boolean enabled;

        /**
         * Fills the wheels and installs the clamping listeners; the three wheel views must already
         * be set, as bindView does before calling this.
         */
        private void initWheels() {
            dateLabels = new Vector<>();
            dates = new Vector<>();

            Calendar calendar = Calendar.getInstance();

            // Off a 5-minute step: round up to the next step and add 20 minutes
            int min = calendar.get(Calendar.MINUTE);
            int startDay = calendar.get(Calendar.DAY_OF_MONTH);
            if (min % 5 != 0) {
                // For 14:07, 7 % 5 = 2, so 3 + 20 = 23 minutes are added, giving 14:30; at 14:05
                // nothing is added and the earliest time stays 14:05.
                calendar.add(Calendar.MINUTE, 5 - min % 5 + 20);
            }

            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            hourIndex = hours.indexOf(""+hour);
            minute = calendar.get(Calendar.MINUTE);
            // Both lookups find a match because the minute is a multiple of five here; for 14:30,
            // hourIndex is 14 and minuteIndex is 6.
            minuteIndex = minutes.indexOf(StringUtils.padTwoDigits(minute));

            // Starts from the current clock and only overwrites year through minute; this calendar
            // then steps forward one day per date entry.
            Calendar calendar2 = new GregorianCalendar();
            calendar2.set(Calendar.YEAR, year);
            calendar2.set(Calendar.MONTH, month);
            calendar2.set(Calendar.DAY_OF_MONTH, day);
            calendar2.set(Calendar.HOUR_OF_DAY, hour);
            calendar2.set(Calendar.MINUTE, minute);

            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");

            // 32 entries, labelled "today" and "tomorrow" by the real current date, the rest
            // dated. Each label has a real DateValue at the same index.
            int shift = day != startDay ? 1 : 0;
            for (int i = 0; i < 32; i++) {
                if (i + shift == 0) dateLabels.add(getString(R.string.today));
                else if (i + shift == 1) dateLabels.add(getString(R.string.tomorrow));
                else dateLabels.add(format.format(calendar2.getTime()));

                // Calendar counts months from 0, so one is added to store the month counted from
                // 1.
                dates.add(new DateValue(calendar2.get(Calendar.YEAR),
                        calendar2.get(Calendar.MONTH)+1, calendar2.get(Calendar.DAY_OF_MONTH)));
                calendar2.add(Calendar.DAY_OF_MONTH, 1);
            }

            ListWheelAdapter<String> dateAdapter =
                    new ListWheelAdapter<>(getActivity(), dateLabels);
            dateAdapter.setItemResource(R.layout.wheel_item);
            dateAdapter.setItemTextResource(ru.tinkoff.acquiring.sdk.R.id.text);
            dateWheel.setViewAdapter(dateAdapter);


            ListWheelAdapter<String> hourAdapter =
                    new ListWheelAdapter<>(getActivity(), hours);
            hourAdapter.setItemResource(R.layout.wheel_item);
            hourAdapter.setItemTextResource(ru.tinkoff.acquiring.sdk.R.id.text);
            hourWheel.setViewAdapter(hourAdapter);

            ListWheelAdapter<String> minuteAdapter =
                    new ListWheelAdapter<>(getActivity(), minutes);
            minuteAdapter.setItemResource(R.layout.wheel_item);
            minuteAdapter.setItemTextResource(ru.tinkoff.acquiring.sdk.R.id.text);
            minuteWheel.setViewAdapter(minuteAdapter);

            // Position 0 is the earliest day, the one the listeners below treat as having no times
            // before the earliest.
            dateWheel.setCurrentItem(0);

            hourWheel.setCurrentItem(hourIndex);
            minuteWheel.setCurrentItem(minuteIndex);

            // When the date moves to the first day, hour and minute are pulled forward so the
            // combination is never earlier than the earliest time. With earliest 14:30, wheels on
            // 9:15 become 14:30, and 14:10 also becomes 14:30. An exception thrown here is only
            // logged.
            dateWheel.addChangingListener(new OnWheelChangedListener() {
                @Override
                public void onChanged(AbstractWheel wheel, int oldValue,
                                     int newValue) {
                    try {
                        if (newValue == 0) {
                            if (hourWheel.getCurrentItem() < hourIndex) {
                                hourWheel.setCurrentItem(hourIndex);
                                minuteWheel.setCurrentItem(minuteIndex);
                            }
                            if (hourWheel.getCurrentItem() == hourIndex
                                    && minuteWheel.getCurrentItem() < minuteIndex) {
                                minuteWheel.setCurrentItem(minuteIndex);
                            }
                        }
                        onWheelChanged();
                    } catch (Exception e) {
                        LogUtils.logError(e);
                    }
                }
            });

            // Clamps once scrolling stops, and only on the first day. An hour before the earliest
            // resets hour and minute to the earliest time; the earliest hour with an earlier
            // minute moves the minute up. hour equals hourIndex for this list, so it is the
            // earliest hour's position.
            hourWheel.addScrollingListener(new OnWheelScrollListener() {
                @Override
                public void onScrollingStarted(AbstractWheel wheel) {
                }
                @Override
                public void onScrollingFinished(AbstractWheel wheel) {
                    try {
                        int item = wheel.getCurrentItem();
                        if (dateWheel.getCurrentItem() == 0) {
                            if (item < hourIndex) {
                                hourWheel.setCurrentItem(hour);
                                minuteWheel.setCurrentItem(minuteIndex);
                            }
                        }

                        if (dateWheel.getCurrentItem() == 0
                                && hourWheel.getCurrentItem() == hourIndex
                                && minuteWheel.getCurrentItem() < minuteIndex) {
                            minuteWheel.setCurrentItem(minuteIndex);
                        }

                        onWheelChanged();
                    } catch (Exception e) {
                        LogUtils.logError(e);
                    }
                }
            });

            // Same rule for the minute wheel: on the first day at the earliest hour, a minute
            // before the earliest is moved up to it.
            minuteWheel.addScrollingListener(new OnWheelScrollListener() {
                @Override
                public void onScrollingStarted(AbstractWheel wheel) {
                }
                @Override
                public void onScrollingFinished(AbstractWheel wheel) {
                    try {
                        int item = wheel.getCurrentItem();
                        if (dateWheel.getCurrentItem() == 0
                                && hourWheel.getCurrentItem() == hourIndex
                                && item < minuteIndex) {
                            minuteWheel.setCurrentItem(minuteIndex);
                        }
                        onWheelChanged();
                    } catch (Exception e) {
                        LogUtils.logError(e);
                    }
                }
            });
        }

        /**
         * Called by every wheel listener after clamping; sends the wheel time to the controller
         * only while the row is enabled.
         */
        private final void onWheelChanged() {
            if (enabled) applyChoice();
        }

        /**
         * Each bind puts the wheels back to selectedDate when one is set, or to the earliest time
         * otherwise, so wheels turned while disabled return to those values on the next redraw.
         */
        @Override
        public void bindView(View convertView) {
            super.bindView(convertView);

            if (!initialized) {
                dateWheel = (AbstractWheelView)convertView.findViewById(R.id.wvDate);
                hourWheel = (AbstractWheelView)convertView.findViewById(R.id.wvHour);
                minuteWheel = (AbstractWheelView)convertView.findViewById(R.id.wvMinute);
                initWheels();
                initialized = true;
            }
            if (selectedDate != null) {
                hourWheel.setCurrentItem(hours.indexOf(""+selectedDate[3]));
                minuteWheel.setCurrentItem(minutes.indexOf(StringUtils.padTwoDigits(selectedDate[4])));
                // Finds the wheel position whose stored day matches; if the selected day is not
                // among the 32 entries, the date wheel keeps its current position.
                for (int i=0; i<dates.size(); i++) {
                    DateValue v = dates.elementAt(i);
                    if (v.year == selectedDate[0] && v.month == selectedDate[1] && v.day == selectedDate[2]) {
                        dateWheel.setCurrentItem(i);
                        break;
                    }
                }
            } else {
                dateWheel.setCurrentItem(0);
                hourWheel.setCurrentItem(hourIndex);
                minuteWheel.setCurrentItem(minuteIndex);
            }

            ImageView icon = (ImageView) convertView.findViewById(ru.tinkoff.acquiring.sdk.R.id.icon);
            icon.setImageDrawable(getResources().getDrawable(
                    enabled ?
                            R.drawable.ic_radio_button_on_grey600_24dp :
                            R.drawable.ic_radio_button_off_grey600_24dp));

            // The price area shows only while the row is enabled.
            convertView.findViewById(R.id.price_container).setVisibility(enabled ? View.VISIBLE : View.GONE);
        }

        /**
         * Any change of enabled drops the selected date, so callers set it again afterwards when
         * needed, as updateSelection does.
         */
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
            selectedDate = null;
        }

        public void setSelectedDate(int[] selectedDate) {
            this.selectedDate = selectedDate;
        }

        @Override
        public int getViewType() {
            return 3;
        }

        /**
         * The first click enables the row and reports a change; clicks while it is enabled return
         * false and onOptionClicked ignores them.
         */
        @Override
        public boolean handleClick() {
            if (enabled) {
                return super.handleClick();
            } else {
                enabled = true;
                return true;
            }
        }

        public void clearSelectedDate() {
            selectedDate = null;
        }

        /**
         * Needs bindView to have run so the wheels exist. selectedDate keeps the month counted
         * from 1, while setSpecifiedTime gets it counted from 0, so a stored month of 3 is passed
         * as 2.
         */
        public void applyChoice() {
            int i = dateWheel.getCurrentItem();
            DateValue date = dates.elementAt(i);
            int hour = Integer.parseInt(hours.elementAt(hourWheel.getCurrentItem()));
            int minute = Integer.parseInt(minutes.elementAt(minuteWheel.getCurrentItem()));
            selectedDate = new int[]{date.year, date.month, date.day, hour, minute};
            getService().setSpecifiedTime(date.year, date.month - 1, date.day,
                    hour, minute);
        }
    }

    /**
     * Row showing a fixed title in the view found by textId.
     */
    class TextItem extends OptionItem {
        String title;
        int textId;

        public TextItem(String title, int layoutId, int textId) {
            super(layoutId);
            this.title = title;
            this.textId = textId;
        }

        public void bindView(View convertView) {
            super.bindView(convertView);
            TextView textView = (TextView) convertView.findViewById(textId);
            textView.setText(title);
        }

        public int getViewType() {
            return 0;
        }
    }

    /**
     * Row for a yes/no service option. The icon shows the parameter's current value; each click
     * flips the value, calls resetState on the controller and reports a change, so the list
     * redraws.
     */
    class SwitchItem extends TextItem {
        BoolParam option;

        public SwitchItem(BoolParam option) {
            super(option.getUname(), R.layout.list_item__check_button, ru.tinkoff.acquiring.sdk.R.id.text);
            this.option = option;
        }

        public int getViewType() {
            return 1;
        }

        public void bindView(View convertView) {
            super.bindView(convertView);

            ImageView icon = (ImageView) convertView.findViewById(ru.tinkoff.acquiring.sdk.R.id.icon);
            icon.setImageDrawable(getResources().getDrawable(option.isChecked() ?
                    R.drawable.swither_on : R.drawable.swither_off));
        }

        @Override
        public boolean handleClick() {
            option.setValue(!option.isChecked());
            getService().resetState();
            return true;
        }
    }

    /**
     * Row for a list service option, showing its title and the parameter's display value. Clicks
     * always report true, so onOptionClicked hands the parameter to the controller for editing.
     */
    class SelectItem extends TextItem {
        ListParam option;

        public SelectItem(ListParam option) {
            super(option.getUname(), R.layout.list_item__list, ru.tinkoff.acquiring.sdk.R.id.text);
            this.option = option;
        }

        public int getViewType() {
            return 4;
        }

        public void bindView(View convertView) {
            super.bindView(convertView);

            TextView selectedItem = (TextView) convertView.findViewById(R.id.selectedItem);
            selectedItem.setText(option.getDisplayValue());
        }

        @Override
        public boolean handleClick() {
            return true;
        }
    }

    /**
     * Built in onCreateView and then read and updated by the click and selection code.
     */
    OptionsAdapter adapter;
    RadioItem asSoonItem;
    DateTimeItem dateTimeItem;

    /**
     * Filled by getService; read it through that accessor, not directly.
     */
    private CreateOrderController service;

    /**
     * Looks the controller up among ScreenController's states on first use and caches it; a null
     * result is looked up again on the next call.
     */
    CreateOrderController getService() {
        if (service == null) {
            service = (CreateOrderController) ScreenController.getInstance().findStateOfType(CreateOrderController.class);
        }
        return service;
    }

    /**
     * An error from pausing is shown to the user instead of being thrown.
     */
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
        return "Новый заказ: Список параметров заказа";
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment__create_order__options_new, container, false);

        bindMainNavigation(view);

        ListView listView = (ListView) view.findViewById(R.id.extraOptions);

        // An anonymous Vector subclass whose initializer adds the three fixed rows in order (time
        // header, "as soon", date/time) and stores the last two in fields used by the click and
        // selection code.
        adapter = new OptionsAdapter(inflater, new Vector<OptionItem>() {
            {
                add(new TextItem(getString(R.string.create_order__options__time_title), R.layout.list_item__single_line__text, ru.tinkoff.acquiring.sdk.R.id.text));
                RadioItem aRadioItem = new RadioItem(getString(R.string.create_order__options__time__as_soon), true);
                asSoonItem = aRadioItem;
                add(aRadioItem);
                DateTimeItem aDateTimeItem = new DateTimeItem(false);
                dateTimeItem = aDateTimeItem;
                add(aDateTimeItem);
            }
        });

        // Service options go after the fixed rows; a parameter that is neither BoolParam nor
        // ListParam gets no row, and a null list adds none.
        Vector<Param> parms = getService().getServiceOptions();
        if (parms != null) {
            for (Param param : parms) {
                if (param instanceof BoolParam) {
                    adapter.items.add(new SwitchItem((BoolParam) param));
                } else if (param instanceof ListParam) {
                    adapter.items.add(new SelectItem((ListParam) param));
                }
            }
        }

        listView.setAdapter(adapter);

        // The row is fetched through the adapter, so the position maps to visible rows; exceptions
        // are reported, not thrown.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                try {
                    final OptionItem item = (OptionItem) av.getItemAtPosition(position);
                    onOptionClicked(item);
                } catch (Exception e) {
                    ErrorReporter.report(e);
                }
            }
        });

        // Must run after the rows exist because it writes into asSoonItem and dateTimeItem; the
        // list draws them later with this state.
        updateSelection();

        return view;
    }

    /**
     * Plain day value with month counted from 1.
     */
    class DateValue {
        public int year;
        public int month;
        public int day;

        public DateValue(int year, int month, int day) {
            super();
            this.year = year;
            this.month = month;
            this.day = day;
        }

    }

    /**
     * With an order time set in the controller, "as soon" is unchecked and the wheel row enabled;
     * without one, the reverse. The second step then sets or clears selectedDate only by whether
     * getOrderTime is null, so it overrides the clearing done in the else branch whenever a stored
     * time exists.
     */
    private void updateSelection() {
        if (getService().isOrderTimeSet()) {
            asSoonItem.setChecked(false);
            dateTimeItem.setEnabled(true);
            dateTimeItem.setSelectedDate(getService().getOrderTime());
        } else {
            asSoonItem.setChecked(true);
            dateTimeItem.setEnabled(false);
            dateTimeItem.clearSelectedDate();
        }
        int[] datetime = getService().getOrderTime();
        if (datetime == null) {
            dateTimeItem.clearSelectedDate();
        } else {
            dateTimeItem.setSelectedDate(datetime);
        }
    }


}
