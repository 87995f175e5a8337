/*
 * Callback that ActivityManagePermission calls with the outcome of a permission check or request.
 */
package lorlano.app.anandGarbo.permission

interface PermissionResult {
    fun permissionGranted()

    fun permissionDenied()

    /**
     * A refused permission that may no longer be asked for: the system shows no rationale for it.
     */
    fun permissionForeverDenied()
}
