package ru.calbeto.maximaclient.util.net;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.EOFException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import ru.calbeto.util.ErrorReporter;
import ru.calbeto.util.log.LogListener;
import ru.calbeto.util.log.LogUtils;

/**
 * Http client for submitting request to the service
 */
public class HttpClient {

	/**
	 * Session establish connection timeout
	 */
	public static int connectTimeoutMs = 30 * 1000;
	
	/**
	 * Session read timeout
	 */
	public static int readTimeoutMs = 60 * 1000;
	
	/**
	 * Session write data timeout
	 */
	public static int writeTimeout = 60 * 1000;
	
	/**
	 * Held weakly, so setting a logger does not keep it alive. log() does nothing once the logger
	 * is collected.
	 */
	static WeakReference<LogListener> logger;
	
	static Object logLock = new Object();
	
	/**
	 * Built by restart() with the timeouts as they are at that moment, so later changes to them
	 * take effect only on the next restart(). stop() sets it to null.
	 */
	public static OkHttpClient client;
	
	/**
	 * Быстрый клиент
	 */
	static OkHttpClient fastClient;
	
	/**
	 * Поток, обрабатывающий очередь запросов.
	 */
	static Thread worker;	

	/**
	 * "host:port" of a stand-in server (tests, local runs); null leaves every URL as it is. When
	 * set, each request to a host other than the loopback one goes to "http://" + override with the
	 * same path and query (see route).
	 */
	public static volatile String externalHostOverride = null;

	public static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
	
	public static final MediaType TEXT_TYPE = MediaType.parse("application/text; charset=utf-8");
	
	public static final MediaType FORM_TYPE = MediaType.parse("application/x-www-form-urlencoded");
	
	/**
	 * Блокировка для обращения к очереди запросов, заданий на повтор и списку ожидающих запросов
	 */
	final static Object queueLock = new Object();
	
	/**
	 * Monitor the worker waits on. enqueue notifies it, so a new request is taken without waiting
	 * out the 500 ms poll.
	 */
	final static Object sendLock = new Object();

	static Vector<HttpRequest> requestQueue = new Vector<HttpRequest>();
	
	/**
	 * Ids of requests that are queued or executing. Removing an id here makes the worker drop that
	 * request's outcome without any callback.
	 */
	static Vector<Long> pendingIds = new Vector<Long>();
	
	static boolean stopped = false;

	/**
	 * Deferred callbacks. The worker delivers each item once more than 500 ms have passed since
	 * its time.
	 */
	static Vector<RetryItem> retryQueue = new Vector<RetryItem>();
	
	/**
	 * method 1 goes through post() with the body; any other value is a GET and the body is
	 * ignored. Exceptions propagate, and the worker turns them into failure callbacks.
	 */
	public static String execute(HttpRequest request) throws IOException
	{
		LogUtils.logWarning("HTTP CONTENT:" + request.url);
		
		if (request.method == 1)
			return post(request.useAltClient, request.url, request.body);
		else {
			Request rq = new Request.Builder()
	        .url(route(request.url))
	        .build();

			OkHttpClient callClient = (request.useAltClient ? fastClient : client);
			if (callClient == null)
				throw new EOFException();
			return callClient.newCall(rq).execute().body().string();
		}
	}

	/**
	 * Выполнить GET запрос и возвратить результат
	 */
    public static String get(boolean altClient, String url) throws IOException {
    	LogUtils.logWarning("HTTP GET:" + url);

    	Request rq = new Request.Builder()
    		.url(route(url))
    		.build();

    	OkHttpClient callClient = (altClient ? fastClient : client);
    	return callClient.newCall(rq).execute().body().string();
    }

    /**
     * Выполнить POST запрос и возвратить результат
     */
	public static String post(boolean altClient, String url, String json) throws IOException {
		
		LogUtils.logWarning("HTTP POST:" + url);		
		
		RequestBody body = RequestBody.create(TEXT_TYPE, json);
	    Request rq = new Request.Builder()
	        .url(route(url))
	        .post(body)
	        .build();
	    OkHttpClient callClient = (altClient ? fastClient : client);
	    // The client is null before restart() and after stop(). The worker reports EOFException as
	    // "Сервис недоступен".
	    if (callClient == null)
	    	throw new EOFException();
	    return callClient.newCall(rq).execute().body().string();
	}

	public static void stop() {

        try {

        	log("stop");

        	// The worker checks stopped at the top of each pass, and the interrupt cuts short its
        	// 500 ms wait. Queued requests are left in requestQueue.
        	synchronized (queueLock) {
	        	stopped = true;
	
	        	if (HttpClient.client != null)
	        	{        		
	        		HttpClient.client.cancel((Object)null);
	        		HttpClient.client = null;
	        	}
	
	        	if (HttpClient.fastClient != null)
	        	{
	        		HttpClient.fastClient.cancel((Object)null);
	        		HttpClient.fastClient = null;
	        	}
	
	        	if (worker != null)
	        	{
	        		worker.interrupt();
	        	}
        	}

		} catch (Exception e1) {
    		ErrorReporter.report("Ошибка при остановке \"Отправка запросов на сервер\"", e1);
		} finally {
			worker = null;
		}
	}
	
	/**
	 * Отменить запрос.
	 * 
	 * @param id Идентификатор запроса
	 */
	public static void cancelRequest(long id)
	{
		// Searches the waiting queue, then the retry queue, then the pending ids. A request
		// already executing only loses its pending id, so its outcome is discarded.
		synchronized (queueLock) {

			// ищем в очереди запросов
			for(int i = requestQueue.size() - 1; i >= 0; i--)
			{
				HttpRequest request = requestQueue.get(i);
				if (request.id == id) {
					requestQueue.removeElementAt(i);
					int idx = pendingIds.indexOf(id);
					if (idx >= 0)
						pendingIds.removeElementAt(idx);
					return;					
				}
			}

			// ищем в очереди на повторную отправку
			for(int i = retryQueue.size() - 1; i >= 0; i--)
			{
				RetryItem item = retryQueue.get(i);
				if (item.request.getId() == id) {
					retryQueue.removeElementAt(i);
					return;
				}
			}

			// удалить из списка в работе
			if (pendingIds.contains(id)) {
				pendingIds.removeElementAt(pendingIds.indexOf(id));
			}
		}
	}

	/**
	 * Запись передач в журнал отладки.
	 * 
	 * @param text Информация
	 */
	final static void log(String text)
	{
		synchronized (logLock) {
			if (logger != null) {
				if (logger.get() != null) {
					logger.get().onLog("HttpUtils. " + text);	
				}
			}
		}
	}

	public static void setLogger(LogListener logger) {
		synchronized (logLock) {
			HttpClient.logger = new WeakReference<LogListener>(logger);	
		}
	}

    public static String getUrl(String url) throws IOException {
    	return get(false, url);
    }

    /**
     * Applies externalHostOverride: keeps URLs on 127.0.0.1/localhost (and on the override itself)
     * and points any other host, e.g. geocoders or the server list, at the override.
     */
    public static String route(String url) {
    	String override = externalHostOverride;
    	if (override == null || url == null) {
    		return url;
    	}
    	int schemeEnd = url.indexOf("://");
    	int hostStart = schemeEnd < 0 ? 0 : schemeEnd + 3;
    	int hostEnd = hostStart;
    	while (hostEnd < url.length() && "/?#".indexOf(url.charAt(hostEnd)) < 0) {
    		hostEnd++;
    	}
    	String host = url.substring(hostStart, hostEnd);
    	String name = host.indexOf(':') < 0 ? host : host.substring(0, host.indexOf(':'));
    	if (host.equalsIgnoreCase(override) || name.equals("127.0.0.1") || name.equalsIgnoreCase("localhost")) {
    		return url;
    	}
    	return "http://" + override + url.substring(hostEnd);
    }

    /**
     * Инициализация или перезапуск клиента.
     */
    public static void restart() {
    	log("restart");
    	synchronized (queueLock) {
	    	stopped = false;	    	
			// A new worker replaces the old one, which ends at its next pass, and takes the queue
			// at once; stopped is reset first so that thread runs.
			HttpClient.worker = null;
	    	HttpClient.client = new OkHttpClient();	    	
	    	HttpClient.client.setConnectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS);
	    	HttpClient.client.setReadTimeout(readTimeoutMs, TimeUnit.MILLISECONDS);
	    	HttpClient.client.setWriteTimeout(writeTimeout, TimeUnit.MILLISECONDS);
	    	
	    	HttpClient.fastClient = new OkHttpClient();	    	
	    	// A tenth of each timeout: with the defaults, 3 s connect and 6 s read/write instead
	    	// of 30 s and 60 s.
	    	HttpClient.fastClient.setConnectTimeout(connectTimeoutMs / 10, TimeUnit.MILLISECONDS);
	    	HttpClient.fastClient.setReadTimeout(readTimeoutMs / 10, TimeUnit.MILLISECONDS);
	    	HttpClient.fastClient.setWriteTimeout(writeTimeout / 10, TimeUnit.MILLISECONDS);
	    	startWorker();
    	}
    }

	/**
	 * Добавить запрос в очередь.
	 * 
	 * @param request Запрос
	 */
	public static void enqueue(HttpRequest request)
	{
		synchronized (queueLock) {
			// The worker starts lazily on enqueue, even when request is null.
			startWorker();
			synchronized (queueLock) {
				if (request == null) return;
				requestQueue.add(request);
				pendingIds.add(request.getId());				
			}

			synchronized (sendLock) {
				// notify requires holding sendLock; here it is taken while queueLock is still
				// held.
				sendLock.notify();
			}
		}
	}

	/**
	 * Отложить уведомление об ошибке выполнения запроса.
	 * 
	 * @param request Запрос
	 * @param text Текст ошибки
	 */
	private final static void scheduleRetry(HttpRequest request, String text)
	{
		synchronized (queueLock) {
			RetryItem info = new RetryItem(System.currentTimeMillis(), text, request);			
			retryQueue.add(info);
		}
	}
	
	private final static void startWorker()
	{
		log("initOrUpdate if need");
		if (worker == null)
		{		
			worker = new Thread() {

				@Override
				public void run() {
					log("started");
					// Runs until stop() sets stopped or this thread is no longer the worker. An
					// exception in one pass is logged and the loop continues.
					while (true && !stopped && worker == this)
					{
						try {
							
							// Определить отложенные уведомления, для которых время уже подошло

							Vector<RetryItem> retries = new Vector<RetryItem>();

							long current = System.currentTimeMillis();
							
							synchronized (queueLock) {
								
								if (retryQueue.size() > 0) {
									// Walking backward keeps the remaining indexes valid after
									// removeElementAt. Due items therefore land in retries newest
									// first.
									for (int i = retryQueue.size() - 1; i >= 0; i--)
									{
										RetryItem retry = retryQueue.get(i);
										if ((current - retry.time) > 500) // время подошло
										{
											retries.add(retry);
											retryQueue.removeElementAt(i);
										}
									}
								}
							}
							
							// сбросить запросы через callback (может вызвать перепостановку в очередь)
							for (int i = 0; i < retries.size(); i++) {								
								try {
									RetryItem item = retries.get(i);
									// Items without text come only from requeue(), which runs only
									// when a listener exists, so the success branch needs no null
									// check.
									if (item.hasText && item.request.listener != null)
										item.request.listener.onFailure(item.request, item.text);
									else
									if (!item.hasText)
										item.request.listener.onResponse(item.request);
								}
								catch (Exception e) {
									LogUtils.logError(e);
								}
							}							

							// Найти запрос в очереди
							HttpRequest request = null;
							synchronized (queueLock) {								
								if (requestQueue.size() > 0) {
									// Oldest request first, one per pass, so due retries are
									// checked between requests.
									request = requestQueue.get(0);
									requestQueue.remove(0);
								}
							}
							
							if (request == null) {
								// очередь на отправку запросов пуста
								try {																	
									synchronized (sendLock) {
										// The bounded wait lets retry items fall due even when no
										// new request arrives.
										sendLock.wait(500);
									}									
								} catch (InterruptedException e) {
								} catch (Exception e1) {
									e1.printStackTrace();
									LogUtils.logError(e1);
								}
							}
							else {
								try {
									log("Exec request: " + request.url);
									
									request.setResponse(execute(request));								
									
									log("success");
								} 
								catch (Exception e) {							

									LogUtils.logError(e);
									log("error: " + e.getClass().getName() + "/" + e.getMessage());
									
									
									// Maps known exception types to user texts. Other exceptions
									// pass their own message, which may be null.
									String emessage = (e instanceof SocketTimeoutException) 
											? "SocketTimeout"
											: ((e instanceof EOFException)
												? "Сервис недоступен"
												: (
														(e instanceof ConnectException) 
														? "Ошибка передачи данных. Проверьте подключение к сети."
														: e.getMessage()
												  ));
									
									// отложить уведомление?
									boolean retry = false;
									boolean exists = false;
									synchronized (queueLock) {
										
										// проверить что запрос не хотят отменить
										exists = pendingIds.contains(request.getId());
										// удалить из списка выполняемых запросов
										int idx = pendingIds.indexOf(request.getId());
										if (idx >= 0)
											pendingIds.removeElementAt(idx);
										
										// A pending request whose listener is not cancelled gets
										// its failure from the retry queue about 500 ms later. A
										// cancelled listener is told at once. A request no longer
										// pending gets no callback.
										retry = (request.listener != null
												&& exists
												&& !request.listener.isCancelled());
										if (retry) {
											scheduleRetry(request, emessage);
										}										
									}
									
									// если уведомление не отложено
									if (request.listener != null && !retry && exists)
										request.listener.onFailure(request, emessage);
									
									continue;
								}

								// response
								
								boolean ok = false;
								
								// признак того, что запрос ещё ожидается
								boolean exists = false;
								
								// определить
								synchronized (queueLock) {									
									exists = pendingIds.contains(request.getId());
									// удалить признак выполнения
									if (exists) {
										pendingIds.removeElementAt(pendingIds.indexOf(request.getId()));
									}
									
									// Same rule for success: ok sends onResponse through the retry
									// queue, while a cancelled listener gets onResponse directly.
									ok = (request.listener != null 
											&& exists
											&& !request.listener.isCancelled());
									
									if (ok)
										requeue(request);
								}
														
								if (request.listener != null && !ok && exists) {								
									request.listener.onResponse(request);							
								}
							}
							
						}
						catch (Exception e1)
						{
							LogUtils.logError(e1);
						}
					}
				}	
			};
			worker.setName("Отправка запросов на сервер");
			worker.start();
		}
	}
	
	private final static void requeue(HttpRequest request)
	{
		// An item without text marks a success, and the worker calls onResponse for it.
		RetryItem item = new RetryItem(System.currentTimeMillis(), request);
		synchronized (queueLock) {
			retryQueue.add(item);
		}
	}
}
