package com.syrefen.burung.merpati.dara;

/** Largest bitmap size, recorded by MaxTextureSizeLinearLayout from a hardware canvas. */
public final class TextureLimits {
	public static int maxWidth = 2048;
	public static int maxHeight = 2048;

	private TextureLimits() {
	}
}
