/*
 * Callback for progress given as an amount out of a total, plus cancel and completion notices.
 */
package com.lornetra.talriLia.common.util;

public interface ProgressListener {

	void onPublishProgress( long amount, long total );
	void onProgressCancel() ;
	void onProgressComplete() ;
	
}
