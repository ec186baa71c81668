package com.ixrovik.presencepro.robot;

/**
 * Receives combined move codes: the tens give the direction and the units give the step count.
 */
public interface MoveListener
{
	/**
	 * Controller Move Listener
	 * 
	 * @param m_MoveID
	 *            Movement type code  
	 * @param m_Angle
	 *            Angle of Movement
	 */
	public void onMove(int m_MoveID, int m_Angle);
}
