/*
 * Checks runtime permissions and reports the outcome to one PermissionResult.
 * askCompactPermissions() either answers at once or sends a request. The system's answer then
 * comes back through onRequestPermissionsResult(), which sorts it into granted, denied or forever
 * denied.
 */
package lorlano.app.anandGarbo.permission

import android.content.pm.PackageManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

open class ActivityManagePermission : AppCompatActivity() {
    private val REQUEST_CODE = 20
    private var permissionResult: PermissionResult? = null

    /**
     * Calls permissionGranted() at once when every permission is held, else asks for them; the
     * answer reaches permissionResult through onRequestPermissionsResult.
     */
    fun askCompactPermissions(permissions: Array<String>, permissionResult: PermissionResult) {
        // Only the latest caller's result is kept; a request still pending from an earlier call
        // reports to this one.
        this.permissionResult = permissionResult
        if (permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) {
            permissionResult.permissionGranted()
        } else {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val result = permissionResult
        // Empty results mean that the request was interrupted: no answer was given.
        if (requestCode != REQUEST_CODE || result == null || grantResults.isEmpty()) return
        // This pairs each name with the grant result at the same index and keeps the refused ones.
        // For example, two names answered granted and denied leave only the second.
        val refused = permissions.filterIndexed { i, _ -> grantResults[i] != PackageManager.PERMISSION_GRANTED }
        when {
            refused.isEmpty() -> result.permissionGranted()
            // A refused permission with no rationale to show counts as forever denied, and a
            // single such permission outweighs others that could still be asked.
            refused.any { !ActivityCompat.shouldShowRequestPermissionRationale(this, it) } -> result.permissionForeverDenied()
            else -> result.permissionDenied()
        }
    }
}
