package io.github.belnenor.app

class EditServerAction(private val activity: MainActivity) {
    /**
     * Returns false whenever serviceBinder is null; a null maxClients is passed through unchanged.
     */
    suspend operator fun invoke(name: String, topic: String, password: String, maxClients: Int?, reserved: Boolean): Boolean =
        activity.serviceBinder?.editServer(name, topic, password, maxClients, reserved) ?: false
}
