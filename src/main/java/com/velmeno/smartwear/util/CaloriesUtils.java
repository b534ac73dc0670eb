/*
 * Turns a calorie count into a food comparison string. getCaloriesAboutFood picks a food resource
 * by the upper bounds 4, 20, 75 and 100, with chicken above 100. getString then divides the
 * calories by the matching bound and puts the quotient into the string's placeholder.
 */
package com.velmeno.smartwear.util;

import android.content.Context;

import com.velmeno.smartwear.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class CaloriesUtils {

	public CaloriesUtils() {
	}

	/**
	 * 获取卡路里对应的食品提示
	 * @param context
	 * @param calories	卡路里
	 */
	public static String getCaloriesAboutFood(Context context, int calories) {
		String result;
		if (calories <= 4) {
			String string = context.getResources().getString(R.string.calories_about_strawberry);
			// Each branch passes its own bound as the divisor. For example, 50 calories falls to
			// the egg branch and becomes 50/75, shown as 0.67.
			result = getString(context, 4, calories, string);
		} else if (calories <= 20) {
			String string = context.getResources().getString(R.string.calories_about_lemon);
			result = getString(context, 20, calories, string);
		} else if (calories <= 75) {
			String string = context.getResources().getString(R.string.calories_about_egg);
			result = getString(context, 75, calories, string);
		} else if (calories <= 100) {
			String string = context.getResources().getString(R.string.calories_about_apple);
			result = getString(context, 100, calories, string);
		} else {
			String string = context.getResources().getString(R.string.calories_about_chicken);
			result = getString(context, 300, calories, string);
		}

		return result;
	}

	private static String getString(Context context, int divisor, int calories, String string) {
		NumberFormat df = new DecimalFormat("#0");
		NumberFormat decimalFormat = new DecimalFormat("#0.00");
		String format;
		// Zero ignores the string passed in and formats the strawberry resource with 0.
		if (calories == 0) {
			int much = 0;
			format = df.format(much);
			format = String.format(context.getResources().getString(R.string.calories_about_strawberry), format);
		} else {
			String much;
			// Exact multiples print as whole numbers, so 600 with divisor 300 gives 2. Other
			// values print with two decimals, so 150 gives 0.50.
			if (calories % divisor == 0) {
				much = df.format(calories / divisor);
			} else {
				double data = calories * 1.0 / divisor;
				much = decimalFormat.format(data);
			}
			format = String.format(string, much);
		}
		return format;
	}
}
