/*
 * Extends the base activity with a binding to MaximaClientService. onCreate registers the handler
 * with the ServiceProxy singleton and reports the opened screen, onPostCreate starts and binds the
 * service, and onServiceConnected stores the local service reference, re-registers the handler,
 * resumes the service, marks the app as in foreground and finally calls onServiceReady. onDestroy
 * unregisters the handler and unbinds only when binding succeeded.
 */
package ru.calbeto.maximaclient.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.service.MaximaClientService;
import ru.calbeto.maximaclient.service.ServiceProxy;
import ru.calbeto.util.log.LogUtils;

abstract public class ActivityBaseServiceConnected extends ActivityBase
	implements  ServiceConnection {
	protected MaximaClientService service;
	protected Intent serviceIntent;
	/**
	 * Holds bindService's result so that onDestroy calls unbindService only after a successful
	 * bind.
	 */
	boolean bound=false;
	protected boolean connected =false;
	
	@Override
	protected void close() {
		ServiceProxy.getInstance().flushPending();
		super.close();
	}
	
	protected void onServiceReady() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		serviceIntent =new Intent(this,MaximaClientService.class);
		// The handler is registered through the proxy before any binding exists.
		ServiceProxy.getInstance().registerHandler(handler, true);
		ServiceProxy.getInstance().openScreen(this.getClass(),null);
	}
	
	
	@Override
	protected void onDestroy() {
		if (service!=null){
			service.unregisterHandler(handler);
		}
		if (bound)
			unbindService(this);
		super.onDestroy();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Binding uses flags 0, without BIND_AUTO_CREATE, so this startService call is what
		// creates the service.
		startService(serviceIntent);
		try {
			bound = bindService(serviceIntent, this, 0);
		} catch (Exception e) {
			LogUtils.logError("Ошибка при подключении к сервису", e);
		}
	}	

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		LogUtils.logDebugIfEnabled("onServiceConnected "+ this);
		// The cast requires a LocalBinder, which exists only when the service runs in the same
		// process.
		this.service=((MaximaClientService.LocalBinder) service).getService();
		ServiceProxy.getInstance().registerHandler(handler, true);
		ServiceProxy.getInstance().resumeService();
		
		connected = true;

        AppConfig.setInForeground(true);

		// Called last, so subclasses see service and connected already set.
		onServiceReady();	
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		LogUtils.logDebugIfEnabled("onServiceDisconnected "+ this);
		service.unregisterHandler(handler);
		connected = false;
	}		
}
