/*
 * Detects shakes from accelerometer events. Each reading goes into a five-slot ring buffer per
 * axis with running totals. A reading is tested only when it lies far from that axis's mean. A
 * shake needs at least three large swings of alternating sign plus one very large swing on any
 * single axis. On a shake it records the time, clears the buffer and calls the receiver. The index
 * and scratch values are instance fields shared by every synchronized method.
 */
package com.torbera.JavaOne.ui;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.torbera.JavaOne.util.PyxisLog;

public class ShakeListener implements SensorEventListener {

  private static float
    G = 9.81f;   // m.s-2, mean gravity force on Earth, required for MIN_SHAKE_FORCE and MIN_ABS_FORCE


  private static int
    DIMENSIONS = 3;

  /**
   * Roughly 5.69 and 8.04 m/s² deviations from the per-axis mean.
   */
  private static float
    MIN_SHAKE_FORCE = 0.58f * G,
    MIN_ABS_FORCE   = 0.82f * G;

  /**
   * QUICKEST_ALLOWED_SHAKE is a cooldown in milliseconds, compared against eventTime.
   */
  private static int
    MIN_NUM_REVERSALS = 3,
    EVENT_BACKSIZE    = 5,
    QUICKEST_ALLOWED_SHAKE = 5000;

  /**
   * May be null; the shake is still registered and the buffer cleared.
   */
  protected ShakeReceiver callBack;

  public ShakeListener( ShakeReceiver cbk )
  {
    this.callBack = cbk;
  }

 private long lastShakeTime;

  public void onAccuracyChanged (Sensor s, int i) { /* Don't Care */};

  @SuppressWarnings("unused")
  private int lastPositionAdded   = -1;

  private float forces[][] = new float[EVENT_BACKSIZE][DIMENSIONS], // [backsize][dimensions]
     totalForDimension[]   = new float[DIMENSIONS];

  // To timestamp the events (milliseconds)
  Long eventTime;

  public synchronized void onSensorChanged ( SensorEvent e )
  {
    if( e.sensor.getType() == Sensor.TYPE_ACCELEROMETER )
    {
      // Sensor timestamps are nanoseconds; dividing by 1,000,000 gives milliseconds.
      eventTime  = (new Long(e.timestamp)/1000000);
      // Short-circuit order matters: during the five-second cooldown addEvents is not called, so
      // those readings never enter the buffer.
      if(   ( lastShakeTime + QUICKEST_ALLOWED_SHAKE  <= eventTime ) && this.addEvents( e.values ) )
        if( this.isShakeEvent() )
        {
          lastShakeTime = eventTime;
          PyxisLog.d("Pyxis", "Shake registered");
          // Clearing forces the next shake to be built from fresh readings.
          zeroValues();
                if (this.callBack != null) {
              this.callBack.onShake();
                }

        }
    }
  }

  private int dimensionIndex, eventIndex,numSignChanges, sign, prevSign;

  private float maxForce, mean, val;

  private synchronized void zeroValues()
  {
    for(  dimensionIndex = 0 ; dimensionIndex < DIMENSIONS ; dimensionIndex++ )
    {
      totalForDimension[ dimensionIndex ] = 0;

      for(  eventIndex = 0 ; eventIndex < EVENT_BACKSIZE ; eventIndex++ )
        forces[ eventIndex ][ dimensionIndex ] = 0;
    }

    lastPositionAdded = -1;
  }

  private synchronized boolean isShakeEvent()
  {
    for(  dimensionIndex = 0 ; dimensionIndex < DIMENSIONS ; dimensionIndex++ )
    {
      prevSign  = 0;
      numSignChanges = 0;
      sign = 0;
      maxForce = 0;

      mean = totalForDimension[ dimensionIndex ] / EVENT_BACKSIZE;

      for(  eventIndex = 0 ; eventIndex < EVENT_BACKSIZE ; eventIndex++ )
      {
        // Starts at the newest slot, then wraps to the oldest and walks forward.
        pos = ( eventIndex + lastPositionAdded ) % EVENT_BACKSIZE;
        val = forces[ pos ][ dimensionIndex ] - mean;
        sign = val < 0 ? -1 : 1;

        val = Math.abs( val );
        maxForce = Math.max( maxForce, val );

        // Example: deviations +7, -9, +6 give three counted changes, because prevSign starts at 0,
        // and a maximum of 9 above 8.04, so it is a shake.
        if( val > MIN_SHAKE_FORCE && sign != prevSign )
        {
          numSignChanges++;
          prevSign = sign;
        }
      }

      if( maxForce > MIN_ABS_FORCE && numSignChanges >= MIN_NUM_REVERSALS )
        return true;
    }

    return false;
  }

  private int pos;

  private synchronized boolean addEvents( float values[] )
  {
    boolean hasBigEvent = false;

    if( values != null )
    {
      // Starts at -1, so the first reading lands in slot 0; null values leave the buffer
      // untouched.
      lastPositionAdded = ( ++lastPositionAdded ) % EVENT_BACKSIZE;

      for(  dimensionIndex = 0 ; dimensionIndex < DIMENSIONS && dimensionIndex < values.length ; dimensionIndex++ )
      {
        // Swapping the old slot value out of the total keeps the running sum equal to the five
        // buffered readings.
        totalForDimension[ dimensionIndex ] -= forces[ lastPositionAdded ][ dimensionIndex ];
        forces[ lastPositionAdded ][ dimensionIndex ]   = values[ dimensionIndex ];
        totalForDimension[ dimensionIndex ] += values[ dimensionIndex ];

        mean = totalForDimension[ dimensionIndex ] / EVENT_BACKSIZE;

        if( Math.abs( values[ dimensionIndex ] - mean ) > MIN_SHAKE_FORCE )
          hasBigEvent = true;
      }
    }

    return hasBigEvent;
  }
}
