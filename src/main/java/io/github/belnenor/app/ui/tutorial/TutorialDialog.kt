/*
 * Shows the tutorial as a near full-width modal dialog that steps through TutorialPage.pages. It
 * keeps the current index in saveable state. It hands the selected page, its position and a
 * callback that overwrites the index to TutorialDialogContent. Dismissing the dialog calls the
 * same onFinished that is passed down for finishing, and icon gives each page its picture.
 */
package io.github.belnenor.app.ui.tutorial

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.automirrored.outlined.List
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.MailOutline
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material.icons.outlined.WavingHand
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import io.github.belnenor.app.tutorial.TutorialPage

@Composable
fun TutorialDialog(onFinished: () -> Unit) {
    val pages = TutorialPage.pages
    // Held with rememberSaveable, so the open page survives activity recreation such as rotation;
    // it starts at the first page.
    var pageIndex by rememberSaveable { mutableIntStateOf(0) }
    // Clamps before indexing, so a stored index past the end shows the last page: with three pages
    // an index of 5 becomes 2. The list must not be empty, because coerceIn rejects the range 0 to
    // -1.
    val page = pages[pageIndex.coerceIn(0, pages.lastIndex)]
    // True on the final page and for any index beyond it.
    val lastPage = pageIndex >= pages.lastIndex

    // Back presses and taps outside end the tutorial through onFinished, exactly like completing
    // it.
    Dialog(
        onDismissRequest = onFinished,
        properties =
            DialogProperties(
                usePlatformDefaultWidth = false,
            ),
    ) {
        // Because the platform default width is turned off, this Surface spans the screen minus
        // 20dp on each side.
        Surface(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            shape = RoundedCornerShape(28.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp,
        ) {
            TutorialDialogContent(
                page = page,
                pages = pages,
                pageIndex = pageIndex,
                onFinished = onFinished,
                lastPage = lastPage,
                onPageChange = { pageIndex = it },
            )
        }
    }
}

/**
 * The when has no else branch, so every TutorialPage value needs an icon here, and adding a page
 * fails to compile until one is mapped.
 */
@Composable
internal fun icon(page: TutorialPage): ImageVector =
    when (page) {
        TutorialPage.WELCOME -> Icons.Outlined.WavingHand
        TutorialPage.CONNECT -> Icons.Outlined.Dns
        TutorialPage.TALK -> Icons.Outlined.Mic
        TutorialPage.CHANNELS -> Icons.AutoMirrored.Outlined.List
        TutorialPage.MUSICBOT -> Icons.Outlined.MusicNote
        TutorialPage.CHAT -> Icons.AutoMirrored.Outlined.Chat
        TutorialPage.ACCOUNT -> Icons.Outlined.AccountCircle
        TutorialPage.FORUM_INBOX -> Icons.Outlined.MailOutline
    }
