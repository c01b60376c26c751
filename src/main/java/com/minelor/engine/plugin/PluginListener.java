/*
 * Callbacks a plugin receives on resume, pause, destroy and activity results; the last one returns
 * a boolean.
 */
package com.minelor.engine.plugin;

import android.content.Intent;

public interface PluginListener {
	public void onResume();
	public void onPause();
	public void onDestroy();
	public boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
