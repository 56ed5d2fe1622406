/*
 * Detects shakes from accelerometer samples. resume registers for events and pause unregisters.
 * onSensorChanged counts strong direction reversals as steps; a step more than 300 ms after the
 * previous one restarts the count. When the count reaches mFinalShakeCount and at least 700 ms
 * have passed since the last shake, it calls OnShakeListener.onShake and resets the count.
 */
package com.dalravel.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeListener implements SensorEventListener {
    /**
     * Milliseconds allowed between steps before the count resets.
     */
    private static final int SHAKE_TIMEOUT = 300;
    /**
     * Minimum milliseconds between two reported shakes.
     */
    private static final int SHAKE_DURATION = 700;
    private static final String TAG = "ShakeListener";
	/**
	 * Samples closer than this many milliseconds to the last processed one are ignored.
	 */
	private static final int TIME_THRESHOLD = 50;

    private Context mContext;
    private int mFinalShakeCount = 3;
    /**
     * Multiplies g squared: at 1.05 the squared magnitude must exceed about 1.05*96.17, roughly
     * 101.
     */
    private float mForceThreshold = 1.05f;
    private OnShakeListener mShakeListener;
    
    private long mLastTime;
    private SensorManager mSensorMgr;
    private float lastX=0.0f, lastY=0.0f, lastZ=0.0f;
    private long mLastForce;
    private int mShakeCount = 0;
    private long mLastShake;

    public ShakeListener(Context context) {
        mContext = context;
    } 

    public void setOnShakeListener(OnShakeListener listener) {
        this.mShakeListener = listener;
     }
    public void setForceThreshold(float forceThreshold) {
        this.mForceThreshold = forceThreshold;
    }

    public void setShakeCount(int finalShakeCount) {
        this.mFinalShakeCount = finalShakeCount;
    }

    /**
     * Does nothing while registered. On failure it throws and leaves mSensorMgr null, so a later
     * call tries again.
     */
    public void resume() {
        if (mSensorMgr == null) {
            mSensorMgr = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
            if (mSensorMgr == null) {
                throw new UnsupportedOperationException("Sensors not supported");
            }
            boolean supported = 
            	mSensorMgr.registerListener(this, 
            								mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 
            								SensorManager.SENSOR_DELAY_GAME);
            if (supported == false) {
            	mSensorMgr.unregisterListener(this, 
				        					  mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
                mSensorMgr = null;
                throw new UnsupportedOperationException("Accelerometer not supported");
            }
        }
    }
    public void pause() {
        if (mSensorMgr != null) {
        	mSensorMgr.unregisterListener(this, 
        								  mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
            mSensorMgr = null;
        }
    }
   
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
    /** 
     * If the variation is considerable enough to conduct a shake, the vector angle and variation 
     * between last event (dsgn) will have an opposite sign...
     */
	@Override
    public void onSensorChanged(SensorEvent event) {
    	// Drops events that arrive after pause or come from another sensor.
    	if (mSensorMgr == null || event.sensor != mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)) 
    		return;

        long now = System.currentTimeMillis();
    	
        if ((now - mLastForce) > SHAKE_TIMEOUT)
        	mShakeCount = 0;

		// A skipped sample neither updates the stored vector nor the clock.
		if ((now - mLastTime) > TIME_THRESHOLD) {
			float x = event.values[0], y = event.values[1], z = event.values[2];
			
			// 96.17039 is about the square of standard gravity
			float dsgn = x*lastX + y*lastY + z*lastZ - 96.17039f; 
			float dsq = x*x + y*y + z*z;
			
			if (dsgn < 0 && 
				dsq > mForceThreshold*SensorManager.GRAVITY_EARTH*SensorManager.GRAVITY_EARTH ) {
				Log.v(TAG, "Shake_Step");
				// The count is compared before the 700 ms check, so within that window it keeps
				// rising and fires on the first qualifying step after the window.
				if (++mShakeCount >= mFinalShakeCount && (now - mLastShake > SHAKE_DURATION)) {
					Log.v(TAG, "Shaking now!");
	                mLastShake = now;
	                mShakeCount = 0;
					if (mShakeListener != null)
						mShakeListener.onShake();
	            }
				
	            // Set on every step, firing or not, to feed the 300 ms reset above.
	            mLastForce = now;
			}
			
			mLastTime = now;
			lastX = x;
			lastY = y;
			lastZ = z;
		}
    }
       
    public interface OnShakeListener {
        public void onShake();
    }
}
