/*
 * Forwards server edits to the service binder, passing the nullable fields and the clear-password
 * flag unchanged, and returns false if none is bound.
 */
package io.github.belnenor.app

class EditServerAction(private val activity: MainActivity) {
    suspend operator fun invoke(name: String, welcomeMessage: String?, password: String?, maxClients: Int?, clearPassword: Boolean): Boolean =
        activity.serviceBinder?.editServer(name, welcomeMessage, password, maxClients, clearPassword) ?: false
}
