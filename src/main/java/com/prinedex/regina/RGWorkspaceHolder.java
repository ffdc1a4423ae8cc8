/*
 * Lays workspaces side by side along the x axis in a holder with three slots, inertial movement
 * and auto-repositioning. Each object is placed at its index minus the head slot index, so the
 * head sits at 0 and its neighbours at -1 and +1.
 */
package com.prinedex.regina;

import com.prinedex.tiffany.world.TFObject;
import com.prinedex.tiffany.world.TFSimpleHolder;

public class RGWorkspaceHolder extends TFSimpleHolder {

	private static final String TAG = "RGWorkspaceHolder";
	
	private float mLength;
	private float mWorkspaceWidth;
	private ReginaLauncher mReginaLauncher;
	
	public RGWorkspaceHolder(ReginaLauncher activity, float workSpaceWidth) {
		this( activity, workSpaceWidth, false );
	}
	
	public RGWorkspaceHolder(ReginaLauncher activity, float workSpaceWidth, boolean isTerminal) {
		
		super( isTerminal );
		mDescription = "Actual Workspace Holder";
		mReginaLauncher = activity;

		mWorkspaceWidth = workSpaceWidth;
		// Three workspace widths: a width of 1 gives a length of 3.
		mLength = mWorkspaceWidth * 3f;

		addSlots( 3 );
		getMoveAnimation( ).setInertia( 1.25f );
		getMoveAnimation( ).setAutoRepositionMode( true, 100 );

	}

	@Override
	public int getHeadSlotIndex( int cnt ) {
		// With one object or none the head is slot 0; otherwise it is slot 1, the middle of three.
		return cnt <= 1 ? 0 : 1;
	}

	@Override
	protected void onAddModel( TFObject object, int modelIndex ) {
	}

	@Override
	protected void onRemoveModel( TFObject object, int modelIndex ) {
	}

	@Override
	protected float getModelPosition( int index ) {
		// With the head at 1, index 0 maps to -1 and index 2 maps to +1.
		return index - getHeadSlotIndex( );
	}

	@Override
	protected void locateObject( TFObject object, float pos, int index ) {
		object.locate( pos, 0, 0 );
	}

	@Override
	protected float calcTouchVectorMagnitude( float[] forceVector, int tickPassed ) {
		// Returning 0 means a touch adds no force to the move.
		return 0;
	}
	
	public int getCurrentWorkspaceIndex( ) {
		return getHeadItemIndex( );
	}
	
}
