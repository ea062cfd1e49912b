package com.norvevia.core;

import android.graphics.Rect;

/**
 * Interface to implement ViewFinder function.
 *
 */
public interface IViewFinder {

	/**
	 * Return the height of view finder.
	 * 
	 * @return height of view finder.
	 */
	public int getHeight();
	/**
	 * Return the width of view finder.
	 * 
	 * @return width of view finder.
	 */
	public int getWidth();
	
	/**
	 * Gets the sub-area of this view in which to scan 
	 * and draw the bitmap.
	 * 
	 * @return the scanning Rect
	 */
	public Rect getFramingRect();
	
	/**
	 * Draw the view finder after initialize.
	 */
	public void setupViewFinder();
	
	/**
	 * Enable ViewFinder to draw laser.
	 * 
	 * @param enable
	 */
	public void enableDrawLaser(boolean enable);
	/**
	 * Enable ViewFinder to draw square.
	 * 
	 * @param enable
	 */
	public void enableSquareViewFinder(boolean enable);
	/**
	 * Enable ViewFinder to draw mask.
	 * 
	 * @param enable
	 */
	public void enableDrawMask(boolean enable);
	/**
	 * Enable ViewFinder to draw border.
	 * 
	 * @param enable
	 */
	public void enableDrawBorder(boolean enable);
}
