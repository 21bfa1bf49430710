/*
 * Names the permission that guards the app's own broadcasts, both sent and received.
 */
package com.qualevio.niaobushi;

public final class Manifest {
    public static final class permission {
        public static final String niaobushi="getui.permission.GetuiService.com.qualevio.niaobushi";
    }
}
