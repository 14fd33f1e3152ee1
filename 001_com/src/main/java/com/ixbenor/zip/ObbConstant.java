/*
 * Holds the expansion-file settings: the expected main and patch sizes, the expansion version used
 * in file names, a key string, salt bytes and a log tag.
 */
package com.ixbenor.zip;

public class ObbConstant {
    public static final long OBB_FILE_SIZE_MAIN = 175523358;//175523358
    //补丁
    public static final long OBB_FILE_SIZE_PATCH = 1024;
    //obb版本号
    public static final int OBB_VERSION_CODE = 1;

    public static final String APP_PUBLIC_KEY = "YOUR_APP_PUBLIC_KEY";
    public static final byte[] SALT = new byte[]{
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public static final String LOG_TAG = "tag_obb";

}
