/*
 * Collects keyed values from callers, possibly on several threads, and calls run once the number
 * of deliveries reaches the expectation given at construction.
 */
package com.lornetra.talriLia.utility;

import java.util.HashMap;
import java.util.Map;

public abstract class Deliverable {

	private final Object mLock = new Object();
	private int mExpectation;
	private int mActual;
	private Map<String, Object> mValues;
	
	public Deliverable(int expectation) {
		mExpectation = expectation;
		mActual = 0;
		mValues = new HashMap<String, Object>();
	}
	
	public Deliverable deliver(String key, Object value) {
		synchronized (mLock) {
			mValues.put(key, value);
			mActual++;
			// Duplicate keys still count toward the expectation, and run executes while the lock
			// is held.
			if (mActual == mExpectation) {
				run(mValues);
			}
		}
		return this;
	}
	
	public abstract void run(Map<String,Object> values);
}
