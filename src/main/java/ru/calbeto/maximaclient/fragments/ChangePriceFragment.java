/*
 * Builds a price-change screen from three PageSwiper strips that all show the same list of price
 * steps. The middle strip starts at the default step, and the other two start one step below and
 * one step above it. One touch listener on the cover view passes every event to all three swipers,
 * so a single gesture drives them together. While the less strip's dragScale is still 1, both
 * outer strips' scales are first set to the less container's width divided by the fixed
 * container's width. The move_left and move_right buttons call movePrice with -1 and +1.
 */
package ru.calbeto.maximaclient.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Vector;

import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.maximaclient.ui.pager.PageSwiper;
import ru.calbeto.maximaclient.util.DoubleUtils;

public class ChangePriceFragment extends BaseFragment2 {
	/**
	 * The three strips share one step list; their starting indices differ by one between
	 * neighbours.
	 */
	PageSwiper priceFixedControl; 
	PageSwiper priceLessControl; 
	PageSwiper priceMoreControl;
	TextView message;
	
	
	public static ChangePriceFragment newInstance() {
		return new ChangePriceFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View result = inflater.inflate(R.layout.fragment__active_order__change_price, container, false);

		message = (TextView) result.findViewById(R.id.message_text);
		
		// With the default step of 5, the fixed strip starts at index 5, the more strip at 6 and
		// the less strip at 4, all within the nine-entry list (indices 0 to 8).
		priceFixedControl = new PageSwiper(result.findViewById(R.id.priceFixedValueContainer), 
				(TextView) result.findViewById(R.id.priceFixedValue1), 
				(TextView) result.findViewById(R.id.priceFixedValue2), 
				(TextView) result.findViewById(R.id.priceFixedValue3), 
				getPriceSteps(),
				getDefaultStep());
		
		priceMoreControl = new PageSwiper(result.findViewById(R.id.morePriceValueContainer), 
				(TextView) result.findViewById(R.id.morePriceValue1), 
				(TextView) result.findViewById(R.id.morePriceValue2), 
				(TextView) result.findViewById(R.id.morePriceValue3), 
				getPriceSteps(), 
				getDefaultStep() + 1);

		priceLessControl = new PageSwiper(result.findViewById(R.id.lessPriceValueContainer), 
				(TextView) result.findViewById(R.id.lessPriceValue1), 
				(TextView) result.findViewById(R.id.lessPriceValue2), 
				(TextView) result.findViewById(R.id.lessPriceValue3), 
				getPriceSteps(), 
				getDefaultStep() - 1);

		View.OnTouchListener dragListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The scale is computed from the less container's width for both outer strips; for
				// example, widths of 300 and 600 give 0.5. Once a value other than 1 is stored,
				// later touches skip this step.
				if (DoubleUtils.isEqual(priceLessControl.dragScale, 1.)) {
					float calc = (float)priceLessControl.container.getWidth();
					calc /= priceFixedControl.container.getWidth();
					priceMoreControl.dragScale = calc;
					priceLessControl.dragScale = calc;
				}
				
				// The same event goes to the less, fixed and more strips in that order; returning
				// true consumes the event, so the cover keeps receiving the rest of the gesture.
				priceLessControl.onTouch(v, event);
				priceFixedControl.onTouch(v, event);
				priceMoreControl.onTouch(v, event);
				return true;
			}
		};

		result.findViewById(R.id.customPriceCover).setOnTouchListener(dragListener);
				
		result.findViewById(R.id.move_left).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				movePrice(-1);
			}
		});
		
		result.findViewById(R.id.move_right).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				movePrice(+1);
			}
		});
		
		bindMainNavigation(result);
		
		// Runs after every view lookup, because it writes to the message view.
		updatePrices();
        return result;
		
	}

	private void movePrice(final int steps) {
	}
	
	String getMessage() {
		return "";
	}

	@Override
	protected void navigateToMain() {
	}

	int getDefaultStep() {
		return 5;
	}
	
	/**
	 * Returns a new vector on each call, so each swiper and updatePrices get separate lists of the
	 * same nine entries.
	 */
	Vector<String> getPriceSteps() {
		Vector<String> priceSteps = new Vector<String>();
		priceSteps.add("0");
		priceSteps.add("22");
		priceSteps.add("333");
		priceSteps.add("4444");
		priceSteps.add("55555");
		priceSteps.add("6444");
		priceSteps.add("733");
		priceSteps.add("82");
		priceSteps.add("9");
		
		return priceSteps;
	}
	
	protected void updatePrices() {
		message.setText(getMessage());
		
		Vector<String> processedSteps = new Vector<String>();
		Vector<String> lessSteps = new Vector<String>();
		Vector<String> moreSteps = new Vector<String>();
		Vector<String> steps = getPriceSteps();
		lessSteps.add("");
		for (String item : steps) {
			if (processedSteps.size() > 0) {
				moreSteps.add(item);
			}
			if (processedSteps.size() < steps.size() - 1) {
				lessSteps.add(item);
			}
			processedSteps.add(item);
		}
		
		moreSteps.add("");
		
		int defaultStep = getDefaultStep();
	}

	@Override
	public String getFragmentClassName() {
		return "Текущий заказ: изменение стоимости";
	}
}
