package com.novell.core.versioncontrol.impl;

/**
 * Some layout constants for use by dialog subclasses.
 */
public class DialogConstants
{

	private DialogConstants() {
		// Cannot be instantiated
	}

	/**
	 * Shared layout values for dialogs in this package.
	 */
	public static final int TEXT_WIDTH = 200;
	
	/**
	 * The standard left edge indent in pixels.
	 */
	public static final int LEFT_EDGE = 0;
	
	/**
	 * The standard vertical padding in pixels.
	 */
	public static final int VERTICAL_PADDING = 5;

	/**
	 * The standard top edge indent in pixels.
	 */
	public static final int TOP_EDGE = 2;
}
