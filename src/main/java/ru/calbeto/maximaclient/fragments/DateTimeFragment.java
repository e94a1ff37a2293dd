/*
 * Lets the user pick an order day and a time on three wheels, then stores the choice in the
 * DebugScreen state found through ScreenController. The day can be today, tomorrow or one of
 * thirty later dates, and the time is set in hours and five-minute steps. year, month, day,
 * minHour and minMinute serve as the earliest allowed moment: resetWheels puts the wheels there,
 * and the scroll listeners pull today's selection back up to it. Those listeners also keep the
 * shared dayIndex, hour and minuteIndex fields in step with the wheels, and the title is rebuilt
 * from these fields. Confirm stores the chosen date and time, Now stores all zeros, and both then
 * call the state's onPause.
 */
package ru.calbeto.maximaclient.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import ru.calbeto.maximaclient.activeorder.DebugScreen;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.maximaclient.ui.controls.wheel.AbstractWheel;
import ru.calbeto.maximaclient.ui.controls.wheel.adapters.WheelArrayAdapter;
import ru.calbeto.maximaclient.ui.controls.wheel.OnWheelScrollListener;
import ru.calbeto.util.ErrorReporter;
import ru.calbeto.util.log.LogUtils;

public class DateTimeFragment extends BaseFragment2 {
	TextView titleView;
	AbstractWheel dateWheel, hourWheel, minuteWheel;
	private DebugScreen orderService;
	int year, month, day, minHour, minMinute;
	String[] dayLabels;

	/**
	 * dayIndex indexes dayLabels as days after the base date; hour equals the hour wheel index;
	 * minuteIndex indexes minuteValues.
	 */
	int dayIndex, hour, minuteIndex;

	/**
	 * Each entry's index equals its hour, so the wheel position can be used directly as the hour.
	 */
	final String[] hourValues = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23"};
	/**
	 * Index i stands for minute i*5, e.g. index 3 is "15".
	 */
	final String[] minuteValues = {"00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55"};

	public static DateTimeFragment newInstance() {
		return new DateTimeFragment();
	}

	private void setNow(View view) {
		try {
			// Zeros for every part are what this fragment stores for the Now choice.
			getOrderService().setSpecifiedTime(0, 0, 0, 0, 0);
			getOrderService().onPause();
		}catch (Exception e){
			ErrorReporter.report(getActivity(), e);
		}
	}

	private void submitOrder(View view) {
		try {
			// Starts from the current time and overwrites the fields; only year, month and day are
			// read back below.
			Calendar date = new GregorianCalendar();
			date.set(Calendar.YEAR, year);
			date.set(Calendar.MONTH, month);
			date.set(Calendar.DAY_OF_MONTH, day);
			date.set(Calendar.HOUR_OF_DAY, hour);
			date.set(Calendar.MINUTE, minuteIndex);
			// Adding the offset after setting the base date lets Calendar roll over months and
			// years, e.g. base day 30 of a 31-day month with dayIndex 3 gives day 2 of the next
			// month.
			date.add(Calendar.DAY_OF_MONTH, dayIndex);

			// minute wheel items are five minutes apart
			getOrderService().setSpecifiedTime(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), hour, minuteIndex * 5);
			getOrderService().onPause();
		}catch (Exception e){
			ErrorReporter.report(getActivity(), e);
		}
	}

	private void resetWheels() {
		dayIndex = 0;
		dateWheel.setCurrentItem(dayIndex);
		hour = minHour;
		hourWheel.setCurrentItem(hour);
		// Integer division rounds down to a wheel step, e.g. minMinute 17 gives index 3, shown as
		// "15".
		minuteIndex = minMinute / 5;
		minuteWheel.setCurrentItem(minuteIndex);
		if(getOrderService().isOrderTimeSet()){

		}
		updateTitle();
	}

	private void updateTitle(){
		// Hours below ten get a leading zero, e.g. hour 7 with minuteIndex 3 ends the title with
		// "07:15".
		titleView.setText(String.format("%s %s %s%s:%s", dayLabels[dayIndex], getString(R.string.at_time), hour < 10? "0" : "", hourValues[hour], minuteValues[minuteIndex]));
	}


	/**
	 * Index 0 is today, index 1 is tomorrow, and indexes 2 to 31 are dd.MM.yyyy dates for base
	 * date +2 to +31.
	 */
	private String[] buildDayLabels() {
		String[] dates = new String[32];
		dates[0] = getString(R.string.today);
		dates[1] = getString(R.string.tomorrow);
		Calendar calDate = new GregorianCalendar();
		calDate.set(Calendar.YEAR, year);
		calDate.set(Calendar.MONTH, month);
		calDate.set(Calendar.DAY_OF_MONTH, day);
		calDate.set(Calendar.HOUR_OF_DAY, minHour);
		calDate.set(Calendar.MINUTE, minMinute);
		// The dated labels start two days ahead because the first two entries are words.
		calDate.add(Calendar.DATE, 2);
		SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");

		for (int i = 2; i < dates.length; i++) {
			dates[i] = formatter.format( calDate.getTime());
			calDate.add(Calendar.DATE, 1);
		}
		return dates;
	}

	DebugScreen getOrderService() {
		if (orderService == null)
			orderService = (DebugScreen) ScreenController.getInstance().findStateOfType(DebugScreen.class);
		return orderService;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentDateTimeView = inflater.inflate(R.layout.fragment__create_order__datetime, container, false);
		titleView = (TextView) fragmentDateTimeView.findViewById(ru.tinkoff.acquiring.sdk.R.id.title);

		dateWheel = (AbstractWheel) fragmentDateTimeView.findViewById(R.id.wvDate);
		hourWheel = (AbstractWheel) fragmentDateTimeView.findViewById(R.id.wvHour);
		minuteWheel = (AbstractWheel) fragmentDateTimeView.findViewById(R.id.wvMinute);


		// Must be built before the day adapter is created and before resetWheels calls
		// updateTitle, which indexes this array.
		dayLabels = buildDayLabels();
		WheelArrayAdapter aa = new WheelArrayAdapter<String>(getActivity(), dayLabels);
		aa.setItemResource(R.layout.wheel_item);
		dateWheel.setViewAdapter(aa);
		dateWheel.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(AbstractWheel wheel) {
			}

			@Override
			public void onScrollingFinished(AbstractWheel wheel) {
				try {
					int ffIndex = wheel.getCurrentItem();
					// Moving back to today clamps the time, e.g. minHour 14 and minMinute 20 move
					// an hour wheel at 9 to 14, and then move a minute index below 4 up to 4.
					if (ffIndex == 0) {
						if (hourWheel.getCurrentItem() < minHour) {
							hour = minHour;
							hourWheel.setCurrentItem(minHour);
						}
						if (hourWheel.getCurrentItem() == minHour && minuteWheel.getCurrentItem() < minMinute / 5) {
							minuteIndex = minMinute / 5;
							minuteWheel.setCurrentItem(minuteIndex);
						}
					}
					// Stored only after the clamps, which read the new position straight from the
					// wheel.
					dayIndex = ffIndex;
					updateTitle();
				} catch (Exception e) {
					LogUtils.logError(e);
				}
			}
		});
		aa = new WheelArrayAdapter<String>(getActivity(), hourValues);
		aa.setItemResource(R.layout.wheel_item);
		hourWheel.setViewAdapter(aa);
		hourWheel.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(AbstractWheel wheel) {
			}

			@Override
			public void onScrollingFinished(AbstractWheel wheel) {
				try {
					int currentItem = wheel.getCurrentItem();
					if (dayIndex == 0 && currentItem < minHour) {
						hour = minHour;
						hourWheel.setCurrentItem(minHour);
					}
					// The hour wheel is read again here, so the minute check sees the hour after
					// any clamp above.
					if (dayIndex == 0 && hourWheel.getCurrentItem() == minHour && minuteWheel.getCurrentItem() < minMinute / 5) {
						minuteIndex = minMinute / 5;
						minuteWheel.setCurrentItem(minuteIndex);
					}
					// Taken from the wheel after the clamp, so the field and the wheel agree.
					hour = hourWheel.getCurrentItem();
					updateTitle();
				} catch (Exception e) {
					LogUtils.logError(e);
				}
			}
		});

		aa = new WheelArrayAdapter<String>(getActivity(), minuteValues);
		aa.setItemResource(R.layout.wheel_item);
		minuteWheel.setViewAdapter(aa);
		minuteWheel.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(AbstractWheel wheel) {
			}

			@Override
			public void onScrollingFinished(AbstractWheel wheel) {
				try {
					int currentItem = wheel.getCurrentItem();
					// Relies on the hour field, which the hour listener keeps equal to the hour
					// wheel.
					if (dayIndex == 0 && hour == minHour && currentItem < minMinute / 5) {
						minuteIndex = minMinute / 5;
						minuteWheel.setCurrentItem(minuteIndex);
					}
					minuteIndex = minuteWheel.getCurrentItem();
					updateTitle();
				} catch (Exception e) {
					LogUtils.logError(e);
				}
			}
		});

		View btn = fragmentDateTimeView.findViewById(R.id.confirm);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitOrder(v);
			}
		});
		btn = fragmentDateTimeView.findViewById(R.id.now);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setNow(v);
			}
		});

		// Runs last because it needs the three wheels, their adapters and dayLabels to be in
		// place.
		resetWheels();
		return fragmentDateTimeView;
	}
}
