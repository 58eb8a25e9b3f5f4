// Stand-in for MPermissions' (com.zhy:mpermission-api) PermissionProxy: the interface each
// "<Target>$$PermissionProxy" class implements to route a request code to the target's
// @PermissionGrant / @PermissionDenied methods.
package com.zhy.m.permission;

public interface PermissionProxy<T> {
    void grant(T source, int requestCode);

    void denied(T source, int requestCode);

    void rationale(T source, int requestCode);

    boolean needShowRationale(int requestCode);
}
