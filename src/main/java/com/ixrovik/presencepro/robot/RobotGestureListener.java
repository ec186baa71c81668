package com.ixrovik.presencepro.robot;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.ixrovik.presencepro.util.Logger;

public class RobotGestureListener extends GestureDetector.SimpleOnGestureListener
{
	private static final String TAG	= RobotGestureListener.class.getSimpleName();
	
	// internal variable objects
	private MoveListener listener		= null;
	private Point screenSize			= null;
	
	public RobotGestureListener(MoveListener listener, Point screenSize)
	{
		super();
		this.listener = listener;
		this.screenSize= screenSize;
	}
	/**
	 * The deltas are start minus end, so a left swipe (positive dx) sends 20 and an upward swipe
	 * sends 30. Equal distances take the vertical branch. The code sent is the direction plus the
	 * step count.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		
		// initialize
		int m_Angle 		= 0;
		int m_Velocity		= 0;
		int m_MoveDirection	= 0;
		
		float m_DX = e1.getX() - e2.getX();
		float m_DY = e1.getY() - e2.getY();
		float m_ValX	= Math.abs(m_DX);
		float m_ValY	= Math.abs(m_DY);

		
		// The vertical and horizontal distances are divided into screen size steps.
		float m_XScale = screenSize.x / 7;
		float m_YScale = screenSize.y / 7;
		
		if (m_ValX > m_ValY)
		{
			m_Angle = pixelsToAngle((int)m_ValX);
			
			// Example: 500 px with a 154 px step gives step 3, so a left swipe sends 23 with angle
			// 50.
			if(m_ValX > m_XScale)
				m_Velocity = (int) (m_ValX/m_XScale);
			
			if (m_DX > 0) {
				m_MoveDirection = 20;
			}
			else if (m_DX < 0){
				m_MoveDirection = 10;
			}
		}
		else if (m_ValX <= m_ValY)
		{
			m_Angle = pixelsToAngle((int)m_ValY);
			
			if(m_ValY > m_YScale)
				m_Velocity = (int) (m_ValY/m_YScale);
			
			if (m_DY > 0) {
				m_MoveDirection = 30;
			}
			else if (m_DY < 0){
				m_MoveDirection = 40;
			}
		}
		
		// Make no calculated velocity to overflow motion control code
		if(m_Velocity > 9) m_Velocity = 9;
		m_MoveDirection = m_MoveDirection + m_Velocity;
		
		// Send the execution code to the listener
		listener.onMove(m_MoveDirection, m_Angle);
		return true;
	}

	
	/**
	 * Each tap sends up to two commands, vertical first, both with angle 0. Example on a 1080x1920
	 * screen: centre (540,960) and step 137; a tap at (900,300) gives dx 3 and dy 5, so it sends
	 * 45 and then 23. Taps within half a step of the centre send nothing.
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e)
	{
		// Point init to identify the center point
		Point m_AxisCenterPoint = new Point(screenSize.x/2, screenSize.y/2);

		// Calculate the scale of the axis
		float stepSize = ((m_AxisCenterPoint.x > m_AxisCenterPoint.y) ? m_AxisCenterPoint.x : m_AxisCenterPoint.y) / 7;
	
		// Calculate where the click position is located.
		float dx = Math.round(-(m_AxisCenterPoint.x - e.getX())/stepSize);			// Horizontal Movement
		float dy = Math.round((m_AxisCenterPoint.y - e.getY())/stepSize);			// Vertical Movement
		
		Logger.debug(TAG, "C=%s, step=%.1f, dx=%.1f, dy=%.1f", m_AxisCenterPoint, stepSize, dx, dy);
		
		// Sending Commands - Vertical (Tilt) Movement
		if (dy != 0)
		{
			int movingDirection = 0;
			movingDirection += (dy < 0 ? 30 : 40);
			movingDirection += (int) Math.abs(dy);
			listener.onMove(movingDirection, 0);
			Logger.debug(TAG, "Sent Robot command - Vertical Movement %d", movingDirection);
		}
		
		// Sending Commands - Horizontal (Heading) Movement
		if (dx != 0)
		{
			int movingDirection = 0;
			movingDirection += (dx < 0 ? 10 : 20);
			movingDirection += (int) Math.abs(dx);
			listener.onMove(movingDirection, 0);
			Logger.debug(TAG, "Sent Robot command - Horizontal Movement %d", movingDirection);
		}
		
		return true;
	}
	
	/**
	 * Convert pixel distance to angle (10 pixels = 1)
	 * 
	 * @param pixels
	 *            Distance in pixels
	 * @return Angle
	 */
	private int pixelsToAngle(int pixels)
	{
		// Truncates, so 379 px gives 37.
		return pixels / 10;
	}

}
