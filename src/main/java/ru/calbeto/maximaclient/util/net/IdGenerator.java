package ru.calbeto.maximaclient.util.net;

/**
 * Генератор уникальных идентификаторов.
 */
public final class IdGenerator {

	static long longCounter = 0;
	
	static Object lock = new Object();
	
	static int intCounter = 0;
	
	/**
	 * Генератор уникального идентификатора
	 */
	public static synchronized long nextLongId() {
		// Signed int 64 is 9223372036854775807
		if (longCounter > ((long)Long.MAX_VALUE - 10)) {
			// Wraps once the counter passes MAX_VALUE - 10. Ids run from 1 to MAX_VALUE - 9 and
			// then repeat from 1, and 0 is never returned.
			longCounter = 0;
		}
		return ++longCounter; 
	} 
	
	/**
	 * Генератор уникального идентификатора
	 */
	public static synchronized int nextIntId() {
		// Signed int 32 is 2147483647
		if (intCounter > ((int)Integer.MAX_VALUE - 10)) {
			// Same wrap rule for int ids, which is independent of the long counter.
			intCounter = 0;
		}
		return ++intCounter; 
	} 
}
