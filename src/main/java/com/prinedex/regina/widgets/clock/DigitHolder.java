/*
 * Holds three shaded panels in slots around a head slot: the head panel faces the viewer while its
 * neighbours are tilted, pushed back and darkened. getModelPosition gives each slot a position,
 * and locateObject turns that position into a tilt angle, y and z offsets, edge shading and
 * visibility. onSetDrawOrder draws the head panel last, and touch and selection events are passed
 * on to three optional listeners.
 */
package com.prinedex.regina.widgets.clock;

import android.content.res.Resources;
import android.util.SparseIntArray;

import com.prinedex.tiffany.world.TFModel;
import com.prinedex.tiffany.world.TFObject;
import com.prinedex.tiffany.world.TFShadowPanel;
import com.prinedex.tiffany.world.TFSimpleHolder;
import com.prinedex.tiffany.world.TFWorld;

public class DigitHolder extends TFSimpleHolder {
	public static String		TAG = DigitHolder.class.getSimpleName();
	
	private OnModelSelectListner	mOnModelSelectListner;
	private OnHandleUpListener 		mOnHandleUpListener;
	private OnHandleDownListener 	mOnHandleDownListener;
    private float 		mPanelWidth;
    private float 		mPanelHeight;

	/**
	 * Passes the model and face on when a listener is set, and returns false whether or not one
	 * is.
	 */
	TFWorld.OnSelectListener	mOnSelectListener = new TFWorld.OnSelectListener() {
		@Override
		public boolean onSelected(TFModel model, int face) {
			if (mOnModelSelectListner != null)
    			mOnModelSelectListner.OnModelSelectListener(model, face);	
			return false;
		}		
	};

    public DigitHolder() {
        this(1.0f, 1.0f);
    }

    public DigitHolder(float panelWidth, float panelHeight) {
        mPanelWidth = panelWidth;
        mPanelHeight = panelHeight;

        // Three panels are attached, and setHeadSlotIndex(1) below makes the middle of slots 0 to
        // 2 the head.
        for (int i = 0; i < 3; i++) {
            // Start creating models.
            // Create a new panel.
            TFShadowPanel panel = new TFShadowPanel(mPanelWidth, mPanelHeight, 1, 1);
            panel.banChiselFringe(false);

            // Set mesh color.
            float vc[] = {
            		1f, 1f, 1f, 1.0f,
            		1f, 1f, 1f, 1.0f,
            		0f, 0f, 0f, 1.0f,
            		0f, 0f, 0f, 1.0f,
             };
            panel.setMeshColor(vc);

            // Set mesh vertex.
            float vv[] = {
                    0.0f, 0.0f, 0.0f,	// upper left
                    1.0f, 0.0f, 0.0f,	// upper right
                    0.0f, 1.0f, 0.0f,	// lower left
                    1.0f, 1.0f, 0.0f,	// lower right
            };
            panel.setMeshVertex(vv);
        	panel.attachTo(this);
            panel.setSelectListener(mOnSelectListener);
        }
        setHeadSlotIndex(1);
    }
    
    public void setInitialImage( Resources resource, int drawableRID 	){
    	// Slot 1 is the head slot set in the constructor, so the image goes on the face-on panel.
    	TFShadowPanel panel = (TFShadowPanel) this.getObjectInSlot(1);
    	panel.setImageResource( 0, resource, drawableRID );
    }
    
    /**
     * Rewrites the panel's vertex colors: edge 0 gives the top two vertices edgeBright and the
     * bottom two innerBright, edge 1 does the reverse, and any other edge value leaves RGB
     * unchanged; all four alphas become innerAlpha either way.
     */
    private void setShadow(TFShadowPanel panel, float edge, float edgeBright, float innerBright, float innerAlpha) {
        float vertex[] = panel.getVertex();
        float olddata[] = panel.getMeshColor();
        // The RGB of the first two vertices and of the last two vertices get
        // the edge or inner brightness, depending on which side the edge is.
        if (edge == 0.0f) {
            olddata[2] = edgeBright;
            olddata[1] = edgeBright;
            olddata[0] = edgeBright;
            olddata[6] = edgeBright;
            olddata[5] = edgeBright;
            olddata[4] = edgeBright;
            olddata[10] = innerBright;
            olddata[9] = innerBright;
            olddata[8] = innerBright;
            olddata[14] = innerBright;
            olddata[13] = innerBright;
            olddata[12] = innerBright;
        } else if (edge == 1.0f) {
            olddata[2] = innerBright;
            olddata[1] = innerBright;
            olddata[0] = innerBright;
            olddata[6] = innerBright;
            olddata[5] = innerBright;
            olddata[4] = innerBright;

            olddata[10] = edgeBright;
            olddata[9] = edgeBright;
            olddata[8] = edgeBright;
            olddata[14] = edgeBright;
            olddata[13] = edgeBright;
            olddata[12] = edgeBright;
        }
        // Alpha of all four vertices.
        olddata[15] = olddata[11] = olddata[7] = olddata[3] = innerAlpha;
        panel.setMeshVertex(vertex);
        panel.setMeshColor(olddata);
    }
    
    @Override
    protected float getModelPosition(int slot) {
        // Any slot not listed, including 1 and any slot above 2, falls to the default and sits at
        // 0.
        float pos;
        switch (slot) {
        case -1:
            // Slot fully out of view.
            pos = -1.0f;
            break;
        case 0:
            // Slot half a step before the head slot.
            pos = -0.5f;
            break;
        case 2:
            // Slot half a step after the head slot.
            pos = 0.5f;
            break;
        default:
            // The head slot sits at the centre.
            pos = 0.0f;
            break;
        }
        return pos;
    }

    @Override
    protected void locateObject(TFObject model, float pos, int slot) {
        float degree;
        float x = 0.0f;
        float y = 0.0f;
        float z = 0.0f;
        // Only positions strictly between -0.4 and 0.4 are visible; the resting -0.5 and 0.5 of
        // slots 0 and 2 fall in the hidden branches, turned 90 degrees and pushed back by the
        // panel height.
        if (pos == 0.0f) {
            // The slot is exactly on the zero position.
            degree = 0.0f;
            y = 0.0f;
            setShadow((TFShadowPanel) model, 0.0f, 1.0f, 1.0f, 1.0f);
			model.setVisibility(true);
        } else if (pos > 0.0f) {
            // The slot is somewhere in the right of the zero position.
            if (pos < 0.4f) {
                // For pos 0.25, acos(0.5) is 60 degrees, so degree is -60 and z =
                // -0.5*H*sin(-60°)*-1 ≈ -0.43H; the bottom edge darkens to 1 - sin(45°) ≈ 0.29.
                degree = (float) -(Math.acos(1.0f - pos / 0.5f) * 180.0f / Math.PI);
                z = (float) (-0.5f * mPanelHeight * Math.sin(Math.PI * degree / 180.0f)
                		* ((degree < 0) ? -1 : 1));
                setShadow((TFShadowPanel) model, 1.0f, 
                		(float) (1.0f - Math.sin(pos / 0.5f * Math.PI / 2.0f)), 1.0f, 1.0f);
				model.setVisibility(true);
            } else {
                degree = -90.f;
                z = -mPanelHeight;
                setShadow((TFShadowPanel) model, 1.0f, 0.0f, 0.0f, 0.0f);
				model.setVisibility(false);
            }
            // For pos > 0 this is 0.5H - 0.5H*cos(degree): 0.25H at degree -60 and 0.5H at -90.
            y = (float) (mPanelHeight * 0.5f * ((pos < 0.0f) ? -1 : 1)
            		+ mPanelHeight * Math.cos(Math.PI * degree / 180.0f) * 0.5f 
            		* ((pos > 0.0f) ? -1 : 1));
        } else {
            // The slot is somewhere in the left of the zero position.
            if (pos <= -0.4f) {
                degree = 90.0f;
                z = -mPanelHeight;
                setShadow((TFShadowPanel) model, 0.0f, 0.0f, 0.0f, 0.0f);
				model.setVisibility(false);
			} else {
                // Mirror of the right side: pos -0.25 gives acos(0.5) = 60 degrees, z ≈ -0.43H,
                // the top edge at 1 + sin(-45°) ≈ 0.29, and y = -0.5H + 0.25H = -0.25H.
                degree = (float) (Math.acos((0.5 + pos) / 0.5) * 180.0f / Math.PI);
                z = (float) (-0.5f * mPanelHeight * Math.sin(Math.PI * degree / 180.0f)
                		* ((degree < 0) ? -1 : 1));
                setShadow((TFShadowPanel) model, 0.0f, 
                		(float) (1.0f + Math.sin(pos / 0.5f * Math.PI / 2.0f)), 1.0f, 1.0f);
				model.setVisibility(true);
            }
            y = (float) (mPanelHeight * 0.5f * ((pos < 0.0f) ? -1 : 1)
            		+ mPanelHeight * Math.cos(Math.PI * degree / 180.0f) * 0.5f
            		* ((pos > 0.0f) ? -1 : 1));
        }
        model.locate(x, y, z);
        model.look(0.0f, degree);
    }

    
    @Override
    protected void onAddModel(TFObject modelToAdd, int slot) { }
    @Override
    protected void onRemoveModel(TFObject modelToRemove, int slot) { }

    @Override
    protected void onSetDrawOrder(SparseIntArray drawOrder, int modelIndex) {
        // Slots before the head get counters in ascending order, then slots after it from the last
        // one down, then the head; with three slots and head 1, slot 0 gets 0, slot 2 gets 1 and
        // slot 1 gets 2.
        int c = 0;
        int i;
        int slotCount = getSlotCount();
        for (i = 0; i < getHeadSlotIndex(); i++) {
            drawOrder.put(i, c++);
        }
        for (i = slotCount - 1; i > getHeadSlotIndex(); i--) {
            drawOrder.put(i, c++);
        }
        // The head slot is drawn last.
        if (slotCount > 0)
            drawOrder.put(getHeadSlotIndex(), c++);
    }

    @Override
    public int getHeadSlotIndex(int slotCount) {
        // Zero or one slot can only use index 0; any larger count gives 1, matching the
        // constructor.
        if (slotCount <= 1)
            return 0;
        else
            return 1;
    }

    @Override
    protected float calcTouchVectorMagnitude(float touchVector[], int tick) {
    	// Negated difference of entries 5 and 1; entry 1 at 2.0 and entry 5 at 5.0 give -3.0.
    	return -(touchVector[5] - touchVector[1]);
    }

    @Override
    protected void handleDown(TFModel model, int slot, float x, float y) {
    	// Listeners are told only after the base class has handled the press or release.
    	super.handleDown(model, slot, x, y);
    	if (mOnHandleDownListener != null)
    		mOnHandleDownListener.onHandleDown(this);
    }
    
    @Override
    protected void handleUp(TFModel model, float x, float y) {
    	super.handleUp(model, x, y);
    	if (mOnHandleUpListener != null)
    		mOnHandleUpListener.onHandleUp(this);
    }
    
    public void setOnModelSelectListener(OnModelSelectListner l) {
    	mOnModelSelectListner = l;
    }
    
    public void setOnHandleUpListener(OnHandleUpListener l) {
    	mOnHandleUpListener = l;
    }
    
    public void setOnHandleDownListener(OnHandleDownListener l) {
    	mOnHandleDownListener = l;
    }

	public interface OnModelSelectListner {
		public void OnModelSelectListener(TFModel model, int face);
	}
	
	public interface OnHandleUpListener {
		public void onHandleUp(DigitHolder holder);
	}
	
	public interface OnHandleDownListener {
		public void onHandleDown(DigitHolder holder);
	}

}
