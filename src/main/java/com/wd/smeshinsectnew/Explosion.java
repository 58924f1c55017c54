/*
 * Plain data holder for one explosion's index, position, heading and style.
 */
package com.wd.smeshinsectnew;

public class Explosion {
	public int mIndex = 0;
	public int mDrawY = 0;
	public int mDrawX = 0;

	public float mHeadingAngle = 0;
	public int mStyle = 0;
}
