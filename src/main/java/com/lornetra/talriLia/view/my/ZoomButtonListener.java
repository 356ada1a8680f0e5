/*
 * Click handler that passes each button click to the ImageViewZoom it was built with, by calling
 * onZoomButtonClicked on it.
 */
package com.lornetra.talriLia.view.my;

import android.view.View;

class ZoomButtonListener implements View.OnClickListener {
	final MyInsurance insurance;
	final ImageViewZoom imageZoom;

	ZoomButtonListener(MyInsurance insurance, ImageViewZoom zoom) {
		this.insurance = insurance;
		this.imageZoom = zoom;
	}

    @Override
    public void onClick(View v) {
        imageZoom.onZoomButtonClicked();
    }	
};
