// Small replacement for the com.leo618 zip library: what an unzip reports, on the main thread.
package com.leo618.zip;

public interface IZipCallback {
    void onStart();

    void onProgress(int percent);

    void onFinish(boolean success);
}
