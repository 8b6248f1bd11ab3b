/*
 * A general event callback that takes any number of untyped arguments; each caller decides what
 * they mean.
 */
package com.ixtavio.mobad.ad;

public interface AdCallback {
    void onEvent(Object... objects);
}
