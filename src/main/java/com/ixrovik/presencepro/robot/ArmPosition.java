/*
 * Tracks a yaw and pitch pair; move() shifts one of them by the given angle for a direction code,
 * clamps yaw to [-150, 150] and pitch to [-25, 45], and returns the new pair.
 */
package com.ixrovik.presencepro.robot;

public class ArmPosition
{
	private float yaw = 0f;
	private float pitch = 0f;

	public ArmPosition()
	{
		yaw = 0f;
		pitch = 0f;
	}
	
	public void reset() {
		yaw = 0f;
		pitch = 0f;
	}

	public float[] move(int m_MoveDirection, int m_Angle)
	{
		// Only the exact codes 10, 20, 30 and 40 change state; any other code, such as 23, falls
		// to default and returns the pair unchanged. Example: yaw 140, code 20, angle 20 gives
		// 160, which is clamped to 150.
		switch (m_MoveDirection)
		{
			case 10:
				if ((yaw - m_Angle) <= -150)
					yaw = -150f;
				else
					yaw = yaw - m_Angle;
				break;
				
			case 20:
				if ((yaw + m_Angle) >= 150)
					yaw = 150f;
				else
					yaw = yaw + m_Angle;
				break;
				
			case 30:
				if ((pitch + m_Angle) >= 45)
					pitch = 45f;
				else 
					pitch = pitch + m_Angle;
				break;
				
			case 40:
				if ((pitch - m_Angle) <= -25)
					pitch = -25f;
				else
					pitch = pitch - m_Angle;
				break;
				
			default:
				break;
		}

		return new float[] { yaw, pitch };
	}
}
