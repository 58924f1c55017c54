/*
 * Stand-in for the Millennial Media banner view, which can't be had here. It fetches no ad: it
 * draws a plain placeholder banner, one solid box with the word "Ad", at the size it is given.
 */
package com.millennialmedia.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class MMAdView extends View {
	private final Paint boxPaint = new Paint();
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String apid;
	private MMRequest request;
	private int adWidth;
	private int adHeight;

	public MMAdView(Context context) {
		super(context);
		boxPaint.setColor(Color.rgb(40, 90, 160));
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * Only kept: unlike the SDK, nothing here sends the apid or the request anywhere.
	 */
	public void setApid(String apid) {
		this.apid = apid;
	}

	public void setMMRequest(MMRequest request) {
		this.request = request;
	}

	/** The banner's width in dp, as the ad network sizes it. */
	public void setWidth(int width) {
		adWidth = width;
	}

	/** The banner's height in dp. */
	public void setHeight(int height) {
		adHeight = height;
	}

	/** Fetches nothing: there is no ad network here, and the placeholder stays. */
	public void getAd() {
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (adWidth * density), widthMeasureSpec),
				resolveSize((int) (adHeight * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(0, 0, getWidth(), getHeight(), boxPaint);
		textPaint.setTextSize(getHeight() / 2f);
		canvas.drawText("Ad", getWidth() / 2f, getHeight() * 0.68f, textPaint);
	}
}
