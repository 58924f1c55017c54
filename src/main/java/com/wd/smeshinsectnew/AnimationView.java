/*
 * Draws three copies of a ladybug bitmap sliding right along the top edge, switching between two
 * bitmaps so the bug appears to move its legs. Each onDraw advances a frame counter and three x
 * positions by one pixel, wraps any position past the view width back to 0, draws, then calls
 * invalidate so drawing repeats continuously. onSizeChanged records the width and spreads the bugs
 * across it.
 */
package com.wd.smeshinsectnew;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class AnimationView extends View{

	private Bitmap[] mInsects = new Bitmap[2];
	private int mCanvasWidth = 1;
	
	private int posx1 = 0;
	private int posx2 = 100;
	private int posx3 = 300;
	private int frame = 0;
	private int picNum = 0;
		
	public AnimationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		Resources mRes = context.getResources();
		
		mInsects[0] = BitmapFactory.decodeResource(mRes, R.drawable.ladybug);
		mInsects[1] = BitmapFactory.decodeResource(mRes, R.drawable.ladybug1);
	}

    @Override 
    protected void onDraw(Canvas canvas) 
    {
    	//update pos and pic number
    	if(frame < 8){
    		if(frame>4){
    			picNum = 1;
    		}else{
    			picNum = 0;
    		}
    	}else{
    		frame = 0;
    	}
    	frame++;
    	
    	// For example, with width 300 a position that reaches 301 resets to 0 and is then
    	// incremented to 1.
    	if(posx1>mCanvasWidth){
    		posx1 = 0;
    	}
    	posx1++;
    	if(posx2>mCanvasWidth){
    		posx2 = 0;
    	}
    	posx2++;
    	if(posx3>mCanvasWidth){
    		posx3 = 0;
    	}
    	posx3++;
    	
    	//draw 3 insects
        canvas.drawBitmap(mInsects[picNum], posx1, 0 , null);
        canvas.drawBitmap(mInsects[picNum], posx2, 0, null);
        canvas.drawBitmap(mInsects[picNum], posx3, 0, null);
        
        invalidate();
    }
      
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mCanvasWidth = w;
        // With width 900 the bugs start at 0, 300 and 600.
        posx2 = mCanvasWidth/3;
        posx3 = mCanvasWidth/3*2;
    }
}
