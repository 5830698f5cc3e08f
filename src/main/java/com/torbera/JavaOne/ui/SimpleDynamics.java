/*
 * Moves a scroll position one step at a time, stopping at a limit or slowing the velocity by a
 * fixed friction factor.
 */
package com.torbera.JavaOne.ui;

public class SimpleDynamics extends ScrollDynamics {

    ///////////////////////////////////////////////////////////////////////////
    // Private Members
    ///////////////////////////////////////////////////////////////////////////

    private float mFrictionFactor;

    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////

    public SimpleDynamics( float frictionFactor ) {
        // Applied once per step: 1 keeps speed constant and 0 stops after one step.
        mFrictionFactor = frictionFactor;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Protected Update Step
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void onUpdate(int dt) {
        // Dividing by 1000 treats dt as milliseconds; velocity 500 over dt 16 moves 8 units.
        mPosition += mVelocity * dt / 1000;

        // If we are going to hit a boundary, clamp position and velocity

        float dist = getDistanceToLimit();
        // A nonzero distance stops motion and snaps to a bound: negative to the maximum, positive
        // to the minimum.
        if( dist != 0 ) {
            mVelocity = 0;

            if (dist < 0)
                mPosition = mMaxPosition;
            else
                mPosition = mMinPosition;
        }
        else {
            // Friction applies per call, not per elapsed time: factor 0.9 takes velocity 500 to
            // 450, then 405.
            mVelocity *= mFrictionFactor;
        }
    }
}
