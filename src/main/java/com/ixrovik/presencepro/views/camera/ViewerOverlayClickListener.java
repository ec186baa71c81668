/*
 * Hides the clicked view and saves a setting that turns the viewer overlay off.
 */
package com.ixrovik.presencepro.views.camera;

import android.view.View;

import com.ixrovik.presencepro.PPApp;

class ViewerOverlayClickListener implements View.OnClickListener {
	@Override
	public void onClick(View mView) {
		mView.setVisibility(View.GONE);
		PPApp.settings.setShowViewerOverlay(false);
	}
}
