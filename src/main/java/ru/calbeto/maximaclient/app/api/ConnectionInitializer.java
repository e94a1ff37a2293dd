/*
 * Finds a reachable server while a background RetryThread drives repeated connection attempts, and
 * reports progress to one weakly held listener. Each attempt cancels the previous attempt's
 * requests and checks the network. In each run it pings the last saved address once; otherwise it
 * takes the active server entry from AppConfig, and that entry's kind decides which lookup chain
 * follows. Replies return through onRequestSuccess and onRequestFailure, which match the id
 * against five request-id fields. Lookups lead to further lookups or to a ping, and a successful
 * ping stops the loop and announces the connection. Dead ends such as parse errors, error replies
 * or failed requests call worker.signal() to start another attempt.
 */
package ru.calbeto.maximaclient.app.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.lang.ref.WeakReference;

import ru.calbeto.maximaclient.api.ApiUrls;
import ru.calbeto.maximaclient.response.FeedResponse;
import ru.calbeto.maximaclient.response.ServerUrlResponse;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.util.net.HttpClient;
import ru.calbeto.maximaclient.util.net.HttpRequest;
import ru.calbeto.maximaclient.util.net.IdGenerator;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.maximaclient.service.ServiceProxy;
import ru.calbeto.util.CipherHelper;
import ru.calbeto.util.StringUtils;
import ru.calbeto.util.log.LogUtils;

public class ConnectionInitializer {
	/**
	 * Callbacks that the attempt logic runs on the worker thread and the reply handlers run on the
	 * thread that calls onRequestSuccess or onRequestFailure. Progress and error texts are either
	 * resource strings or raw server and exception messages.
	 */
	public static interface ConnectionListener {
		void onConnected();

		void onException(Exception e);

		void onNoServers(String localizedMessage);

		void onNoConnection(String localizedMessage);

		void onProgress(String localizedMessage);

		void onErrorMessage(String localizedMessage);

		void onRequestError(String localizedMessage);
		
	}

	Context context;
	protected SharedPreferences preferences;

	/**
	 * Only the listener passed to the first getInstance call is kept, and it is held weakly, so
	 * the initializer does not keep it alive.
	 */
	WeakReference<ConnectionListener> listenerRef;
	
	/**
	 * running is set when a worker starts and cleared by stopLoop, and the worker loop needs it to
	 * stay true.
	 */
	boolean connected = false;
	boolean running = false;

    boolean initialized = false;

	/**
	 * Timestamp in milliseconds of the latest attempt; isOwnRequest also counts an id equal to
	 * this value as its own.
	 */
	long lastAttemptTime = 0;

	/**
	 * Each field holds the id of the outstanding request of one lookup type, or 0 when there is
	 * none. onRequestSuccess ignores a reply whose id matches none of them.
	 */
	long urlRequestId = 0;
	long googleRequestId = 0;
	long pingRequestId = 0;
	
	long urlIntRequestId = 0;
	long googleIntRequestId = 0;
	
	/**
	 * True while the outstanding url request went to a primary server; its reply is then decrypted
	 * before it is parsed.
	 */
	boolean responseEncrypted = false;

	/**
	 * The current retry thread. A thread that finds it is no longer this field's value leaves its
	 * loop.
	 */
	RetryThread worker;
	
	/**
	 * Limits the ping of the last saved address to the first attempt of each worker run; run()
	 * resets it.
	 */
	boolean pingSent;
	
	static ConnectionInitializer instance;

	private ConnectionInitializer(Context context, ConnectionListener connectionAware) {
		this.context = context;
		listenerRef = new WeakReference<ConnectionListener>(connectionAware);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        initialized = true;
	}
	
	/**
	 * Later calls return the same instance and ignore their context and listener arguments.
	 */
	public static synchronized ConnectionInitializer getInstance(Context context, ConnectionListener connectionAware) {
		if (instance == null) {
			instance = new ConnectionInitializer(context, connectionAware);
		}
		
		return instance;
	}

	/**
	 * Waits for signal(), runs startConnectionAttempt on this thread, and repeats while running is
	 * set and it is still the current worker.
	 */
	class RetryThread extends Thread {
		Object lock = new Object();
		boolean wakeRequested = false;
		
		public RetryThread(String name) {
			super(name);
		}
		
		/**
		 * The flag is set under the lock before notify, so a signal sent while the thread is busy
		 * with an attempt is not lost; the next loop pass sees the flag.
		 */
		public void signal() {
			synchronized (lock) {
				wakeRequested = true;
				lock.notify();
			}
		}
		
		@Override
		public void run() {
			try {
			// wakeRequested is a field guarded by the same lock, so the signal() that start() sends
			// before the thread runs stays pending. The first attempt therefore runs without waiting.
			
	        ConnectionInitializer.this.running = true;
	        ConnectionInitializer.this.connected = false;
	        
	        HttpClient.restart();
	        
	        lastAttemptTime = System.currentTimeMillis();
	        
	        pingSent = false;
	        
	        if (running) {	        
	        	do {
	        		try {
	        			// wait for a signal, then pause before the next attempt
	        			boolean woken = false;
			        	// Example: a signal that arrives during an attempt leaves wakeRequested
			        	// true, so the next pass skips both the wait and the sleep. A signal that
			        	// arrives while the thread is waiting sets woken, so the next attempt
			        	// follows after 3000 ms.
			        	synchronized (lock) {
				        	if (!wakeRequested) {
				        		lock.wait();
				        		woken = true;
				        	}
				        	wakeRequested = false;
			        	}
			        	if (woken) {
			        		Thread.sleep(3000);
			        	}
		        	} catch (Exception e) {
		        		// An interrupt is only logged here; the loop ends once running is false
		        		// or this thread is no longer the current worker.
		        		LogUtils.logError(e);		        		
		        	}
		        	
		        	// Checked again after waking. The signal from stopLoop clears running first,
		        	// so the loop ends without another attempt, and a worker that has been
		        	// replaced does nothing.
		        	if (running && worker == this) {
		        		startConnectionAttempt();
		        	}        	
	        	
	        	} while (running && worker == this);
	        }
			} catch (Exception e) {
				LogUtils.logError(e);
			}
		}
	}
	
	private void logDebug(String message) {
		if (context.getResources().getBoolean(R.bool.is_debug)) {
			LogUtils.logDebug(message);
		}
	}
	
	/**
	 * Used for the direct url lookup and for the second step of the google-int and url-int chains.
	 * Those chained steps pass primary as false, so only the reply from a primary kind-0 server is
	 * decrypted.
	 */
	private void sendUrlRequest(String address, boolean primary) {
        urlRequestId = IdGenerator.nextLongId();
        responseEncrypted = primary;
		ServiceProxy.getInstance().setLabel(urlRequestId, address);
	}
	
	/**
	 * The address is saved before the ping for two reasons: a successful ping is accepted by
	 * reading the saved value back, and a failed ping clears it.
	 */
	private void verifyServerAddress(String address) {
		pingRequestId  = IdGenerator.nextLongId();

		LogUtils.logDebugIfDebug(context, "ConnectionInitializator. Проверяем адрес сервера: " + address);
		
		AppConfig.saveLastServiceAddress(context, preferences, address);
        
		ServiceProxy.getInstance().attachLabel(pingRequestId, address);		
	}
	
	private void acceptServerAddress(String lastAddress) {
		// Stopping the loop first makes the worker exit instead of trying again.
		// cancelPendingRequests then drops the sender's remaining requests before the listener
		// receives onConnected.
		stopLoop();
        		
		AppConfig.saveLastServiceAddress(context, preferences, lastAddress);
		AppConfig.currentAddress = lastAddress;
		
		RequestParams.getSender().cancelPendingRequests();

		notifyConnected();
	}

	private void tryConnect() {
		try {
			try {
				reportProgress(context.getString(R.string.connecting_to_server_get_server_address));
				        
		        // Cancelling and zeroing each outstanding id means replies from the previous
		        // attempt no longer match any field, so they are ignored.
		        if (urlRequestId != 0) {
		        	RequestParams.getSender().cancelRequest(urlRequestId);        					        
		            urlRequestId = 0;
		            responseEncrypted = false;
		        }
		        if (googleRequestId != 0) {
		        	RequestParams.getSender().cancelRequest(googleRequestId);
		            googleRequestId = 0;
		        }
		        if (pingRequestId != 0) {
		        	RequestParams.getSender().cancelRequest(pingRequestId);
		        	pingRequestId = 0;        	
		        }		
		        if (urlIntRequestId != 0) {
		        	RequestParams.getSender().cancelRequest(urlIntRequestId);        					        
		            urlIntRequestId = 0;
		        }
		        if (googleIntRequestId != 0) {
		        	RequestParams.getSender().cancelRequest(googleIntRequestId);
		            googleIntRequestId = 0;
		        }
		        
		        // Without a network the loop stops instead of retrying, so connecting again needs
		        // a new start().
		        if (!RequestParams.isNetworkAvailable(context)) {
		        	listenerRef.get().onNoConnection(context.getString(R.string.error_no_connection));
		        	stopLoop();
		        	running = false;
		        } else {
		        	// When no last address is saved, the attempt goes straight to the server list.
		        	if (!pingSent) {
		        		String lastAddress = AppConfig.getLastServiceAddress(context, preferences);

			        	if (!StringUtils.isBlank(lastAddress)) {
			        		pingRequestId  = IdGenerator.nextLongId();
			        		
			        		LogUtils.logDebugIfDebug(context, "ConnectionInitializator. Отправляем ping-запрос по последнему активному адресу сервера: " + lastAddress + "(idRequest=" + pingRequestId + ")");

			        		ServiceProxy.getInstance().attachLabel(pingRequestId, lastAddress);
							pingSent = true;
			        		return;
			        	}
		        	}
		        	
		        	// Kinds 1 and 11 go through ServiceProxy.renameItem, kinds 0 and 10 are url
		        	// lookups, and kind 2 is a direct address that is pinged at once. Any other
		        	// kind sends nothing.
		        	ServerAddress serverAddress = AppConfig.getActiveServer(context, preferences);

		        	if (serverAddress == null) {
		        		listenerRef.get().onNoServers(context.getString(R.string.error_no_initial_servers));
		        		stopLoop();
		        		running = false;
		        	} else if (serverAddress.kind == 1) {
		        		googleRequestId = IdGenerator.nextLongId();
		        		
		        		LogUtils.logDebugIfDebug(context, "ConnectionInitializator. Отправляем запрос на  (Google): " + googleRequestId);
		        		
		        		ServiceProxy.getInstance().renameItem(googleRequestId, serverAddress.address);
		        	} else if (serverAddress.kind == 0) {
		        		reportProgress(context.getString(R.string.connecting_to_server_request_server_address));
						LogUtils.logDebugIfDebug(context, "ConnectionInitializator. Отправляем запрос на  (url): " + serverAddress.address);
		        		sendUrlRequest(serverAddress.address, serverAddress.primary);
		        	} else if (serverAddress.kind == 2) {
		        		pingRequestId  = IdGenerator.nextLongId();
		        		
						LogUtils.logDebugIfDebug(context, "ConnectionInitializator. Отправляем ping-запрос по direct-адресу сервера: " + serverAddress.address + "(idRequest=" + pingRequestId + ")");

						// Saved before the ping, as in verifyServerAddress, so the ping reply can
						// be accepted from the saved value.
						AppConfig.saveLastServiceAddress(context, preferences, serverAddress.address);

						ServiceProxy.getInstance().attachLabel(pingRequestId, serverAddress.address);
		        	} else if (serverAddress.kind == 11) {
		        		googleIntRequestId = IdGenerator.nextLongId();

						LogUtils.logDebugIfDebug(context, "ConnectionInitializator. Отправляем запрос на  (google-int): " + googleIntRequestId);
		        		ServiceProxy.getInstance().renameItem(googleIntRequestId, serverAddress.address);
		        	} else if (serverAddress.kind == 10) {
		        		
		        		reportProgress(context.getString(R.string.connecting_to_server_request_server_address));
                        urlIntRequestId = IdGenerator.nextLongId();

						LogUtils.logDebugIfDebug(context, "ConnectionInitializator. Отправляем запрос на  (url-int): " + urlIntRequestId);
		        		ServiceProxy.getInstance().setLabel(urlIntRequestId, serverAddress.address);
		        	}
		        }
			} catch (Exception e) {
				// Errors raised while starting an attempt reach the listener only when logging is
				// enabled; otherwise they are only logged.
				if (AppConfig.isLogEnabled()) {
					listenerRef.get().onErrorMessage(String.format(context.getString(R.string.error_message__open_servers_list), e.getMessage()));
				} else {
					LogUtils.logError(String.format(context.getString(R.string.error_message__open_servers_list), e.getMessage()), e);
				}
			}
		} catch (Exception e) {
			LogUtils.logError(e);
		}	      
	}

	private void reportProgress(String message) {
		listenerRef.get().onProgress(message);
	}

	private void stopLoop() {
		// running is cleared before the signal so the woken worker sees it and leaves. When this
		// is called from the worker thread itself, the cleared flag ends the loop at its next
		// check.
		running = false;
		worker.signal();	
	}

	private void reportRequestError(String localizedMessage) {
		listenerRef.get().onRequestError(localizedMessage);
	}

	private void notifyConnected() {
        connected = true;
        
		listenerRef.get().onConnected();
	}

	public void start() {
		// The old worker is removed from the field before it is interrupted, so its loop condition
		// fails even though an interrupt is only logged inside run().
		if (worker != null) {
			RetryThread previous = worker;
			worker = null;
			previous.interrupt();
		}
		worker = new RetryThread("Инициализация подключения к серверу");
		worker.signal();
		worker.start();
    }

	/**
	 * Dispatches by id. A ping success accepts the saved address. A google reply's title becomes
	 * the address to ping. A google-int title and a url-int server field are each passed with the
	 * saas id parameter to ApiUrls.getServerAddressById, and the result becomes a url lookup. A
	 * url reply's server is pinged. Example: a kind-10 entry returns server S, the next url
	 * request goes to getServerAddressById(S, saasId), its reply names an address that is saved
	 * and pinged, and the ping's success connects.
	 */
	public void onRequestSuccess(long id, Object reply) {
        logDebug("ConnectionInitializator.RequestResultSuccess: " + id);

        if (id ==  pingRequestId) {
        	acceptServerAddress(AppConfig.getLastServiceAddress(context, preferences));        	
        } else if (id ==  googleRequestId) {
        	FeedResponse feedResponse = null;
        	
        	try {
        		feedResponse = FeedResponse.from(reply);
                
        	} catch (IllegalArgumentException e) {
	        	if (AppConfig.isLogEnabled()) {
	        		listenerRef.get().onException(e);
	        	} else {
	        		LogUtils.logError(e);
	        	}
        		reportRequestError(e.getMessage());
        		worker.signal();
        		return; // останавливать цикл не будем - ожидаем следующего вызова
        	}
        	
        	// A blank title gives no address, so another attempt is requested.
        	if (StringUtils.isBlank(feedResponse.title)) {
        		worker.signal();
        	} else if (feedResponse.isError()) {
        		reportProgress(feedResponse.getMessage());
        		worker.signal();
        	} else {
        		try {
					verifyServerAddress(RequestParams.stripHttpPrefix(feedResponse.title));
        		} catch (Exception e) {
	        		LogUtils.logError(e);
	        		worker.signal();
        		}
        	}	        	
        } else if (id ==  googleIntRequestId) {
        	FeedResponse feedResponse = null;
        	
        	try {
        		feedResponse = FeedResponse.from(reply);
                
        	} catch (IllegalArgumentException e) {
	        	if (AppConfig.isLogEnabled()) {
	        		listenerRef.get().onException(e);
	        	} else {
	        		LogUtils.logError(e);
	        	}
        		reportRequestError(e.getMessage());
        		worker.signal();
        		return; // останавливать цикл не будем - ожидаем следующего вызова
        	}
        	
        	if (StringUtils.isBlank(feedResponse.title)) {
        		worker.signal();
        	} else {
				sendUrlRequest(ApiUrls.getServerAddressById(RequestParams.stripHttpPrefix(feedResponse.title), AppConfig.getStringParam(context, AppConfig.saasIdKey, "")), false);
        	}	        	
        } else if (id ==  urlRequestId) {
            ServerUrlResponse response;
        	
            try {
            	// The raw reply is an HttpRequest; its response body is decrypted with the two
            	// AppConfig keys before it is parsed.
            	if (responseEncrypted) {
                	reply = CipherHelper.getInstance().decrypt(((HttpRequest)reply).getResponse(), AppConfig.encryptionKeyA, AppConfig.encryptionKeyB);
            	}
            	
        		response = ServerUrlResponse.fromObject(reply);
	        } catch (IllegalArgumentException e) {
	        	if (AppConfig.isLogEnabled()) {
	        		listenerRef.get().onException(e);
	        	} else {
	        		LogUtils.logError(e);
	        	}
        		reportRequestError(e.getMessage());
        		worker.signal();
        		return;
        	} catch (Exception e) {
	        	if (AppConfig.isLogEnabled()) {
	        		listenerRef.get().onException(e);
	        	} else {
	        		LogUtils.logError(e);
	        	}
        		
        		reportRequestError(e.getMessage());
        		worker.signal();
        		return;
        	}
        	
        	if (response.isError()) {
        		reportProgress(response.getMessage());
        		worker.signal();
        	} else {
        		try {
        			verifyServerAddress(response.getServer());
        		} catch (Exception e) {
	        		LogUtils.logError(e);
	        		worker.signal();
        		}
        	}
        	
        } else if (id ==  urlIntRequestId) {
            ServerUrlResponse response;
        	
            try {
        		response = ServerUrlResponse.fromObject(reply);
	        } catch (IllegalArgumentException e) {
	        	if (AppConfig.isLogEnabled()) {
	        		listenerRef.get().onException(e);
	        	} else {
	        		LogUtils.logError(e);
	        	}
        		reportRequestError(e.getMessage());
        		worker.signal();
        		return;
        	}
        	
        	if (response.isError()) {
        		reportProgress(response.getMessage());
        		worker.signal();
        	} else {
				sendUrlRequest(ApiUrls.getServerAddressById(response.getServer(), AppConfig.getStringParam(context, AppConfig.saasIdKey, "")), false);
        	}
        	
        }
	}

	/**
	 * Every failure is reported, even for requests this class did not send. Only failures of the
	 * tracked ids wake the worker, and the finally block makes sure that wake happens even if
	 * logging throws.
	 */
	public void onRequestFailure(long id, String message, Object reply) {
		if (AppConfig.isLogEnabled()) {
			LogUtils.logDebugIfEnabled("ASS: " + message);
		}
		
		if (AppConfig.isLogEnabled()) {
			listenerRef.get().onErrorMessage(message);
		}
		else {
			LogUtils.logWarning(message);
		}
				
		listenerRef.get().onProgress(StringUtils.truncate(message, 50));
			
		if (id ==  urlRequestId 
				|| id ==  googleRequestId
				|| id ==  pingRequestId 
				|| id ==  urlIntRequestId 
				|| id ==  googleIntRequestId 
			) {
			try {
				logDebug("ConnectionInitializator.RequestResultError: " + id);
				
				// A failed ping clears the saved last address, so a later run does not try that
				// address first.
				if (id == pingRequestId) {
					AppConfig.clearLastServiceAddress(context, preferences);				
				}	
			} finally {
				worker.signal();
			}
		}		
	}

	/**
	 * True when the id equals any of the five tracked request ids or the time of the last attempt.
	 */
	public boolean isOwnRequest(long requestId) {
		return requestId == lastAttemptTime
				|| requestId == urlRequestId 
				|| requestId == googleRequestId
				|| requestId == pingRequestId 
				|| requestId == urlIntRequestId 
				|| requestId == googleIntRequestId;
		
	}

	void startConnectionAttempt() {
        // Every attempt retries loading the server list until one load has succeeded.
        AppConfig.loadServers(context, preferences);

		// Updated on the worker thread before each attempt's requests are sent.
		lastAttemptTime = System.currentTimeMillis();
		
		tryConnect();
	}
	
	/**
	 * Only ends the loop; requests that are still outstanding are not cancelled here.
	 */
	public void stop() {
		stopLoop();
	}
}
