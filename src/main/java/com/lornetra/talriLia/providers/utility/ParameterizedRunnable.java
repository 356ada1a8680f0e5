/*
 * Runnable that stores an argument at construction and hands it to run(T) whenever run() is
 * called.
 */
package com.lornetra.talriLia.providers.utility;

public abstract class ParameterizedRunnable<T> implements Runnable {
    private T mT;
    public ParameterizedRunnable(T t) {
        mT = t;
    }

    @Override
    public void run() {
        run(mT);
    }

    public abstract void run(T t);
}
