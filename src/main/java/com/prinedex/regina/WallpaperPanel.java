/*
 * A TFPanel subclass whose constructors pass the width, the height and an optional world or holder
 * to TFPanel; only the ReginaLauncher constructor stores a launcher reference, and the others
 * leave it null.
 */
package com.prinedex.regina;

import com.prinedex.tiffany.world.TFHolder;
import com.prinedex.tiffany.world.TFPanel;
import com.prinedex.tiffany.world.TFWorld;

public class WallpaperPanel extends TFPanel{
	private ReginaLauncher mReginaLauncher;
	
	public WallpaperPanel() {
		
	}

	public WallpaperPanel(ReginaLauncher reginaLauncher, float width, float height) {
		super(width, height);
		mReginaLauncher = reginaLauncher;
	}

	public WallpaperPanel(TFWorld world, float width, float height) {
		super(world, width, height);
	}

	public WallpaperPanel(TFHolder holder, float width, float height) {
		super(holder, width, height);
	}
}
