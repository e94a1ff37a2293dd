/*
 * Runs a three-page tutorial in a ViewFlipper, with three page indicators. Pages advance through
 * the two next buttons or by flinging left and right, and the ready button calls
 * ScreenController.enter(). The shared flags isAtFirst and isAtLast block flings past either end.
 * updatePageState recomputes these flags from the flipper's displayed child and attaches a
 * listener to the current in-animation, so the flags and indicators are refreshed as the
 * transition runs. A touch listener on the root passes events to a GestureDetector whose
 * SwipeListener does the flipping.
 */
package ru.calbeto.maximaclient.fragments;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import java.util.Vector;

import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.util.log.LogUtils;

public class TutorialFragment extends BaseFragment2 {
	public static TutorialFragment newInstance() {
		return new TutorialFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment__tutorial, container, false);
        
        view.setOnTouchListener (new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					// Returning true keeps the rest of the gesture coming to the detector; if it
					// throws, the error is logged and the event is left unconsumed.
					gestureDetector.onTouchEvent(event);
					return true;
				} catch (Exception e) {
					LogUtils.logError(e);
					return false;
				}
			}
		});

        // Indicator order matches page order: element i lights up when child i is displayed.
        indicators.add((ImageView)view.findViewById(R.id.pos_1));
        indicators.add((ImageView)view.findViewById(R.id.pos_2));
        indicators.add((ImageView)view.findViewById(R.id.pos_3));
        
        // Page 0 is marked before the flipper is looked up, which matches isAtFirst starting as
        // true.
        updateIndicators(0);

        flipper = (ViewFlipper) view.findViewById(R.id.flipper);
        bindMainNavigation(view);
		setClickListener(view, R.id.next_button_1, new  View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					flipper.setInAnimation(getContext(), R.anim.flipin);
					flipper.setOutAnimation(getContext(), R.anim.flipout);
					// updatePageState runs before showNext, so at this point it reads the page
					// being left; the listener it attaches to the flipin animation just set
					// updates the flags and indicators when that animation starts and ends.
					updatePageState();
					flipper.showNext();
				} catch (Exception e) {
					LogUtils.logError(e);
				}
				
			}
		});

		setClickListener(view, R.id.next_button_2, new  View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					flipper.setInAnimation(getContext(), R.anim.flipin);
					flipper.setOutAnimation(getContext(), R.anim.flipout);
					// The same steps as the first next button, starting from the second page.
					updatePageState();
					flipper.showNext();
				} catch (Exception e) {
					LogUtils.logError(e);
				}
				
			}
		});
		
		setClickListener(view, R.id.ready, new  View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					ScreenController.getInstance().enter();
				} catch (Exception e) {
					LogUtils.logError(e);
				}
			}
		});
		
        SwipeListener swipeListener=new SwipeListener();
		gestureDetector=new GestureDetector(getContext(), swipeListener);
        
        return view;
	}
	
	class SwipeListener extends GestureDetector.SimpleOnGestureListener
	{
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// A fling toward the left (start x greater than end x) moves forward unless already on
			// the last page; a rightward fling moves back unless on the first page. Equal x values
			// change nothing.
			if (e1.getX() > e2.getX()) { 
				if (!isAtLast) {
					flipper.setInAnimation(getContext(), R.anim.left_in);  
					flipper.setOutAnimation(getContext(), R.anim.left_out); 
					flipper.showNext();
				}
			} 

			if (e1.getX() < e2.getX()) { 
				if (!isAtFirst) {
					flipper.setInAnimation(getContext(), R.anim.right_in);  
					flipper.setOutAnimation(getContext(), R.anim.right_out); 
					flipper.showPrevious();
				}
			}
			
			// Called after showNext or showPrevious, so here the flags and indicators already
			// describe the new page.
			updatePageState();
			
			return super.onFling(e1, e2, velocityX, velocityY);
		}
		
	}

	ViewFlipper flipper;
	private GestureDetector gestureDetector;
	Vector<FrameLayout> pages = new Vector<FrameLayout>();
	Vector<ImageView> indicators = new Vector<ImageView>();

	boolean isAtLast = false;
	boolean isAtFirst = true;


	private void updatePageState() {
		// Child 2 is the last page and child 0 the first; both numbers are tied to the three-page
		// layout and the three indicators.
		isAtLast = flipper.getDisplayedChild() == 2;
		isAtFirst = flipper.getDisplayedChild() == 0;
		updateIndicators(flipper.getDisplayedChild());
		
		// Each call sets a new listener on the in-animation currently assigned to the flipper.
		flipper.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				isAtLast = flipper.getDisplayedChild() == 2;
				isAtFirst = flipper.getDisplayedChild() == 0;
							}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				updateIndicators(flipper.getDisplayedChild());
			}
		});
	}
	
	void updateIndicators(int activePage) {
		// Every indicator is turned off before the active one is turned on; an activePage outside
		// 0 to size-1 makes elementAt throw.
		for (int i = 0; i < indicators.size(); i++) {
			indicators.elementAt(i).setImageResource(R.drawable.ic_radio_button_off_grey600_24dp);
		}
		indicators.elementAt(activePage).setImageResource(R.drawable.ic_radio_button_on_grey600_24dp);
	}
}
