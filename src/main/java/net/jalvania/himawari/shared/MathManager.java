package net.jalvania.himawari.shared;

import android.util.FloatMath;

@SuppressWarnings("unused")
public class MathManager
	{
	/**
	 * 小数点以下を切り上げます。
	 * @param value 切り上げる小数値
	 * @return 小数点以下を繰り上げた整数値
	 */
	public static int ceil(final float value)
		{
		return Math.round(FloatMath.ceil(value));
		}


	/**
	 * 小数点以下を切り上げます。
	 * @param value 切り上げる小数値
	 * @return 小数点以下を繰り上げた整数値
	 */
	public static long ceil(final double value)
		{
		return Math.round(Math.ceil(value));
		}


	/**
	 * 小数点以下を切り捨てます
	 * @param value 切り捨てる小数値
	 * @return 小数点以下を切り捨てた整数値
	 */
	public static int floor(final float value)
		{
		return Math.round(FloatMath.floor(value));
		}


	/**
	 * 小数点以下を切り捨てます
	 * @param value 切り捨てる小数値
	 * @return 小数点以下を切り捨てた整数値
	 */
	public static long floor(final double value)
		{
		return Math.round(Math.floor(value));
		}
	}
