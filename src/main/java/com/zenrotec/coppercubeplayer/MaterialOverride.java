/*
 * Behavior that assigns one texture to the materials of a target scene node, which is either the
 * node it runs on or a node looked up by id. An Overlay2D target has its texture replaced instead
 * of its materials.
 */
package com.zenrotec.coppercubeplayer;

/**
 * MaterialOverride behavior.
 */
public final class MaterialOverride extends Behavior {
    /**
     * 0 replaces the texture of every material slot, 1 replaces only slot slotIndex; any other
     * value changes nothing.
     */
    public int mode;
    /**
     * Id of the node to retarget when targetIsSelf is false; -1 means no target.
     */
    public int sourceIndex;
    public boolean targetIsSelf;
    public Texture material;
    public int slotIndex;

    @Override
    public final Behavior copyFor(int oldId, int newId) {
        MaterialOverride behavior = new MaterialOverride();
        behavior.mode = mode;
        behavior.sourceIndex = sourceIndex;
        behavior.targetIsSelf = targetIsSelf;
        behavior.material = material;
        behavior.slotIndex = slotIndex;

        if (behavior.sourceIndex == oldId)
            behavior.sourceIndex = newId;

        return behavior;
    }

    @Override
    public final void apply(SceneNode node, SceneManager manager) {
        // With a null node or manager, nothing happens.
        if (node != null && manager != null) {
            SceneNode source = null;

            if (targetIsSelf)
                source = node;
            else if (sourceIndex != -1)
                source = manager.findNodeById(sourceIndex);

            if (source != null) {
                Overlay2D overlay = null;
                if (source instanceof Overlay2D) {
                    overlay = (Overlay2D) source;
                }

                if (overlay != null) {
                    overlay.texture = material;
                } else {
                    int count = source.getMaterialCount();


                    if (mode == 0) {
                        for (int i = 0; i < count; i++) {
                            source.getMaterial(i).material = material;
                        }
                    } else if (mode == 1) {
                        // Only this path checks the returned state for null.
                        RenderState state = source.getMaterial(slotIndex);
                        if (state != null)
                            state.material = material;
                    }
                }
            }
        }
    }
}
