/*
 * Passes its constructor bytes to g.au and overrides b() with a g.a.a result.
 */
package com.google.android.gms.common;

final class co extends g.au {
	co(byte[] bytes) {
		super(bytes);
	}

	@Override
	protected byte[] b() {
		return g.a.a("");
	}
	
}
