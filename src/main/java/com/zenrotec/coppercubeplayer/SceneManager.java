/*
 * Owns the node tree under rootNode and drives each frame. update expires delayed removals, runs
 * the tree's process step and decides whether a frame is due; prepareRender then rebuilds the
 * per-pass node lists and draws them in a fixed pass order. While drawing, nodes can read
 * getCurrentPass and getClipArea, which prepareRender and render set as they go. The pass lists
 * exist only after prepareRender, so addToPass and render depend on it. The remaining methods
 * search the tree depth-first and forward input events to registered listeners.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;
import java.util.Collections;

public final class SceneManager {
	private Renderer renderer;
	/**
	 * Taken from the camera's world translation in render; with no camera it keeps its old value
	 * and is null until a camera has rendered once.
	 */
	private Vector3 cameraPosition;
	/**
	 * When set, update also unlinks each expired node's nodeLink from it.
	 */
	public TriangleSelectorGroup sceneGraph;
	private ArrayList solidNodes;
	private ArrayList transparentNodes;
	private ArrayList lightNodes;
	private ArrayList finalNodes;
	private ArrayList deferredNodes;
	private Camera camera;
	private ArrayList updateNodes;
	/**
	 * Pass being drawn: 6 deferred, 3 camera, 1 update, 2 lights, 0 solid, 5 transparent, 4 final.
	 */
	private int currentPass;
	private FrustumPlanes clipArea;
	public Vector3 sortOrigin = new Vector3();
	public float gravity = 1.0F;
	public boolean fogEnabled = false;
	public float fogDensity = 0.01F;
	public int fogColor = 0;
	public float scaleX = 1.0F;
	public float scaleY = 1.0F;
	private Color4 ambientColor = new Color4();
	/**
	 * 0 redraws on camera change only, 1 on camera or scene change, 2 on every update; the
	 * constructor sets 1.
	 */
	private int renderMode = 0;
	private SceneNode rootNode;
	/**
	 * Projection times view as of the last prepareRender; update compares the current product
	 * against it to detect camera changes.
	 */
	private Matrix4 cachedTransform;
	/**
	 * Counts idle updates since the last trigger and allows one extra redraw before update returns
	 * false.
	 */
	private int redrawCount;
	private boolean redrawRequested;
	private int frameStartTime;
	/**
	 * Key events and pointer events with a false flag go here; pointer events with a true flag go
	 * to globalInputListeners.
	 */
	private ArrayList inputListeners;
	private ArrayList globalInputListeners;
	private ArrayList delayedRemovals;

	/**
	 * The pass lists are not created here, so render or addToPass before prepareRender throws
	 * NullPointerException.
	 */
	public SceneManager(SceneNode rootNode) {
		this.ambientColor.alpha = 1.0F;
		this.ambientColor.red = 0.0F;
		this.ambientColor.green = 0.0F;
		this.ambientColor.blue = 0.0F;
		this.renderMode = 1;
		this.rootNode = rootNode;
		this.cachedTransform = new Matrix4();
		this.redrawCount = 0;
		this.redrawRequested = false;
		this.frameStartTime = 0;
		this.inputListeners = new ArrayList();
		this.globalInputListeners = new ArrayList();
		this.delayedRemovals = new ArrayList();
	}

	/**
	 * Depth-first hit test over enabled Overlay2D nodes: a node is tested before its children and
	 * the first hit in child order wins. Bounds are inclusive, so with left 10 and width 20 both x
	 * = 10 and x = 30 hit. Children are searched even when their parent is disabled or missed, and
	 * computeBounds uses the renderer stored by update.
	 */
	private SceneNode pickNode(SceneNode node, int x, int y, boolean requireInput) {
		SceneNode result;
		Overlay2D overlay;
		if (node instanceof Overlay2D) {
			overlay = (Overlay2D)node;
			result = overlay;
		} else {
			overlay = null;
			result = null;
		}

		if (result != null && overlay.enabled && (!requireInput || requireInput && overlay.isInputElement())) {
			IntRect bounds = overlay.computeBounds(this.renderer);
			if (bounds.left <= x && bounds.top <= y && bounds.left + bounds.width >= x && bounds.top + bounds.height >= y) {
				return result;
			}
		}

		result = null;
		for(int i = 0; i < node.children.size(); ++i) {
			result = this.pickNode((SceneNode)node.children.get(i), x, y, requireInput);
			if (result != null) {
				break;
			}
		}

		return result;
	}

	/**
	 * Pre-order search returning the first node whose nodeName equals name; a null nodeName just
	 * fails to match.
	 */
	private SceneNode findNodeByNameIn(SceneNode node, String name) {
		SceneNode result = null;
		if (name.equals(node.nodeName)) {
			result = node;
		} else {
			for(int i = 0; i < node.children.size(); ++i) {
				result = this.findNodeByNameIn((SceneNode)node.children.get(i), name);
				if (result != null) {
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Pairs direct children by index up to the shorter list and calls dest.onChildChanged for each
	 * pair of exactly the same runtime class; grandchildren are not visited here, and a null
	 * argument does nothing.
	 */
	public static void copyNodeState(SceneNode src, SceneNode dest) {
		if (src != null && dest != null) {
			for(int i = 0; i < src.children.size() && i < dest.children.size(); ++i) {
				SceneNode srcChild = (SceneNode)src.children.get(i);
				SceneNode destChild = (SceneNode)dest.children.get(i);
				if (srcChild != null && destChild != null && srcChild.getClass().equals(destChild.getClass())) {
					dest.onChildChanged(srcChild, destChild);
				}
			}

		}
	}

	/**
	 * isAssignableFrom also matches subclasses; nodes are added in pre-order with the start node
	 * included.
	 */
	private void collectNodesOfType(SceneNode node, Class nodeType, ArrayList collector) {
		if (nodeType.isAssignableFrom(node.getClass())) {
			collector.add(node);
		}

		for(int i = 0; i < node.children.size(); ++i) {
			this.collectNodesOfType((SceneNode)node.children.get(i), nodeType, collector);
		}

	}

	private void collectNodesWithComponent(SceneNode node, Class componentType, ArrayList collector) {
		if (node.getComponent(componentType) != null) {
			collector.add(node);
		}

		for(int i = 0; i < node.children.size(); ++i) {
			this.collectNodesWithComponent((SceneNode)node.children.get(i), componentType, collector);
		}

	}

	public final SceneNode pickNodeAt(int x, int y) {
		// Only input elements are candidates; null when there is no root or nothing is hit.
		return this.rootNode == null ? null : this.pickNode(this.rootNode, x, y, true);
	}

	public final SceneNode findNode(String name) {
		return this.rootNode == null ? null : this.findNodeByNameIn(this.rootNode, name);
	}

	public final FrustumPlanes getClipArea() {
		return this.clipArea;
	}

	/**
	 * Null without a root, otherwise a new list that may be empty.
	 */
	public final ArrayList getNodesOfType(Class nodeType) {
		ArrayList result = null;
		if (this.rootNode != null) {
			result = new ArrayList();
			this.collectNodesOfType(this.rootNode, nodeType, result);
		}

		return result;
	}

	public final void dispatchCharPressed(char key) {
		for(int i = 0; i < this.inputListeners.size(); ++i) {
			((InputHandler)this.inputListeners.get(i)).onKeyPressed(key);
		}

	}

	public final void setRenderMode(int mode) {
		this.renderMode = mode;
	}

	/**
	 * Null listeners and listeners already in the chosen list, compared by identity, are ignored;
	 * one listener can still be in both lists.
	 */
	public final void addInputListener(InputHandler listener, boolean receiveGlobalInputEvents) {
		if (listener != null) {
			ArrayList targetList = null;
			if (receiveGlobalInputEvents) {
				targetList = this.globalInputListeners;
			} else {
				targetList = this.inputListeners;
			}

			for(int i = 0; i < targetList.size(); ++i) {
				if ((InputHandler)targetList.get(i) == listener) {
					return;
				}
			}

			targetList.add(listener);
		}

	}

	public final void setCamera(Camera camera) {
		this.camera = camera;
	}

	public final void setAmbientColor(Color4 ambientColor) {
		this.ambientColor = ambientColor;
	}

	/**
	 * currentPass is set before each group so that nodes can ask getCurrentPass which pass they
	 * are drawn in. Lights are drawn near to far, transparent nodes far to near.
	 */
	public final void render(Renderer renderer, Drawable picker) {
		// The camera draws first, and its world translation becomes the sort origin for lights and
		// transparent nodes.
		this.currentPass = 3;
		if (this.camera != null) {
			this.camera.render(renderer);
			this.cameraPosition = this.camera.worldTransform.getTranslation();
		}

		this.currentPass = 1;

		int i;
		for(i = 0; i < this.updateNodes.size(); ++i) {
			((SceneNode)this.updateNodes.get(i)).render(renderer);
		}

		this.currentPass = 2;
		// Ambient colour, fog and scale are pushed after the reset and before the lights, so every
		// later pass draws with them.
		renderer.reset();
		renderer.setAmbientColor(this.ambientColor);
		renderer.setFog(this.fogEnabled, this.fogDensity, this.fogColor);
		renderer.scaleX = this.scaleX;
		renderer.scaleY = this.scaleY;
		// Without a camera position, lights are drawn in insertion order.
		if (this.lightNodes.size() > 0) {
			// Collections.sort is stable, so lights at equal distance keep their registration
			// order.
			FrontToBackComparator sorter = new FrontToBackComparator(this, this.cameraPosition);
			if (this.cameraPosition != null) {
				Collections.sort(this.lightNodes, sorter);
			}

			for(i = 0; i < this.lightNodes.size(); ++i) {
				((SceneNode)this.lightNodes.get(i)).render(renderer);
			}
		}

		// The picker draws after the lights and before the frustum is built; prepareRender passes
		// null.
		if (picker != null) {
			picker.draw(renderer);
		}

		// Built from projection times view after the lights. It stays null when either
		// matrix or the camera position is missing, and getClipArea exposes it to the later
		// passes.
		FrustumPlanes clipArea = null;
		Matrix4 projectionMatrix = renderer.getProjectionMatrix();
		Matrix4 viewMatrix = renderer.getViewMatrix();
		if (projectionMatrix != null && viewMatrix != null && this.cameraPosition != null) {
			clipArea = new FrustumPlanes();
			clipArea.setFromMatrix(projectionMatrix.multiply(viewMatrix));
		}

		this.clipArea = clipArea;
		this.currentPass = 0;

		// Solid nodes draw in registration order and are the first to see the new clip area.
		for(i = 0; i < this.solidNodes.size(); ++i) {
			((SceneNode)this.solidNodes.get(i)).render(renderer);
		}

		this.currentPass = 5;
		if (this.transparentNodes.size() > 0) {
			// Transparent nodes draw after the solids, farthest first; ties keep registration
			// order.
			BackToFrontComparator sorter = new BackToFrontComparator(this, this.cameraPosition);
			if (this.cameraPosition != null) {
				Collections.sort(this.transparentNodes, sorter);
			}

			for(i = 0; i < this.transparentNodes.size(); ++i) {
				((SceneNode)this.transparentNodes.get(i)).render(renderer);
			}
		}

	}

	/**
	 * Key 2 and unknown keys drop the node, and key 3 feeds the light list, which render draws
	 * while currentPass is 2.
	 */
	public final void addToPass(SceneNode node, int pass) {
		switch(pass) {
		case 0:
			this.solidNodes.add(node);
			break;
		case 1:
			this.updateNodes.add(node);
			break;
		case 2:
		default:
			break;
		case 3:
			this.lightNodes.add(node);
			break;
		case 4:
			this.finalNodes.add(node);
			break;
		case 5:
			this.transparentNodes.add(node);
			break;
		case 6:
			this.deferredNodes.add(node);
		}

	}

	/**
	 * A true flag selects globalInputListeners. Listeners are asked in registration order and the
	 * first one to return true stops delivery to the rest; the third argument is always 0.
	 */
	public final boolean dispatchMousePress(int x, int y, int mouseButton, boolean requireInput) {
		boolean wasConsumed = false;
		ArrayList targetList = null;
		if (requireInput) {
			targetList = this.globalInputListeners;
		} else {
			targetList = this.inputListeners;
		}

		for(int i = 0; i < targetList.size(); ++i) {
			if (((InputHandler)targetList.get(i)).onMouseDown(x, y, 0, mouseButton)) {
				wasConsumed = true;
				break;
			}
		}

		return wasConsumed;
	}

	/**
	 * Stores the renderer for picking and returns whether a frame is due. A trigger resets
	 * redrawCount and returns true; the next idle call raises the count to 1 and still returns
	 * true, and the calls after that return false.
	 */
	public final boolean update(Renderer renderer) {
		this.renderer = renderer;
		boolean needsRedraw = true;
		// Zero marks the start time as unset, so it is captured once.
		if (this.frameStartTime == 0) {
			this.frameStartTime = Clock.getTime();
		}

		boolean sceneChanged = false;
		if (this.delayedRemovals.size() != 0) {
			int currentTime = Clock.getTime();

			// the index only advances when no entry was removed at it
			int i = 0;
			while (i < this.delayedRemovals.size()) {
				DelayedRemoval delayedRemoval = (DelayedRemoval)this.delayedRemovals.get(i);
				// The comparison is strict: an entry due at 1000 goes on the first update that
				// reads 1001 or later.
				if (delayedRemoval.removeAtTime < currentTime) {
					if (delayedRemoval.node.parent != null) {
						delayedRemoval.node.parent.removeChild(delayedRemoval.node);
					}

					this.delayedRemovals.remove(i);
					if (this.sceneGraph != null && delayedRemoval.node.nodeLink != null) {
						this.sceneGraph.removeChild(delayedRemoval.node.nodeLink);
					}

					sceneChanged = true;
				} else {
					++i;
				}
			}
		}

		if (this.rootNode.process(this, Clock.getTime())) {
			sceneChanged = true;
		}

		boolean yetNeedsRedraw;
		// Without a camera the view always counts as changed.
		if (this.camera == null) {
			yetNeedsRedraw = true;
		} else {
			Matrix4 currentProjectionMatrixCopy = new Matrix4(false);
			this.camera.projection.copyTo(currentProjectionMatrixCopy);
			currentProjectionMatrixCopy = currentProjectionMatrixCopy.multiply(this.camera.view);
			if (!currentProjectionMatrixCopy.isEqualTo(this.cachedTransform)) {
				yetNeedsRedraw = true;
			} else {
				yetNeedsRedraw = false;
			}
		}

		// markRedraw and the scripting interface's needsRedraw force a redraw in every render
		// mode.
		if (this.redrawRequested || this.renderMode == 0 && yetNeedsRedraw || this.renderMode == 1 && (yetNeedsRedraw || sceneChanged) || this.renderMode == 2 || ScriptingInterface.getScriptingInterface().needsRedraw()) {
			this.redrawCount = 0;
			this.redrawRequested = false;
		} else if (this.redrawCount <= 0) {
			++this.redrawCount;
		} else {
			needsRedraw = false;
		}

		return needsRedraw;
	}

	public final int getCurrentPass() {
		return this.currentPass;
	}

	public final ArrayList getNodesWithComponent(Class componentType) {
		ArrayList result = null;
		if (this.rootNode != null) {
			result = new ArrayList();
			this.collectNodesWithComponent(this.rootNode, componentType, result);
		}

		return result;
	}

	public final void dispatchCharReleased(char key) {
		for(int i = 0; i < this.inputListeners.size(); ++i) {
			((InputHandler)this.inputListeners.get(i)).onKeyReleased(key);
		}

	}

	/**
	 * Draws one frame in this order: fresh pass lists, the root's updateNode, deferred nodes,
	 * render without a picker, final nodes, then caching projection times view for update. The
	 * lists are reset before updateNode, so anything registered through addToPass lands in this
	 * frame's lists.
	 */
	public final void prepareRender(Renderer renderer) {
		this.solidNodes = new ArrayList();
		this.transparentNodes = new ArrayList();
		this.updateNodes = new ArrayList();
		this.lightNodes = new ArrayList();
		this.deferredNodes = new ArrayList();
		this.finalNodes = new ArrayList();
		this.rootNode.updateNode(this);
		// Cleared so that passes drawn before render builds the frustum see null rather than the
		// last frame's planes.
		this.clipArea = null;

		for(int i = 0; i < this.deferredNodes.size(); ++i) {
			this.currentPass = 6;
			((SceneNode)this.deferredNodes.get(i)).render(renderer);
		}

		this.render(renderer, (Drawable)null);
		this.currentPass = 4;

		for(int i = 0; i < this.finalNodes.size(); ++i) {
			((SceneNode)this.finalNodes.get(i)).render(renderer);
		}

		if (this.camera != null) {
			this.camera.projection.copyTo(this.cachedTransform);
			this.cachedTransform = this.cachedTransform.multiply(this.camera.view);
		}

	}

	public final boolean dispatchMouseRelease(int x, int y, int mouseButton, boolean requireInput) {
		boolean wasConsumed = false;
		ArrayList targetList = null;
		if (requireInput) {
			targetList = this.globalInputListeners;
		} else {
			targetList = this.inputListeners;
		}

		for(int i = 0; i < targetList.size(); ++i) {
			if (((InputHandler)targetList.get(i)).onMouseUp(x, y, 0, mouseButton)) {
				wasConsumed = true;
				break;
			}
		}

		return wasConsumed;
	}

	/**
	 * Null until the first update call.
	 */
	public final Renderer getRenderer() {
		return this.renderer;
	}

	/**
	 * Every non-global listener receives keyCode through onScroll.
	 */
	public final void dispatchKeyDown(int keyCode) {
		for(int i = 0; i < this.inputListeners.size(); ++i) {
			((InputHandler)this.inputListeners.get(i)).onScroll(keyCode);
		}

	}

	/**
	 * Drags go through onDrag, with the same list choice and first-true stop as
	 * dispatchMousePress.
	 */
	public final boolean dispatchMouseMove(int x, int y, int mouseButton, boolean requireInput) {
		boolean wasConsumed = false;
		ArrayList targetList = null;
		if (requireInput) {
			targetList = this.globalInputListeners;
		} else {
			targetList = this.inputListeners;
		}

		for(int i = 0; i < targetList.size(); ++i) {
			if (((InputHandler)targetList.get(i)).onDrag(x, y, mouseButton)) {
				wasConsumed = true;
				break;
			}
		}

		return wasConsumed;
	}

	public final Camera getCamera() {
		return this.camera;
	}

	public final void markRedraw() {
		this.redrawRequested = true;
	}

	public final int getStartTime() {
		return this.frameStartTime;
	}

	public final SceneNode getRootNode() {
		return this.rootNode;
	}

	/**
	 * Tries up to 1000 random ids in 10..10009, and each try runs a full tree search; Math.random
	 * 0.12345 gives 1234 + 10 = 1244. Returns -1 when every try is already taken.
	 */
	public final int generateFreeId() {
		for(int i = 0; i < 1000; ++i) {
			int id = (int)(Math.random() * 10000.0);
			SceneNode node = this.findNodeById(id + 10);
			if (node == null) {
				return id + 10;
			}
		}

		return -1;
	}

	/**
	 * The node goes in a later update once the clock passes now plus msecs; a very large msecs can
	 * overflow int and make the node due at once.
	 */
	public final void scheduleRemoval(SceneNode node, int msecs) {
		DelayedRemoval rem = new DelayedRemoval(this);
		rem.node = node;
		rem.removeAtTime = Clock.getTime() + msecs;
		this.delayedRemovals.add(rem);
	}

	public final SceneNode findNodeById(int nodeId) {
		return this.rootNode == null ? null : this.findNodeByIdIn(this.rootNode, nodeId);
	}

	/**
	 * Pre-order search in which the first node with a matching nodeId wins, so a duplicate id
	 * hides later nodes.
	 */
	public final SceneNode findNodeByIdIn(SceneNode node, int nodeId) {
		SceneNode result = null;
		if (node.nodeId == nodeId) {
			result = node;
		} else {
			for(int i = 0; i < node.children.size(); ++i) {
				result = this.findNodeByIdIn((SceneNode)node.children.get(i), nodeId);
				if (result != null) {
					break;
				}
			}
		}

		return result;
	}
}
