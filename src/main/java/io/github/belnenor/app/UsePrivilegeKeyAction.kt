/*
 * Submits a privilege key through the service binder and returns false if none is bound.
 */
package io.github.belnenor.app

class UsePrivilegeKeyAction(private val activity: MainActivity) {
    suspend operator fun invoke(privilegeKey: String): Boolean =
        activity.serviceBinder?.usePrivilegeKey(privilegeKey) ?: false
}
