/*
 * Places a node around pivot in the plane spanned by axisX and axisY, at pivot plus radius times
 * (cos of the angle times axisX plus sin of the angle times axisY), where the angle comes from the
 * time since construction.
 */
package com.zenrotec.coppercubeplayer;

public final class OrbitAnimator extends InputHandler
{
	public Vector3	pivot;
	public Vector3	offsetVector;
	public Vector3	axisX;
	public Vector3	axisY;
	public float	speed;
	public float	radius;
	private int		startTime;

	public OrbitAnimator()
	{
		startTime = Clock.getTime();
	}

	@Override
	public final InputHandler copyFor(SceneManager target, int oldId, int newId)
	{
		OrbitAnimator b = new OrbitAnimator();
		b.pivot = pivot.copy();
		b.offsetVector = offsetVector.copy();
		b.axisX = axisX.copy();
		b.axisY = axisY.copy();
		b.speed = speed;
		b.radius = radius;

		return b;
	}

	@Override
	public final boolean update(SceneNode node, int timeMs)
	{
		int deltaTimeMs = timeMs - startTime;
		if (deltaTimeMs != 0)
		{
			// The angle in radians is elapsed ms times speed, so speed 0.001 turns one radian per
			// second and a full lap takes about 6.3 s.
			float sx = (float)Math.cos(deltaTimeMs * speed);
			float sy = (float)Math.sin(deltaTimeMs * speed);

			Vector3 offset = axisX.scaled(sx);
			offset.addInPlace(axisY.scaled(sy));
			offset.scaleBy(radius);

			node.position = pivot.plus(offset);
			return true;
		}

		return false;
	}
}
