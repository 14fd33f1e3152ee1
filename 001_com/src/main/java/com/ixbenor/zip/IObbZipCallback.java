/*
 * Reports whether expansion data ended up ready, after extraction or skipping.
 */
package com.ixbenor.zip;

public interface IObbZipCallback {
    void onFinish(boolean success);
}
