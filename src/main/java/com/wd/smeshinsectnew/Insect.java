package com.wd.smeshinsectnew;

public class Insect {
	public int mIndex = 0;
	public int mStartPos = 0;		//horizontal position
	public int mDrawY = 0;
	public int mDrawX = 0;
	
	public boolean mSmashed = false;
	
	public double mStepX = 1;
	public double mStepY = 1;
	public int FRAME_DIRECT = 100;

	public boolean mHorizontalComing = false;
	
	/**
	 * Selects the movement path: SmeshInsectThread's STRAIGHT_LINE (0), ZIG_LINE (1) or SIN_CURVE (2).
	 */
	public int pathStyle = 0;
	public int mRangeSin = 100;
	public float mHeadingAngle = 0;
	public int mStyle = 0;
	
	/**
	 * Counts hits that did not kill the insect.
	 */
	public int mClickedCount = 0;	//clicked how many times, but not killed, the more aggresive
}
