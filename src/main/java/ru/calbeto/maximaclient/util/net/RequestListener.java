package ru.calbeto.maximaclient.util.net;

/**
 * Callback, отслеживающий результат сетевого запроса.
 */
public interface RequestListener {
	/**
	 * Успешное завершение запроса.
	 * @param request Запрос
	 */
	void onResponse(HttpRequest request);
	/**
	 * Не удалось выполнить запрос (ошибка).
	 * @param request Запрос
	 * @param text Текст ошибки
	 */
	void onFailure(HttpRequest request, String text);
	/**
	 * Возвращает признак отмены запроса.
	 */
	boolean isCancelled();
}
