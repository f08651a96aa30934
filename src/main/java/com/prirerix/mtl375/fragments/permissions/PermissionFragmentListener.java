/*
 * Callback a host implements to learn whether a permission screen ended with access granted; a
 * skip is reported as false.
 */
package com.prirerix.mtl375.fragments.permissions;

public interface PermissionFragmentListener {
    void onPermissionFragmentDone(boolean granted);
}
