/*
 * Moves a node along the straight segment from startPosition to endPosition. It stops at
 * endPosition after cycleLength ms, or wraps around when loop is set; with moveCameraTarget the
 * camera looks at the point instead of moving to it. calculateStep must run after the endpoints
 * and cycleLength are set, because update only reads stepVector and stepLength. When the run ends,
 * or a trigger box hits an enemy, the end steps run: sort origin, eventHandler, self-removal and
 * node removal.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public final class PositionAnimator extends InputHandler
{
	public PositionAnimator()
	{
		removeAtEnd = false;
		moveCameraTarget = false;
		removeNodeAtEnd = false;
		triggersEnabled = false;
		triggerNode = null;
		damage = 0;
		eventHandler = null;
		eventDelay = 0;
		startTime = Clock.getTime();
	}

	public Vector3			startPosition;
	public Vector3			endPosition;
	public Vector3			stepVector;
	public int				cycleLength;
	public boolean			loop;
	private float			totalDistance;
	private float			stepLength;
	public boolean			removeAtEnd;
	public boolean			moveCameraTarget;
	public boolean			removeNodeAtEnd;
	public boolean			triggersEnabled;
	public SceneNode		triggerNode;
	public int				damage;
	public ActionList	eventHandler;
	public int				eventDelay;
	private int				startTime;

	@Override
	public final InputHandler copyFor(SceneManager target, int oldId, int newId)
	{
		PositionAnimator behavior = new PositionAnimator();
		behavior.startPosition = startPosition.copy();
		behavior.endPosition = endPosition.copy();
		behavior.stepVector = stepVector.copy();
		behavior.totalDistance = totalDistance;
		behavior.stepLength = stepLength;
		behavior.cycleLength = cycleLength;
		behavior.loop = loop;
		behavior.moveCameraTarget = moveCameraTarget;
		behavior.removeNodeAtEnd = removeNodeAtEnd;
		behavior.removeAtEnd = removeAtEnd;
		behavior.triggersEnabled = triggersEnabled;
		behavior.triggerNode = triggerNode;
		behavior.damage = damage;
		behavior.eventHandler = eventHandler != null ? eventHandler.remapIds(oldId, newId) : null;
		behavior.eventDelay = eventDelay;
		return behavior;
	}

	@Override
	public final boolean update(SceneNode node, int timeMs)
	{
		int deltaTimeMs = timeMs - startTime;

		if (deltaTimeMs == 0)
			return false;

		Vector3 movedPos = startPosition.copy();

		boolean done = false;
		boolean finished = !loop && deltaTimeMs >= cycleLength;

		if (finished)
		{
			movedPos = endPosition.copy();
			done = true;
		}
		else
		{
			done = false;
			// Looping with cycleLength 1000 and stepLength 0.01: at 1250 ms localTime is 250, so
			// the node sits 2.5 units from startPosition.
			int localTime = deltaTimeMs % cycleLength;
			movedPos.addInPlace(stepVector.scaled(localTime * stepLength));
		}

		if (moveCameraTarget)
		{
			Camera cam = (Camera)node;
			if (cam != null)
			{
				cam.lookAt(movedPos);

				FirstPersonController ctrl = (FirstPersonController)cam.getComponent(FirstPersonController.class);
				if (ctrl != null)
					ctrl.lookAt(movedPos);
			}
		}
		else
		{
			node.position = movedPos;
		}

		if (triggersEnabled && startTime != timeMs)
		{
			boolean hasBox = false;
			if (node != null)
			{
				// The world transform is refreshed first so the bounds reflect the position just
				// written.
				node.updateWorldTransform();
				BoundingBox sourceBox = node.getWorldBounds();
				ArrayList lis = node.owner.getNodesWithComponent(EnemyAi.class);
				for (int i = 0; i < lis.size(); ++i)
				{
					SceneNode target = (SceneNode)lis.get(i);
					// Only the first overlapping node other than triggerNode takes damage, and
					// that hit also ends the animation below.
					if (target != triggerNode)
					{
						EnemyAi ai = (EnemyAi)target.getComponent(EnemyAi.class);
						if ((ai == null || ai.isAlive()) && sourceBox.intersectsBox(target.getWorldBounds()))
						{
							ai.applyDamage(damage, target);
							hasBox = true;
							break;
						}
					}
				}
			}
			if (hasBox || done)
			{
				done = true;
			}
		}
		if (done)
		{
			if (node.owner != null)
				node.owner.sortOrigin = node.position.copy();

			// The handler runs when eventDelay is 0 or less, or when the run ends within
			// eventDelay ms; with eventDelay 500, a run ending at 1200 ms skips it.
			if (eventHandler != null
			&& (eventDelay <= 0 || deltaTimeMs <= eventDelay))
				eventHandler.execute(node);

			if (removeAtEnd)
				node.removeComponent(this);

			if (removeNodeAtEnd && node.parent != null)
				node.owner.scheduleRemoval(node, 0);
		}

		return true;
	}

	/**
	 * Start (0,0,0), end (0,0,20) and cycleLength 4000 give stepVector (0,0,1), totalDistance 20
	 * and stepLength 0.005 per ms.
	 */
	public final void calculateStep()
	{
		stepVector = endPosition.minus(startPosition);
		totalDistance = stepVector.length();
		stepVector.normalize();
		stepLength = totalDistance / (float)cycleLength;
	}
}
