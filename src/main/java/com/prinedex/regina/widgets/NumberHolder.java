/*
 * Builds a three-panel display whose panels fold about a horizontal axis as the holder scrolls,
 * with the middle slot as head. locateObject turns a slot position into a rotation, y and z
 * offsets and a light-to-dark shading through setShadow. Position 0 is flat and fully lit; beyond
 * ±0.4 a panel folds to ±90 degrees and is hidden. onSetDrawOrder draws the head panel last so it
 * covers the folding neighbors.
 */
package com.prinedex.regina.widgets;

import android.content.res.Resources;
import android.util.Log;
import android.util.SparseIntArray;

import com.prinedex.tiffany.world.TFObject;
import com.prinedex.tiffany.world.TFShadowPanel;
import com.prinedex.tiffany.world.TFSimpleHolder;

public class NumberHolder extends TFSimpleHolder {

	public static String TAG = "NumberHolder";

    private float mPanelWidth;
    private float mPanelHeight;
    
    public NumberHolder() {
    	this(1.0f, 1.0f );
    }
    
    public NumberHolder(float width, float height) {
        mPanelWidth = width;
        mPanelHeight = height;
        
        // One panel per slot; setInitialImage later fills the slot 0 panel.
        for (int i = 0; i < 3; i++) {
            TFShadowPanel panel = new TFShadowPanel(mPanelWidth, mPanelHeight, 1, 1);
            panel.mDescription = "NumberHolder Panel";
            panel.setBackFaceVisibility(false);
            panel.banChiselFringe(false);
            
            // RGBA for the four vertices: the first two are white, the last two black, all opaque;
            // setShadow rewrites these per frame.
            panel.setMeshColor(new float[] { 1, 1, 1, 1, 
                                             1, 1, 1, 1, 
                                             0, 0, 0, 1, 
                                             0, 0, 0, 1 });
            panel.setMeshVertex(new float[] { 0, 0, 0, 
                                              1, 0, 0, 
                                              0, 1, 0, 
                                              1, 1, 0 });
            
            panel.attachTo(this);
        }
        // Slot 1 is the middle of the three, matching getHeadSlotIndex for more than one slot.
        setHeadSlotIndex(1);
    }

    /**
     * Only the slot 0 panel gets the image; the cast requires that slot to hold a TFShadowPanel.
     */
    public void setInitialImage(Resources res, int nLanguageResourceID) {
        TFShadowPanel pa = (TFShadowPanel)getObjectInSlot(0);
        pa.setImageResource(0, res, nLanguageResourceID);
    }
    
    /**
     * Position 0 puts leftShadow on vertices 0–1 and rightShadow on vertices 2–3, and position 1
     * swaps them. Any other value leaves RGB untouched and only sets alpha. The vertex array is
     * written back unchanged.
     */
    private void setShadow(TFShadowPanel panel, float position, float leftShadow, 
            float rightShadow, float alpha) {
		
		float[] vertex = panel.getVertex();
		float[] color = panel.getMeshColor();
		
		if (position == 0.0f) {
			color[2] = leftShadow;
			color[1] = leftShadow;
			color[0] = leftShadow;
			color[6] = leftShadow;
			color[5] = leftShadow;
			color[4] = leftShadow;
			
			color[10] = rightShadow;
			color[9] = rightShadow;
			color[8] = rightShadow;
			color[14] = rightShadow;
			color[13] = rightShadow;
			color[12] = rightShadow;
		}
		else if (position == 1.0f) {
			color[2] = rightShadow;
			color[1] = rightShadow;
			color[0] = rightShadow;
			color[6] = rightShadow;
			color[5] = rightShadow;
			color[4] = rightShadow;
			
			color[10] = leftShadow;
			color[9] = leftShadow;
			color[8] = leftShadow;
			color[14] = leftShadow;
			color[13] = leftShadow;
			color[12] = leftShadow;
		}
		
		color[15] = alpha;
		color[11] = alpha;
		color[7] = alpha;
		color[3] = alpha;
		
		panel.setMeshVertex(vertex);
		panel.setMeshColor(color);
	}
    
    @Override
    protected float getModelPosition(int slotIndex) {
        
        float modelPosition = 0.0f;
        
        // Slot -1 gives -1.0, slot 0 gives -0.5 and slot 2 gives 0.5; slot 1, the head, and any
        // other index keep 0.
        switch (slotIndex) {
        case -1:
            modelPosition = -1.0f;
            break;
        case 0:
            modelPosition = -0.5f;
            break;
        case 2:
            modelPosition = 0.5f;
            break;
        }
        
        return modelPosition;
    }
    
    
    
    /* (non-Javadoc)
     * @see com.prinedex.tiffany.world.TFSimpleHolder#locateObject(com.prinedex.tiffany.world.TFObject, float, int)
     */
    @Override
    protected void locateObject(TFObject obj, float slotPosition,
            int slotIndex) {
        float y = 0;
        float z = 0;
        float rotateAngle = 0;
        if (slotPosition == 0) {
        	rotateAngle = 0.0f;
            y = 0;
            z = 0;
            setShadow((TFShadowPanel)obj, 0, 1, 1, 1);
            obj.setVisibility(true);
        }
        else if (slotPosition > 0) {
        	// From 0.4 on the panel is folded flat at -90 degrees, black, transparent and hidden,
        	// about half a panel height up and one height back.
        	if (slotPosition >= 0.4f) {
        		rotateAngle = -90.0f;
                y = (float) (mPanelHeight * 0.5 * (slotPosition < 0 ? - 1 : 1) 
                      + mPanelHeight * Math.cos((rotateAngle * Math.PI / 180.0f)) * 0.5 * (slotPosition > 0 ? - 1 : 1));
                z = -mPanelHeight;
                setShadow((TFShadowPanel)obj, 1, 0, 0, 0);
                obj.setVisibility(false);
        	}
            else {
                // Angle = -acos(1 - 2p), so y works out to p * height and z to -0.5 * height *
                // |sin(angle)|. For example, p = 0.25 gives -60 degrees, y = 0.25h and z ≈
                // -0.433h.
                rotateAngle = (float) -(Math.acos(1 - slotPosition / 0.5f) * 180 / Math.PI);
                y = (float) (mPanelHeight * 0.5 * (slotPosition < 0 ? - 1 : 1) 
                      + mPanelHeight * Math.cos((rotateAngle * Math.PI / 180.0f)) * 0.5 * (slotPosition > 0 ? - 1 : 1));
                z = (float) (- 0.5 * mPanelHeight * Math.sin((rotateAngle * Math.PI / 180.0f)) * (rotateAngle < 0 ? -1 : 1));
                // Shade 1 - sin(p * π), e.g. ≈ 0.29 at p = 0.25, darkens the far edge as the panel
                // tilts.
                setShadow((TFShadowPanel)obj, 1, (float)(1 - Math.sin(slotPosition / 0.5f * Math.PI / 2.0)), 1, 1);
                obj.setVisibility(true);
            }
        }
        else {
        	// The mirror case for negative positions: +90 degrees, folded away and hidden from
        	// -0.4 down.
        	if (slotPosition <= -0.4f) {
        		rotateAngle = 90.0f;
                y = (float) (mPanelHeight * 0.5 * (slotPosition < 0 ? - 1 : 1) 
                      + mPanelHeight * Math.cos((rotateAngle * Math.PI / 180.0f)) * 0.5 * (slotPosition > 0 ? - 1 : 1));
                z = -mPanelHeight;
                setShadow((TFShadowPanel)obj, 0, 0, 0, 0);
                obj.setVisibility(false);
        	}
        	else {
                // Angle = acos(1 + 2p), positive, so y again equals p * height and z = -0.5 *
                // height * sin(angle).
                rotateAngle = (float) (Math.acos((0.5 + slotPosition) / 0.5f) * 180 / Math.PI);
                y = (float) (mPanelHeight * 0.5 * (slotPosition < 0 ? - 1 : 1) 
                      + mPanelHeight * Math.cos((rotateAngle * Math.PI / 180.0f)) * 0.5 * (slotPosition > 0 ? - 1 : 1));
                z = (float) (- 0.5 * mPanelHeight * Math.sin((rotateAngle * Math.PI / 180.0f)) * (rotateAngle < 0 ? -1 : 1));
                // Adding a negative sine gives the same darkening as the positive side, applied
                // with orientation 0.
                setShadow((TFShadowPanel)obj, 0, (float)(1 + Math.sin(slotPosition / 0.5f * Math.PI / 2.0)), 1, 1);
                obj.setVisibility(true);
        	}	
            
        }
             
        obj.locate(0, y, z);
        obj.look(0, rotateAngle);
        Log.d(TAG, "[locateObject() slotIndex=" + slotIndex + "]" 
        		+ "slotPosition=" + slotPosition 
        		+ ", rotateAngle=" + rotateAngle);
        Log.d(TAG, "[locateObject()]y=" + y + ", z=" + z);
    }
    
    @Override
    protected void onSetDrawOrder(SparseIntArray drawOrder, int headModelIndex) {
        // Order: slots before the head in ascending order, then slots after it from the last one
        // down, then the head. With three slots and head 1: slot 0, slot 2, slot 1.
        int order = 0;
        int slotCount = getSlotCount();
        for (int i = 0;i < getHeadSlotIndex();i++) {
            drawOrder.put(i, order++);
        }
        
        for (int i = slotCount - 1;i > getHeadSlotIndex();i--) {
            drawOrder.put(i, order++);
        }
        
        // The head gets an order only when at least one slot exists.
        if (slotCount > 0)
        {
            drawOrder.put(getHeadSlotIndex(), order++);
        }
    }
    
    @Override
    protected void onAddModel(TFObject obj, int slotIndex) {
        
    }
    
    @Override
    protected void onRemoveModel(TFObject obj, int slotIndex) {
        
    }

    @Override
    public int getHeadSlotIndex(int slotCount) {
    	// Zero or one slot puts the head at 0; otherwise it is the middle slot 1.
    	return slotCount <= 1 ? 0 : 1;
    }
	@Override
	protected float calcTouchVectorMagnitude(float[] touchDirectionVector,
			int passedTickRows) {
		
		// Magnitude is the negated difference between entries 5 and 1 of the direction vector.
		return -(touchDirectionVector[5] - touchDirectionVector[1]);
	}
}
