/*
 * Remaps a reader's cached peek state, computing it first when zero; g readers delegate to o()
 * instead. Any other state throws IllegalStateException citing line, column and path.
 */
package com.google.b.d;

import com.google.b.b.a.g;
import com.google.b.b.r;

import java.io.IOException;

final class b extends r {
	@Override
	public void a(a reader) throws IOException {
		if (reader instanceof g) {
			((g) reader).o();
		} else {
			int p = reader.i;
			if (p == 0) {
				p = a.access$5700(reader);
			}
			if (p == 13) {
				reader.i = 9;
			} else if (p == 12) {
				reader.i = 8;
			} else if (p == 14) {
				reader.i = 10;
			} else {
				throw new IllegalStateException("Expected a name but was " + reader.f() + "  at line " + reader.v() + " column " + reader.w() + " path " + reader.q());
			}
		}
	}
}
