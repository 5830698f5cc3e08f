package com.torbera.JavaOne.ui;

/**
 * Position and velocity of a fling, moved forward in time by a subclass's onUpdate step between
 * a minimum and a maximum position.
 */
public abstract class ScrollDynamics
{
	/** Longest step handed to onUpdate, in ms, so a late frame does not jump. */
	private static final int MAX_TIMESTEP = 50;

	protected float mPosition;
	/** Units per second. */
	protected float mVelocity;
	protected float mMaxPosition = Float.MAX_VALUE;
	protected float mMinPosition = -Float.MAX_VALUE;
	private long mLastTime = 0;

	public ScrollDynamics()
	{
	}

	void setState(float position, float velocity, long now)
	{
		mVelocity = velocity;
		mPosition = position;
		mLastTime = now;
	}

	float getPosition()
	{
		return mPosition;
	}

	void setMinPosition(float minPosition)
	{
		mMinPosition = minPosition;
	}

	void setMaxPosition(float maxPosition)
	{
		mMaxPosition = maxPosition;
	}

	/** True when slower than velocityTolerance and within positionTolerance of the limits. */
	boolean isAtRest(float velocityTolerance, float positionTolerance)
	{
		return Math.abs(mVelocity) < velocityTolerance && Math.abs(getDistanceToLimit()) < positionTolerance;
	}

	/** Moves the state on to now (ms) in steps of at most MAX_TIMESTEP. */
	void update(long now)
	{
		int dt = (int) (now - mLastTime);
		while (dt > 0) {
			int step = Math.min(dt, MAX_TIMESTEP);
			onUpdate(step);
			dt -= step;
		}
		mLastTime = now;
	}

	/**
	 * @return how far the position lies outside the limits: negative above the maximum (the
	 *         distance down to it), positive below the minimum, 0 within them
	 */
	protected float getDistanceToLimit()
	{
		if (mPosition > mMaxPosition)
			return mMaxPosition - mPosition;
		if (mPosition < mMinPosition)
			return mMinPosition - mPosition;
		return 0;
	}

	/** Advances position and velocity by dt milliseconds. */
	protected abstract void onUpdate(int dt);
}
