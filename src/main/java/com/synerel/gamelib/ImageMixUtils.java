/*
 * Each channel is mixed on its own, and the result is always opaque.
 */
package com.synerel.gamelib;

import android.graphics.Color;

/**
 * Lays a colour over white by its alpha, so a transparent icon pixel turns white.
 */
public class ImageMixUtils {

	public static int getMixtureWhite(int color) {
		int alpha = Color.alpha(color);
		return Color.rgb(mixWhite(Color.red(color), alpha), mixWhite(Color.green(color), alpha),
				mixWhite(Color.blue(color), alpha));
	}

	private static int mixWhite(int channel, int alpha) {
		// E.g. channel 0 at alpha 128: (0 + 255*127)/255 = 127; integer division rounds down.
		return (channel * alpha + 255 * (255 - alpha)) / 255;
	}
}
