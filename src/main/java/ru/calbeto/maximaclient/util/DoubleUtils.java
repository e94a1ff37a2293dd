package ru.calbeto.maximaclient.util;

public final class DoubleUtils {

	public final static Double ZERO_DOUBLE = 0.0;
	
	public final static Integer ZERO_INT = 0;
	
	public static boolean isZero(double value)
	{
		return isEqual(value, 0);
	}
	
	/**
	 * Определяет равенство вещественных чисел.
	 * Берется во внимание лишь 5 знак после запятой.
	 */
	public static boolean isEqual(double value1, double value2)
	{
		// Tolerance is 1e-5: 0.100004 equals 0.1, but 0.10002 does not. A NaN argument never
		// compares equal.
		return Math.abs(value1 - value2) < 0.00001;
	}
	
	/**
	 * Определение точного равенства с точностью 6 знаков после запятой
	 */
	public static boolean isEqualStrict(double value1, double value2)
	{
		// Tolerance is 1e-6, ten times tighter than isEqual.
		return Math.abs(value1 - value2) < 0.000001;
	}
}
