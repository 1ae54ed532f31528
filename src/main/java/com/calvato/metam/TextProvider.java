package com.calvato.metam;

/**
 * Supplies text for a given position and the number of positions.
 *
 */

public interface TextProvider {

	/**
	 * Returns the text shown at the given position.
	 */
	public String getTextForPosition(int position);
	/**
	 * Number of positions this provider supplies.
	 */
	public int getCount();
}
