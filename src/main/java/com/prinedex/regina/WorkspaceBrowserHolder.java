/*
 * Places the objects of a cover-flow holder in a fanned row: the head slot stays flat and slides
 * sideways in proportion to its position, and the other slots are pushed out, leaned by an angle
 * that grows with distance, and moved back in depth. The two-argument locateObject turns each
 * object's slot position into a location and a facing, then calls the one-argument locateObject
 * hook for subclass adjustments. getModelPosition sets those positions as fractions of the slot
 * count measured from the head.
 */
package com.prinedex.regina;

import com.prinedex.tiffany.world.TFCoverFlow;
import com.prinedex.tiffany.world.TFObject;

public class WorkspaceBrowserHolder extends TFCoverFlow {

    /**
     * Depth scale: each object is moved to z = -1.2 * mDepth * |currPos|, so objects farther from
     * the center sit farther back on both sides.
     */
    protected float mDepth;

    public WorkspaceBrowserHolder(float thickness, float depth) {
        super(thickness);
        mDepth = depth;
        setTerminalHolder(false);
        setLeaningAngle(45.0f);
        getMoveAnimation().setAutoRepositionMode(false);
        setPriorAxis(1);
    }


    /* (non-Javadoc)
     * @see com.prinedex.tiffany.world.TFCoverFlow#locateObject(com.prinedex.tiffany.world.TFObject, float, int)
     */
    @Override
    protected void locateObject(TFObject obj, float slotPosition, int slotIndex) {
        float size = getLength();
        
        // Example with 5 slots: gap = 1/6.6 ≈ 0.152 of the length, gapSlot = 0.2, shrinkageSlot =
        // 0.76, shrinkageGap = 0.19.
        float gap = 1.0f/(1.6f + getSlotCount());
        float gapSlot = 1.0f / getSlotCount();
        float shrinkageSlot = 1.0f - 1.2f * gapSlot;
        float shrinkageGap = shrinkageSlot / (getSlotCount() - 1.0f);
        float absolutePosition = Math.abs(slotPosition);
        // Full lean is 1.5 times the holder's leaning angle, e.g. 67.5 degrees for 45.
        float leaningAngle = getLeaningAngle() * 1.5f;
        
        float currPos, currAngle;
        
        // The head object slides linearly, scaled by gap/gapSlot, and is never rotated.
        if (slotIndex == getHeadSlotIndex()) {
            currPos = absolutePosition * gap / gapSlot;
            currAngle = 0.0f;
        }
        else if (absolutePosition <= gapSlot / 2.0f + gapSlot * 0.1f) {
            currPos = gap / 2.0f + (absolutePosition - gapSlot / 2.0f) * gap * 0.8f / (gapSlot * 0.1f);
            currAngle = -leaningAngle * 0.5f * (absolutePosition - gapSlot / 2.0f) / (gapSlot * 0.1f);
        }
        else {
            // Outer zone continues at gap/shrinkageGap per unit of position; the angle ramps from
            // half to full lean over one shrinkageGap, then holds at full lean.
            currPos = (absolutePosition - (gapSlot / 2.0f + gapSlot * 0.1f)) * gap / shrinkageGap + gap / 2.0F + gap * 0.8f;
            
            if (absolutePosition > gapSlot / 2.0f + gapSlot * 0.1f + shrinkageGap)
                currAngle = -leaningAngle;
            else
                currAngle = -leaningAngle * 0.5f * (absolutePosition / shrinkageGap + 1.0f - (gapSlot / 2.0f + gapSlot * 0.1f) / shrinkageGap);
        }
        
        // Positions and angles are computed on the absolute value, then mirrored for objects left
        // of the head.
        if (slotPosition < 0.0f) {
            currPos *= -1.0f;
            currAngle *= -1.0f;
        }
        
        obj.locate(currPos * size, 
                   0, 
                   mDepth * currPos * 1.2f * (currPos < 0.0f ? 1 : -1));
        obj.look(currAngle, 0.0f);

        locateObject(obj);
    }

    protected void locateObject(TFObject obj) {}

    @Override
    protected float getModelPosition(int slotIndex) {
        // Offset from the head as a fraction of the slot count, e.g. slot 4 with head 2 of 5 slots
        // gives 0.4.
        return (float) (slotIndex - getHeadSlotIndex()) / getSlotCount();
    }
}
