/*
 * Hosts the gadget drawing thread in a SurfaceView; the thread is kept in the static GStrings.GT
 * so that every view instance reuses it. A thread that has ended cannot be started again, so a new
 * one replaces it. The surface callbacks hand the holder to the thread, start it when the surface
 * is created, and pause or resume it when the surface changes. When the surface is destroyed, they
 * mark it unavailable and halt the thread.
 */
package org.lordatec.gstrings.gadget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.lordatec.gstrings.GStrings;
import org.lordatec.gstrings.Globals;
import org.lordatec.gstrings.tyd.R;

public class GadgetSV extends SurfaceView implements SurfaceHolder.Callback {

	public GadgetThread refGT;

	public GadgetSV(Context context, AttributeSet attrs) {
		super(context, attrs);		

        TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.Gadget);
        CharSequence str = attr.getString(0);
        if(str != null) {
        	// The attribute is an update rate per second and becomes milliseconds per needle
        	// update; "25" gives 40 ms.
        	Globals.GADGET_UPDATE_NEEDLE_MS = 1000 / Integer.parseInt(str.toString());	
        }
        attr.recycle();
        
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		holder.setKeepScreenOn(true);
		holder.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);

		refGT = GStrings.GT;
		if( refGT == null ) {
			GStrings.GT = new GadgetThread(holder);
			refGT = GStrings.GT;
		}
		else {			
			// A finished Thread cannot be restarted. The code waits up to 100 ms for it, then
			// installs a fresh thread on this holder.
			if(!refGT.isAlive()) {
				try {
					refGT.join(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				GStrings.GT = new GadgetThread(holder);
				refGT = GStrings.GT;
			}
		}        
	}
		
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {		
		refGT.setSurfaceHolder(holder);

		refGT.onMeasureChange(width, height);
		refGT.paintOnce();
		
		GadgetThread.activityPaused = false;

		// The thread resumes only if the app paused during an analysis. The stored state is then
		// reset to idle, so the resume happens once.
		if(Globals.refGStrings.mPausedStateStore == Globals.APP_STATE_ANALYZEAUTO || Globals.refGStrings.mPausedStateStore == Globals.APP_STATE_ANALYZETONE){
			refGT.setGTState(Globals.GT_RUNNING);
			Globals.refGStrings.mPausedStateStore = Globals.APP_STATE_IDLE;
		}
		else{
			refGT.setGTState(Globals.GT_PAUSED);
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		refGT = GStrings.GT;
		if( refGT == null ) {
			GStrings.GT = new GadgetThread(holder);
			refGT = GStrings.GT;			
		}
		refGT.setSurfaceHolder(holder);
		refGT.setGTState(Globals.GT_PAUSED);
		
		// Calling start twice would throw IllegalThreadStateException, so the thread is started
		// only while it is not alive.
		if(!refGT.isAlive()) {refGT.start();}	
		refGT.setSurfaceAvailable(true);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		refGT.setSurfaceAvailable(false);
		refGT.setGTState(Globals.GT_HALTED);
	}	
}
