/*
 * Hosts the game on a SurfaceView and passes sizing and touch input to a SmeshInsectThread that
 * draws it. When the surface is created, the thread is set running, started only if it is still
 * new, and allowed to paint. When the surface is destroyed, painting stops but the thread is left
 * alive. The thread reports coin totals through a Handler. The total is stored in mCoins and shown
 * in the TextView once SetTextView has supplied one. createNewSmeshInsectThread replaces the
 * thread and seeds the new one with the last reported total.
 */
package com.wd.smeshinsectnew;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

public class SmeshInsectSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    
	static final String TAG = "Insect Invade"; // debug tag

	private int mCoins;

    /** The thread that actually draws the animation */
    private SmeshInsectThread thread;

    private TextView mTextView = null;
    /**
     * Guards setText so coin updates arriving before SetTextView do nothing.
     */
    private boolean textViewSetted = false;

    /** Handle to the surface manager object we interact with */
    private SurfaceHolder holder = getHolder();

    private Context mContext;

    public SmeshInsectSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // register our interest in hearing about changes to our surface
        holder.addCallback(this);
        mContext = context;
        createNewSmeshInsectThread(SmeshInsectThread.STATE_END);
    }
    
    public void createNewSmeshInsectThread(int state){
    	// In the layout editor no thread is created.
    	if (!isInEditMode()) {
    		// A Handler built without a Looper binds to the constructing thread's looper, so
    		// handleMessage runs there.
    		thread = new SmeshInsectThread(holder, mContext, new Handler() 
       		{
				@Override
				public void handleMessage(Message m) 
    			{
    				mCoins = m.getData().getInt("collectCoinCount");
    				if (textViewSetted)
    					mTextView.setText(String.valueOf(mCoins));
    			}
       		},state);
    		// Carries the last reported coin total into the replacement thread, so restarting the
    		// game keeps the count.
    		thread.resetCoins(mCoins);
    	}
    }

    public SmeshInsectThread getThread(){
    	return thread;
    }
    
    /* Callback invoked when the surface dimensions change. */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) 
    {
    	thread.setSurfaceSize(width, height);	// Always force resize
	}

    @Override
    public void surfaceCreated(SurfaceHolder arg0) {
    	thread.setRunning(true);
    	Log.d(TAG, "surfaceCreated");
    	
        // A Thread can be started only once, and start on a non-new thread throws
        // IllegalThreadStateException. A recreated surface therefore reuses the running thread.
        if (thread.getState() == Thread.State.NEW) 
        {
            	thread.start();
        }
        
        thread.stopPainting = false;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {
    	Log.d(TAG, "surfaceDestroyed");
        thread.stopPainting = true;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	thread.OnTouch(event);
    	// Returning true consumes every event, so later move and up events of the same gesture
    	// keep arriving.
    	return true;
    }
    
    public void SetTextView(TextView textView)
    {
    	mTextView = textView;
    	textViewSetted = true;
    }
}
