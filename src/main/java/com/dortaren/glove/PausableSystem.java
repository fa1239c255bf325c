package com.dortaren.glove;

public interface PausableSystem
{
	/** Stop the system. */
	public void pause();
	/** Resume the system. */
	public void unpause();
	/**
	 * Reports the state set by pause() and unpause().
	 */
	public boolean isPaused();
}
