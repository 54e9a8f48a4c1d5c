/*
 * Callback interface that hands its implementer a single boolean result.
 */
package com.altavex.asranehshop;

public interface BooleanListener {
    void onResult(boolean b);
}
