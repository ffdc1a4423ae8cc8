package com.prinedex.regina;

import android.content.ComponentName;
import android.content.Intent;

import java.util.Objects;

/**
 * One launchable activity of the app list: its label and its launch intent. Two instances are
 * equal when their intents name the same component.
 */
public class AppInfo {
	public CharSequence title;
	public Intent intent;

	public void setActivity(ComponentName className, int launchFlags) {
		intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(className);
		intent.setFlags(launchFlags);
	}

	private ComponentName getComponent() {
		return intent == null ? null : intent.getComponent();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof AppInfo))
			return false;
		return Objects.equals(getComponent(), ((AppInfo) o).getComponent());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getComponent());
	}
}
