/*
 * Runnable that calls cancelCall on its NavigatorAccountCancelableListener when it runs. That
 * listener reports a login error only if no reply has arrived yet.
 */
package com.lornetra.talriLia.appointment;

	class NavigatorAccountCancelRunnable implements Runnable {
		
		final NavigatorAccountCancelableListener cancelable;
		final AppointmentSettingHelper helper;
		
		NavigatorAccountCancelRunnable(AppointmentSettingHelper helper, NavigatorAccountCancelableListener jsonListener) {
			this.helper = helper;
			this.cancelable = jsonListener;
		}
		
		@Override
		public void run() {
			cancelable.cancelCall();
		}
	}
