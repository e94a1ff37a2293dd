/*
 * Abstract base fragment that moves asynchronous request callbacks and incoming message envelopes
 * onto its handler and into overridable hooks. It keeps every live instance in a shared static
 * list of weak references and tells both a host activity and an optional listener when it attaches
 * or detaches. onAttach registers the instance and sets attached, which processMessage checks
 * before dispatching. onDetach undoes this and then clears support-library fragment-manager fields
 * by reflection. onCreate marks the instance retained, reads an id argument and loads the default
 * preferences.
 */
package ru.calbeto.maximaclient.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AlertDialog.Builder;
import android.view.View;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Vector;

import ru.calbeto.maximaclient.event.CommandResult;
import ru.calbeto.maximaclient.event.Envelope;
import ru.calbeto.maximaclient.app.api.RequestListener;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.ui.controls.FragmentHostActivity;
import ru.calbeto.util.ErrorReporter;
import ru.calbeto.util.log.LogUtils;
import ru.calbeto.maximaclient.org458.disp2.R;

public abstract class BaseFragment2 extends Fragment implements RequestListener {

	protected boolean attached = false;

	protected boolean viewDestroyed = false;
	protected boolean created = false;
	
	/**
	 * Reflected handles to private Fragment fields, made accessible once per class load and used
	 * in onDetach.
	 */
	private static final Field childFragmentManagerField;
	private static final Field fragmentManagerField;
	
	static
	{
		// Locals let the final statics be assigned exactly once after the try, whatever the lookup
		// throws.
		Field childFragmentManagerField1=null;
		Field fragmentManagerField1=null;
		try {
			 childFragmentManagerField1 = Fragment.class.getDeclaredField("mChildFragmentManager");
			 fragmentManagerField1 = Fragment.class.getDeclaredField("mFragmentManager");
			 childFragmentManagerField1.setAccessible(true);
			 fragmentManagerField1.setAccessible(true);
		}
		catch(NoSuchFieldException e)
		{
			LogUtils.logError("Error getting mChildFragmentManager field", e);
		}
		childFragmentManagerField= childFragmentManagerField1;
		fragmentManagerField= fragmentManagerField1;

		// The list is created here even though it is declared below; a static declaration without
		// an initializer does not overwrite it.
		activeFragments = new Vector<WeakReference<BaseFragment2>>();
	}

	
	// useful to have a collection of active fragments
	static Vector<WeakReference<BaseFragment2>> activeFragments;

	/**
	 * The Handler uses the looper of the thread that constructs the fragment, so onResult,
	 * onFailure and postToast run their work on that thread rather than on the caller's.
	 */
	protected Handler handler = new Handler();
	protected SharedPreferences preferences;
	/**
	 * Held weakly, so the notify methods skip it when it is unset or already collected.
	 */
	private WeakReference<FragmentListener> listener;
	/**
	 * Filled from the argument param_fragment_id in onCreate, and stays 0 when that argument is
	 * absent.
	 */
	protected int fragmentId;

	@Override
	public final void onResult(final long requestId, final Object result) {
		// Exceptions from onResult2 are logged and reported with a fixed message instead of
		// escaping into the handler loop.
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					onResult2(requestId, result);
				} catch (Exception e) {
					LogUtils.logError(e);
					ErrorReporter.reportError(
							getActivity(),
							getString(R.string.error_net_request_result_processing),
							e);
				}
			}	
		});
			
	};


	@Override
	public final void onFailure(final long requestId, final String reason, final Object currentObject) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The failure reason goes to onKeyedResult; unlike onResult, nothing here catches
				// what the hook throws.
				onKeyedResult(requestId, reason, currentObject);
			}

		});
	};
	
	
	/**
	 * The most convenient method to override in derived class.
	 */
	protected void onKeyedResult(long requestId, String reason, Object currentObject) {
		
	}


	protected void onResult2(long requestId, Object result) {
	}

	/**
	 * 
	 * The most generalized version of attach method.
	 */
	protected void onAttachActivity(Activity activity) {
		
	}
	
	protected void setClickListener(View container, int id, View.OnClickListener listener) {
		// Nothing happens when the id is not found in the container.
		View row = container.findViewById(id);
		if(row!=null)
			row.setOnClickListener(listener);
	}

	protected void setViewVisibility(View v, int visibility) {
		if (v != null)
			v.setVisibility(visibility);
				
	}

	protected void showToast(String text) {
		Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
	}
	
	
	protected void postToast(final String s) {
		// Safe to call from any thread, because showToast then runs on the handler's thread.
		handler.post(new Runnable() {
			public void run() {
				showToast(s);
			}
			
		});
	}

	protected void showMessageDialog(String title, String message) {
		Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(true);
		// The OK button only dismisses; there is no result callback.
		builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
			}
			
		});
		builder.create().show();
	}

	// connects fragment with its host activity
	public interface FragmentListener {
		void onFragmentAttached(BaseFragment2 f);

		void onFragmentDetached(BaseFragment2 f);
	}

	protected void notifyFragmentAttached(BaseFragment2 f)
	{
		if (listener!=null) {
			FragmentListener l= listener.get();
			if (l!=null)
				l.onFragmentAttached(f);
		}

	}
	
	protected void notifyFragmentDetached(BaseFragment2 f)
	{
		if (listener!=null) {
			FragmentListener l= listener.get();
			if (l!=null)
				l.onFragmentDetached(f);
		}
	}
	
	
	
	public final void processMessage(Envelope message) {
		try {

			// Messages that arrive before onAttach or after onDetach are dropped; hook exceptions
			// are reported with the exception message formatted in.
			if (attached) handleMessage(message);

		} catch (Exception e) {
			LogUtils.logError(e);
			ErrorReporter.reportError(
					getActivity(), 
					String.format(getString(R.string.error_on_message_processing_fr),e.getMessage()), e);
		}
	}

	protected void handleMessage(Envelope message) {
		// Only code 10 is handled, and it is cast to CommandResult. For example, code 10 with
		// hasError true calls onKeyedResult(commandId, errorMessage, payload). Any other code is
		// ignored.
		switch (message.code) {
		case 10: // command result
			CommandResult result = (CommandResult) message;
			if (result.hasError)
				onKeyedResult(result.commandId, result.errorMessage, result.payload);
			else onResult2(result.commandId, result.payload);
			break;
		}
	}

	protected void navigateToMain() {

		try {
			// Leaving to the main screen is delegated to the ScreenController's back handling, and
			// failures are only reported.
			ScreenController.getInstance().onBackPressed();

		} catch (Exception e) {
			ErrorReporter.reportError(getActivity(), e);
		}
	}

	protected final void bindMainNavigation(View container) {
		View v = container.findViewById(R.id.cmdMainNavigation);
		if (v!=null) {
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					navigateToMain();
				}
			});
		}
	}

	/**
	 * Shows a message dialog with a close button.
	 */
	protected void showCloseDialog(String message) {
		Builder b = new AlertDialog.Builder(getActivity());
		b.setMessage(message);
		b.setCancelable(true);
		b.setNegativeButton(getString(R.string.common_text_close), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		b.create().show();
	}
	
	public String getFragmentClassName()
	{
		return this.getClass().getName();
	}
	
	public boolean consumesBack()
	{
		// Default is false; subclasses return true to handle back themselves.
		return false;
	}

	protected void beforeDetach() {
		
	}
	
	protected void retainAcrossRecreate()
	{
		// Called from onCreate, so every instance is retained across activity recreation unless a
		// subclass overrides this.
		setRetainInstance(true);
	}
	
	
	@Override
	public final void onAttach(Activity activity) {			
		super.onAttach(activity);
		try {
			synchronized(activeFragments)
			{
				// avoid frequent growth
				for(int i=activeFragments.size()-1;i>=0;i--)
					if (activeFragments.get(i).get()==this) 
					{
						activeFragments.remove(i);
					}
				
				activeFragments.add(new WeakReference<BaseFragment2>(this));
			}	
			
			if (activity instanceof FragmentHostActivity)
				((FragmentHostActivity)activity).onFragmentAttached(this);
			
			// Set after the host activity is told but before the subclass hook and listener run,
			// so messages processed during them are handled.
			attached = true;
			onAttachActivity(activity);
			notifyFragmentAttached(this);
			
		}
		catch (Exception e)
		{
			// Errors are reported rather than thrown; super.onAttach has already run.
			ErrorReporter.reportError("onAttach", e);
		}

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		
		super.onCreate(savedInstanceState);
		retainAcrossRecreate();
		if ((getArguments()!=null) && (getArguments().containsKey("param_fragment_id"))) {
			fragmentId = getArguments().getInt("param_fragment_id");
		}
		created = true;
		// getActivity() is available here because onCreate follows onAttach.
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
	}


	@Override
	public void onDestroyView() {

		// Set before super so the flag is already true during the superclass teardown.
		viewDestroyed = true;
		
		super.onDestroyView();
	}
	

	@Override
	public final void onDetach() {
		try {
			synchronized(activeFragments)
			{
				// avoid frequent growth
				for(int i=activeFragments.size()-1;i>=0;i--)
					if (activeFragments.get(i).get()==this) 
					{
						activeFragments.remove(i);
					}
			}	
			
			// Runs while getActivity() still returns the host and attached is still true.
			beforeDetach();
			
			
			android.support.v4.app.FragmentActivity fr = getActivity();
			
			// Cleared before the listener is notified, so processMessage ignores everything from
			// here on.
			attached = false;
			notifyFragmentDetached(this);

			if (fr!=null && fr instanceof FragmentHostActivity)
				((FragmentHostActivity) fr).onFragmentDetached(this);	
		}
		
		
		catch (Exception e)
		{
			ErrorReporter.reportError("onDetach", e);
		}

		// Outside the try, so it runs even when the steps above throw, as the fragment lifecycle
		// requires.
		super.onDetach();
		created = false;
		
		// After super.onDetach, the fragment's manager references are nulled by reflection, and
		// any failure is only logged.
		if (childFragmentManagerField!=null)
		{
			try {
				childFragmentManagerField.set(this, null);
				fragmentManagerField.set(this, null);
			} catch (Exception e) {
				LogUtils.logError("Error setting mChildFragmentManager field", e);
			}
		}	
	}

}
