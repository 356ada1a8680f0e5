/*
 * Runnable that cancels the call tracked by its CancelableListener when it runs. It can thus be
 * scheduled to stop a request that has not answered yet.
 */
package com.lornetra.talriLia.appointment;

	class CancelableCallRunnable implements Runnable {
		
		final AppointmentSettingHelper helper;
		final CancelableListener jsonListener;
		
		CancelableCallRunnable(AppointmentSettingHelper helper, CancelableListener jsonListener) {
			this.helper = helper;
			this.jsonListener = jsonListener;
		}
		
		@Override
		public void run() {
			jsonListener.cancelCall();
		}
	}
