/*
 * Lists the cancellation reasons supplied by the active order presenter as tappable rows, and
 * hands the chosen reason back to that presenter. onCreateView fetches the reasons, inflates one
 * row per reason and tags each row with its index. A single click listener maps the tag back to
 * the reason and calls selectReason. A LabeledItem reason first opens a dialog for a free-text
 * comment, which is stored on the item before it is selected; any other reason is selected at
 * once. The presenter is looked up lazily through ScreenController and cached, and the dialog
 * reuses the inflater saved in onCreateView, so selectReason relies on onCreateView having run.
 */
package ru.calbeto.maximaclient.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

import ru.calbeto.maximaclient.app.order.Item;
import ru.calbeto.maximaclient.app.order.LabeledItem;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.activeorder.ActiveOrderPresenter;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.util.ErrorReporter;
import ru.calbeto.util.log.LogUtils;

public class CancelOrderReasonFragment extends BaseFragment2 {
	/**
	 * Filled in onCreateView; row tags are positions in this vector, so its order must stay the
	 * same while the rows are shown.
	 */
	Vector<Item> reasons;
    /**
     * Saved by onCreateView so selectReason can inflate the comment dialog; null until then.
     */
    LayoutInflater inflater;
    
    public static CancelOrderReasonFragment newInstance() {
		return new CancelOrderReasonFragment();
	}

    /**
     * Only the positive button passes the reason on, with the typed text as its comment; the
     * negative button or a cancel leaves nothing selected.
     */
    private void selectReason(final Item reason) {
		if (reason instanceof LabeledItem)  {
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    	final View view = inflater.inflate(R.layout.dialog__custom_input, null, false);
	    	final TextView reasonInput = (TextView) view.findViewById(R.id.reason);
	    	builder.
	                setView(view).
	                setCancelable(true).
	                setPositiveButton(R.string.common_text_ready, new DialogInterface.OnClickListener() {
	                	public void onClick(DialogInterface dialog, int id) {
	                		reason.setComment(reasonInput.getText().toString());
	                		getOrderService().selectCancelReason(reason);
							dialog.dismiss();
	                	}
	    			}).
	                setNegativeButton(R.string.common_text_cancel, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	                    	dialog.dismiss();
	                    }
	                });
	        AlertDialog dialog = builder.create();
	        dialog.show();
	        // Focus moves to the comment field once the dialog is showing, and the keyboard is
	        // forced open below, so the user can type without tapping the field first.
	        reasonInput.requestFocus();

	        // отображаем клавиатуру
	        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
	              Context.INPUT_METHOD_SERVICE);
	        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);			
		} else {
            getOrderService().selectCancelReason(reason);
		}
	}
	private ActiveOrderPresenter orderService;
	/**
	 * Resolved on first use from the controller's states and cached; if no ActiveOrderPresenter is
	 * found it stays null and the lookup repeats on the next call, while callers here dereference
	 * the result directly.
	 */
	protected final ActiveOrderPresenter getOrderService() {
		if (orderService == null)
			orderService = (ActiveOrderPresenter) ScreenController.getInstance().findStateOfType(ActiveOrderPresenter.class);
		return orderService;
	}
	
	@Override
	protected void navigateToMain() {
		try {
			ScreenController.getInstance().onPause();
		} catch (Exception e) {
			ErrorReporter.report(getActivity(), e);
		}
	}

	@Override
	public String getFragmentClassName() {
		return "Текущий заказ: Выбор причины отмены заказа";
	}

	// Создаем нужную разметку.
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View result = inflater.inflate(R.layout.fragment__active_order__cancel, container, false);

		bindMainNavigation(result);
		// Rows are built once from this vector; an empty vector leaves the container empty.
		reasons = getOrderService().getCancelReasons();
		LinearLayout reasonsListContainer = (LinearLayout) result.findViewById(R.id.listOfReasons);
		
		// One listener serves all rows: it reads the Integer tag set below back as the index, and
		// any exception from the lookup or the selection is logged and swallowed.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					selectReason(reasons.elementAt((Integer)v.getTag()));
				} catch (Exception e) {
					LogUtils.logError(e);
				}
			}
		};
		for (int i = 0; i < reasons.size(); i++) {
			final Item reason = reasons.elementAt(i);
			
			View item = inflater.inflate(R.layout.list_item__cancel_order_reason, reasonsListContainer,
					false);
			TextView reasonName = (TextView) item.findViewById(R.id.text);
			reasonName.setText(reason.getName());
			// Example: the third reason gets tag 2, so tapping it calls
			// selectReason(reasons.elementAt(2)).
			item.setTag(i);
			
			item.setOnClickListener(listener);
			
			reasonsListContainer.addView(item);
		}


		return result;
	}
}
