/*
 * Creates and resizes TFPanel objects. Every integer size from the launcher is converted into 3D
 * units with RUtils.convertTo3DSize before it reaches a constructor or morph. One instance is
 * stored statically: createPanelMaker must run before getInstance, and calling it again replaces
 * the earlier instance.
 */
package com.prinedex.regina;

import android.util.Log;

import com.prinedex.tiffany.world.TFCustomPanel;
import com.prinedex.tiffany.world.TFPanel;
import com.prinedex.tiffany.world.TFWorld;

/** <pre>
 * PanelMaker.createPanelMaker(this, ...)
 * PanelMaker panelMaker = PanelMaker.getInstance();
 * panelMaker.createPanel(..);
 * </pre>
 * 
 */
public class PanelMaker {

	private static final String TAG = "PanelMaker";
	
    private ReginaLauncher mReginaLauncher;
    private TFWorld mWorld;
    private static PanelMaker mInstance;
    
    private PanelMaker(ReginaLauncher launcher, TFWorld world) {
        mReginaLauncher = launcher;
        mWorld = world;
    }

    
    public static void createPanelMaker(ReginaLauncher launcher, TFWorld world) {
    	mInstance = new PanelMaker(launcher, world);
    }
    
    /**
     * Returns null and logs an error if createPanelMaker has not been called, so callers must
     * check the result.
     */
    public static PanelMaker getInstance() {
    	
    	if (mInstance != null)
    		return mInstance;
    	else
    		Log.e(TAG, "Panel Maker Not Create");
    	
    	return null;
    }

    public TFPanel createPanel(int width, int height) {
    	float new_width = RUtils.convertTo3DSize(mReginaLauncher, width);
    	float new_height = RUtils.convertTo3DSize(mReginaLauncher, height);
    	
    	return new TFPanel(new_width, new_height);
    }
    
    public TFCustomPanel createCustomPanel(int width, int height) {
    	float new_width = RUtils.convertTo3DSize(mReginaLauncher, width);
    	float new_height = RUtils.convertTo3DSize(mReginaLauncher, height);
    	
    	return new TFCustomPanel(new_width, new_height);
    }
    
    /**
     * Both target sizes go through the same conversion used when panels are created, then they are
     * passed to panel.morph together with time.
     */
    public void morphPanelSize(TFPanel panel, int new_width, int new_height, long time) {
    	float width = RUtils.convertTo3DSize(mReginaLauncher, new_width);
    	float height = RUtils.convertTo3DSize(mReginaLauncher, new_height);
    	
    	panel.morph(width, height, time); 
    }
}
