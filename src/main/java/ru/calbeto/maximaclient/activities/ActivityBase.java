/*
 * Base activity that loads the default shared preferences and forwards their changes to
 * onPreferenceChanged. It also creates a main-thread Handler that routes Envelope messages to
 * handleEvent, which shows an error or a toast, passes command results to the onObjectEvent and
 * onNamedEvent hooks, or closes the screen. Subclasses override those hooks. The destroyed flag is
 * cleared in onCreate and set in onDestroy, and it gates both message dispatch and showAlert. The
 * dialog helpers catch their own exceptions and report them through ErrorReporter.
 */
package ru.calbeto.maximaclient.activities;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import ru.calbeto.maximaclient.event.CommandResult;
import ru.calbeto.maximaclient.event.Envelope;
import ru.calbeto.maximaclient.event.IntText;
import ru.calbeto.maximaclient.util.net.ServerResponse;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.maximaclient.payments.tinkoff.ui.PayableActivity;
import ru.calbeto.util.ErrorReporter;
import ru.calbeto.util.StringUtils;
import ru.calbeto.util.log.LogListener;
import ru.calbeto.util.log.LogUtils;

abstract public class ActivityBase extends PayableActivity
	implements  SharedPreferences.OnSharedPreferenceChangeListener, LogListener {

	protected SharedPreferences prefs;
	protected android.os.Handler handler;
	/**
	 * Set in onDestroy so that handler messages arriving after destruction are dropped and
	 * showAlert does not try to open a dialog on a dead window.
	 */
	boolean destroyed=false;
    protected boolean resumed =false;
	
	
	private void dispatchMessage(Message msg) {
		try
		{
			// Messages whose obj is not an Envelope are ignored without logging.
			if (!destroyed && msg!=null && msg.obj instanceof Envelope){
				Envelope e=(Envelope) msg.obj;//это сообщение пришло из сервиса 
				LogUtils.logInfo("Recived HandlerMessageObject: "+IntText.toText(e.code)+" "+e.toString());
				
				handleEvent(e);
			}
		} 
		catch (Exception e) {
			LogUtils.logError("Base: Ошибка при обработке сообщения: "+e.getMessage(), e );
			showError("Base: Ошибка при обработке сообщения: "+e.getMessage());
		}
	}

	protected void close() {
		this.finish();
	}

	/**
	 * Hook for successful command results (code 10 with hasError false); does nothing by default.
	 */
	protected void onObjectEvent(long commandId, Object payload) {
	}

	/**
	 * Hook for failed command results; the command's error message arrives as EventName.
	 */
	protected void onNamedEvent(long commandId,String EventName, Object payload) {
	}

	protected void setViewVisibility(View view, int visibility) {
		if (view!=null){
			view.setVisibility(visibility);
		}
	}
	
	protected void showToast(String text){
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		prefs=PreferenceManager.getDefaultSharedPreferences(this); 
		prefs.registerOnSharedPreferenceChangeListener(this);
		destroyed=false;
		// A Handler built without a Looper binds to the thread running onCreate, the main thread,
		// so handleEvent and the runnables from showToastAsync run on the UI thread.
		this.handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				ActivityBase.this.dispatchMessage(msg);
			}
		};
	}

	@Override
	protected void onDestroy() {
		destroyed=true;
		// Pairs with the registration in onCreate so that no preference callbacks reach a
		// destroyed activity.
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs,
			String key) {
		try
		{
			// Exceptions from the subclass hook are logged and swallowed.
			onPreferenceChanged(key, prefs);
		}
		catch (Exception e) {	
			LogUtils.logError(e);
		}
	}
	
	protected void onPreferenceChanged(String key, SharedPreferences prefs) {
	}
	
	public void showAlert(String title, String mess) {
		try
		{
			// A destroyed or finishing activity cannot host a dialog, so the text goes to
			// ErrorReporter instead.
			if (!destroyed && !isFinishing()) {

				AlertDialog.Builder alertbox = new AlertDialog.Builder(ActivityBase.this);
				alertbox.setIcon(android.R.drawable.ic_dialog_alert);

				// showError passes "", so error dialogs have no title.
				if (!StringUtils.isBlank(title)) {
					alertbox.setTitle(title);
				}
				alertbox.setMessage(mess);
				alertbox.setPositiveButton(getText(android.R.string.ok), new DialogInterface.OnClickListener() {
	
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.cancel();
					}
				});
				alertbox.setCancelable(true);
				alertbox.create().show();
			}
			else 
				{
					ErrorReporter.reportError(this, mess);
				}
		}
		catch (Exception e) {
			ErrorReporter.reportError(this, "Ошибка при показе сообщения (error): "+mess, e);
		}
		
	
	}
	

	protected void handleEvent(Envelope envelope) {
		try
		{
			switch (envelope.code) {
			
			case 2:
			{
				showError( (String) envelope.payload);
				break;
			}
			
			case 9:
			{
				showToast(  (String) envelope.payload);
				break;
			}
			case 10:	// данные (объект)
			{
				// A code 10 envelope must be a CommandResult; any other type throws
				// ClassCastException, which the catch below shows as an error.
				CommandResult cmdResult= (CommandResult) envelope;
				
				if (cmdResult.hasError) {
					onNamedEvent(cmdResult.commandId, cmdResult.errorMessage, cmdResult.payload);
				}
				else {
					onObjectEvent(cmdResult.commandId, cmdResult.payload);
				}
				// Runs after either hook, so a server extra message is shown on both success and
				// failure.
				if (cmdResult.payload instanceof ServerResponse) {
					ServerResponse response= (ServerResponse) cmdResult.payload;
					if	(response.hasExtraMessage()) {
						showMessage(response.getExtraMessage());
					}
				}
						
				
				break;
			}			
			case 60: {
				// Goes through close() so that subclass overrides, such as the pending flush in
				// the service-connected base, run before finish.
				this.close();
				break;
			}
		}
		} catch (Exception e) {
			showError("Ошибка при обработке сообщения: "+e.getMessage());
		}
	}
	
	/**
	 * The only button uses the platform Cancel label, and the dialog is shown without the
	 * destroyed or finishing check that showAlert makes.
	 */
	protected void showWarning(final String mess) {
		try
		{
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			alertbox.setIcon(android.R.drawable.ic_dialog_alert);
			alertbox.setMessage(mess);
			alertbox.setPositiveButton(getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
	
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.cancel();
				}
			});
			alertbox.setCancelable(true);
			alertbox.create().show();
		}
		catch (Exception e) {
			ErrorReporter.reportError(this, "Ошибка при показе сообщения (warning): "+mess, e);
		}
		
	}
	

	protected void showMessage(final String mess) {
		try
		{
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			alertbox.setIcon(android.R.drawable.ic_dialog_alert);
			// Unlike showAlert, this always sets a title, taken from a string resource.
			alertbox.setTitle(this.getString(R.string.empty));
			alertbox.setMessage(mess);
			alertbox.setPositiveButton(getText(android.R.string.ok), new DialogInterface.OnClickListener() {
	
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.cancel();
				}
			});
			alertbox.setCancelable(true);
			alertbox.create().show();
		}
		catch (Exception e) {
			ErrorReporter.reportError(this, "Ошибка при показе сообщения (message): "+mess, e);
		}
		
	}

	public void showError(String text) {
		showAlert("", text);
	}

	/**
	 * Safe to call from any thread because the toast is posted to the main-thread handler; handler
	 * is null until onCreate has run.
	 */
	protected void showToastAsync(final String text) {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				showToast(text);					
			}
		});
	}
	
	@Override
	public void onLog(String text) {
		try
		{
			// Debug output is written only when the is_debug boolean resource is true.
			if (this.getResources().getBoolean(R.bool.is_debug)) {
                LogUtils.logDebug(text);
			}
		}
		catch (Exception e) {
			LogUtils.logError(e);
		}
	}	
}
