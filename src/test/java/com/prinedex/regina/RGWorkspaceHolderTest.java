/*
 * Checks the workspace holder's three slots right after start: slot 0 holds the workspace before
 * the current one at location -1, slot 1 the current one at 0, and slot 2 the next one at 1.
 */
package com.prinedex.regina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.prinedex.tiffany.world.TFHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RGWorkspaceHolderTest {
	@Test
	public void currentWorkspaceSitsInTheMiddleSlotWithItsNeighboursBeside() {
		ElementLocator locator = Hand.start().get().getElementLocator();
		TFHolder holder = locator.getWorkspaceHolder();
		int current = locator.getCurrentWorkspaceIndex();
		assertSame(locator.getCurrentWorkspace(), holder.getObjectInSlot(1));
		assertEquals(0f, holder.getObjectInSlot(1).getLocation(0), 0f);
		assertSame(locator.getWorkspace(current - 1), holder.getObjectInSlot(0));
		assertEquals(-1f, holder.getObjectInSlot(0).getLocation(0), 0f);
		assertSame(locator.getWorkspace(current + 1), holder.getObjectInSlot(2));
		assertEquals(1f, holder.getObjectInSlot(2).getLocation(0), 0f);
	}
}
