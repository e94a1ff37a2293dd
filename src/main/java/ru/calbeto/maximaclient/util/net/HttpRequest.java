package ru.calbeto.maximaclient.util.net;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.util.CipherHelper;
import ru.calbeto.util.log.LogUtils;

/**
 * Задание на запрос HTTP.
 */
public class HttpRequest {
	
	public String url;
	
	/**
	 * Set by the worker thread after a successful execute.
	 */
	String response;
	
	/**
	 * Метод запроса. 1 - POST, иначе GET
	 */
	public int method;
	
	public String body;
	
	/**
	 * Приоритет
	 */
	public int priority;
	
	/**
	 * true selects the client whose timeouts are a tenth of the normal ones.
	 */
	public boolean useAltClient = false;
	
	public boolean encrypted = false;
	
	/**
	 * Supplied by the caller. cancelRequest and the pending list match on it, and with duplicate
	 * ids a cancel hits the most recently queued one.
	 */
	long id;
	
	RequestListener listener;
	
	public HttpRequest(int priority, long id, String url, RequestListener listener, int method, String body)
	{
		this.id = id;
		this.url = url;
		this.listener = listener;
		this.priority = priority;
		this.method = method;
		this.body = body;
	}
	
	public HttpRequest(long id, String url, RequestListener listener)
	{
		// Priority 0, GET, empty body.
		this(0, id, url, listener, 0, "");
	}
	
	/**
	 * Создание запроса.
	 * 
	 * @param id Идентификатор
	 * @param url Адрес
	 * @param listener Callback
	 */
	public static HttpRequest create(long id, String url, RequestListener listener)
	{
		return create(id, url, listener, 0, "");
	}
	
	/**
	 * Создание запроса.
	 * 
	 * @param id Идентификатор
	 * @param url Адрес
	 * @param listener Callback
	 * @param method Метод
	 * @param body Тело запроса
	 */
	public static HttpRequest create(long id, String url, RequestListener listener, int method, String body)
	{
		return new HttpRequest(0, id, url, listener, method, body);
	}

	public final String getResponse() {
		return response;
	}

	public final void setResponse(String response) {
		// With encrypted set, the stored value is the CipherHelper.decrypt output using both
		// AppConfig keys. If that throws, the received response is kept.
		if (encrypted) {
			try {
				this.response = CipherHelper.getInstance().decrypt(response, 
						AppConfig.encryptionKeyA, 
						AppConfig.encryptionKeyB);
			} catch (Exception e) {
				LogUtils.logError(e);		
				this.response = response;
			}
		}
		else {
			this.response = response;
		}
	}

	public final long getId() {
		return id;
	}

}
