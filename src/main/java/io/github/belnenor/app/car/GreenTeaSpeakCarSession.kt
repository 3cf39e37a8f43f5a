package io.github.belnenor.app.car

import android.content.Intent
import androidx.car.app.Screen
import androidx.car.app.Session

/** One Android Auto session: it shows the [CarSessionScreen]. */
class GreenTeaSpeakCarSession : Session() {
    override fun onCreateScreen(intent: Intent): Screen = CarSessionScreen(carContext)
}
