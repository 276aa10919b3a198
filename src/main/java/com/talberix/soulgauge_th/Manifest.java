/*
 * Holds the custom C2D_MESSAGE permission name as a compile-time constant.
 */
package com.talberix.soulgauge_th;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.talberix.soulgauge_th.permission.C2D_MESSAGE";
    }
}
