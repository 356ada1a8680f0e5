/*
 * Hands its byte array to the g.au constructor and overrides b to return the result of g.a.a.
 */
package com.google.android.gms.common;

final class bv extends g.au {
    bv(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] b() {
        return g.a.a("");
    }
}
