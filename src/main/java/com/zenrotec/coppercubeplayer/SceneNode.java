/*
 * A scene-tree node holding a local position, rotation and scale, a list of child nodes and a list
 * of InputHandler components. process is the per-frame pass: it updates each component, rebuilds
 * worldTransform from the parent's, then recurses into the children, so parents are always current
 * before their children read them. It returns true when any component or descendant asked for a
 * redraw. Most rendering, material and cloning methods here return empty defaults for node types
 * that override them.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public class SceneNode {
	public String nodeName;
	public int layer;
	public int sortIndex;
	public SceneNode parent;
	public int nodeId;
	public SceneManager owner;
	public SceneNode2 nodeLink;
	public boolean enabled = true;
	public Vector3 position = new Vector3();
	public Vector3 rotation = new Vector3();
	public Vector3 scale = new Vector3();
	public Matrix4 worldTransform;
	public ArrayList children;
	public ArrayList components;

	public SceneNode() {
		// Scale starts at 1 on every axis, so computeLocalTransform skips the scale multiply until
		// it changes.
		this.scale.x = 1.0F;
		this.scale.y = 1.0F;
		this.scale.z = 1.0F;
		this.worldTransform = new Matrix4();
		this.children = new ArrayList();
		this.components = new ArrayList();
	}

	/**
	 * Matches the exact runtime class, so subclasses of componentType are not found; returns the
	 * first match or null.
	 */
	public final InputHandler getComponent(Class componentType) {
		for(int i = 0; i < this.components.size(); ++i) {
			if (((InputHandler)this.components.get(i)).getClass() == componentType) {
				return (InputHandler)this.components.get(i);
			}
		}

		return null;
	}

	public RenderState getMaterial(int index) {
		return null;
	}

	public SceneNode createClone(SceneNode parent, int id, int newid) {
		return null;
	}

	public final void addComponent(InputHandler component) {
		if (component != null) {
			this.components.add(component);
		}

	}

	public void render(Renderer renderer) {
	}

	public void updateNode(SceneManager sManager) {
		// A disabled node skips its whole subtree.
		if (this.enabled) {
			for(int i = 0; i < this.children.size(); ++i) {
				((SceneNode)this.children.get(i)).updateNode(sManager);
			}

		}
	}

	public final void addChild(SceneNode node) {
		if (node != null) {
			node.parent = this;
			this.children.add(node);
		}

	}

	public void onChildChanged(SceneNode from, SceneNode to) {
	}

	/**
	 * Copies fields into dest and sets its parent to cloneParent. Children come only from
	 * createClone, which returns null in this class, so only overriding types give cloned children.
	 * Each cloned child gets a fresh id, or -1 when cloneParent has no owner.
	 */
	protected final void cloneInto(
			SceneNode dest,
			SceneNode cloneParent,
			int idOffsetOld,
			int idOffsetNew) {
		int i;
		dest.nodeName = new String(this.nodeName);
		dest.enabled = this.enabled;
		dest.layer = this.layer;
		dest.position = this.position.copy();
		dest.rotation = this.rotation.copy();
		dest.scale = this.scale.copy();
		dest.sortIndex = this.sortIndex;
		dest.parent = cloneParent;
		dest.owner = this.owner;

		SceneNode child;
		for(i = 0; i < this.children.size(); ++i) {
			child = (SceneNode)this.children.get(i);
			if (child != null) {
				int newid = -1;
				if (cloneParent != null && cloneParent.owner != null) {
					newid = cloneParent.owner.generateFreeId();
				}

				// The child's own id is passed as the old id, and the result's id is overwritten
				// with newid afterwards.
				SceneNode newChild = child.createClone(dest, child.nodeId, newid);
				if (newChild != null) {
					newChild.nodeId = newid;
					dest.addChild(newChild);
				}
			}
		}

		// Each component is copied through copyFor with the id offsets; addComponent drops null
		// copies.
		for(i = 0; i < this.components.size(); ++i) {
			dest.addComponent(((InputHandler)this.components.get(i)).copyFor(
					this.owner, idOffsetOld, idOffsetNew));
		}

		// When the source has no world transform, dest keeps the one it already had.
		if (this.worldTransform != null) {
			dest.worldTransform = this.worldTransform.copy();
		}

	}

	public boolean process(SceneManager sManager, int timeTotal) {
		boolean needsRedraw;
		if (this.enabled) {
			int comcount = this.components.size();
			needsRedraw = false;

			// the index is held back only when a component update grew the list
			int i = 0;
			while (i < comcount) {
				// update is called before the OR, so it runs even once needsRedraw is true.
				// Example: with 2 components, if the one at 0 adds a third, the count goes 2 to 3,
				// i stays 0 and that component updates again; the next pass sees 3 >= 3 and moves
				// on.
				needsRedraw = ((InputHandler)this.components.get(i))
						.update(this, timeTotal) || needsRedraw;

				int newCount = this.components.size();
				if (comcount >= newCount) {
					++i;
				}
				comcount = newCount;
			}

			// This runs after the components, so their moves show this frame, and before the
			// children, which multiply by this matrix.
			this.updateWorldTransform();

			for(i = 0; i < this.children.size(); ++i) {
				// The child's process is called before the && test, so every child is processed.
				if (!((SceneNode)this.children.get(i)).process(sManager, timeTotal)
						&& !needsRedraw) {
					needsRedraw = false;
				} else {
					needsRedraw = true;
				}
			}

			return needsRedraw;
		} else {
			needsRedraw = false;
			return needsRedraw;
		}
	}

	/**
	 * Each component is asked through its own getComponent, and only an exact class match is
	 * returned.
	 */
	public final Behavior getComponentOfType(Class componentType) {
		for(int i = 0; i < this.components.size(); ++i) {
			Behavior component = ((InputHandler)this.components.get(i)).getComponent(
					componentType);
			if (component != null && component.getClass() == componentType) {
				return component;
			}
		}

		return null;
	}

	public String getTypeName() {
		return "unknown";
	}

	public final void removeComponent(InputHandler component) {
		if (component != null) {
			for(int i = 0; i < this.components.size(); ++i) {
				if ((InputHandler)this.components.get(i) == component) {
					this.components.remove(i);
					return;
				}
			}

		}
	}

	public final void removeChild(SceneNode node) {
		for(int i = 0; i < this.children.size(); ++i) {
			if (this.children.get(i) == node) {
				node.parent = null;
				this.children.remove(i);
				break;
			}
		}

	}

	public int getMaterialCount() {
		return 0;
	}

	public BoundingBox createBoundingBox() {
		return new BoundingBox();
	}

	public void onAdded() {
	}

	public Matrix4 computeLocalTransform() {
		Matrix4 writeMatrix = new Matrix4();
		writeMatrix.setRotation(this.rotation);
		writeMatrix.setTranslation(this.position);
		if (this.scale.x != 1.0F || this.scale.y != 1.0F || this.scale.z != 1.0F) {
			Matrix4 m = new Matrix4();
			m.setScale(this.scale);
			writeMatrix = writeMatrix.multiply(m);
		}

		return writeMatrix;
	}

	public final BoundingBox getWorldBounds() {
		// The box is copied so that transformBox doesn't change the one createBoundingBox returns.
		BoundingBox bounds = this.createBoundingBox().copy();
		this.worldTransform.transformBox(bounds);
		return bounds;
	}

	public final void updateWorldTransform() {
		if (this.parent != null) {
			// The parent's worldTransform must already be current; process guarantees this by
			// going top-down.
			this.worldTransform = this.parent.worldTransform.multiply(this
					.computeLocalTransform());
		} else {
			this.worldTransform = this.computeLocalTransform();
		}

	}

	public final boolean isEnabledInHierarchy() {
		// Walks up to the root; one disabled ancestor, or this node, makes the result false.
		for(SceneNode node = this; node != null; node = node.parent) {
			if (!node.enabled) {
				return false;
			}
		}

		return true;
	}
}
