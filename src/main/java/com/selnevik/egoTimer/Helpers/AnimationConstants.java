package com.selnevik.egoTimer.Helpers;

/**
 * Shared animation timing.
 */
public class AnimationConstants {

	/** Milliseconds for showing and hiding menus. */
	public static int animationDuration = 300;
}
