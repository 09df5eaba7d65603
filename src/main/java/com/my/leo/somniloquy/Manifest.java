package com.my.leo.somniloquy;

/** 
 * <p>
 * Automatically generated file. DO NOT MODIFY
 * </p>
 */
public final class Manifest {
    /**
     * Holds the name of the app's custom cloud-to-device message permission.
     */
    public static final class permission {
        /**
         * <p>Permission to receive cloud-to-device messages.</p>
         */
        public static final String C2D_MESSAGE=
                "com.my.leo.somniloquy.permission.C2D_MESSAGE";
    }
}
