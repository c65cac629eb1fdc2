package com.torvevio.morocco16;

import android.graphics.Color;

/**
 * Parses the color strings the screens set on their views.
 */
final class ColorParser {

	private ColorParser() {
	}

	/**
	 * Accepts #RRGGBB, #AARRGGBB and the color names android.graphics.Color knows; anything else
	 * throws IllegalArgumentException, which the callers catch to keep the layout's color.
	 */
	static int parseColor(String color) {
		return Color.parseColor(color);
	}
}
