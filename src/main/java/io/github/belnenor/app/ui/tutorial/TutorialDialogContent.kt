/*
 * Lays out one page of a tutorial dialog in a single column and turns button presses into calls
 * back to the caller. The caller owns the page state and passes the current page, the full list,
 * its index and whether it is last. This composable keeps no state of its own: it only requests a
 * new index through onPageChange or reports completion through onFinished.
 */
package io.github.belnenor.app.ui.tutorial

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import io.github.belnenor.app.tutorial.TutorialPage

/** One tutorial page: icon, title, body, a dot per page, then Skip, Back and Next (Done on the last page). */
@Composable
internal fun TutorialDialogContent(
    page: TutorialPage,
    pages: List<TutorialPage>,
    pageIndex: Int,
    onFinished: () -> Unit,
    lastPage: Boolean,
    onPageChange: (Int) -> Unit,
) {
    Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon(page), contentDescription = null, Modifier.size(48.dp), tint = MaterialTheme.colorScheme.primary)
        Text(stringResource(page.titleRes), Modifier.padding(top = 16.dp), style = MaterialTheme.typography.titleLarge)
        Text(
            stringResource(page.bodyRes),
            Modifier.padding(top = 8.dp),
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        Row(Modifier.padding(vertical = 16.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Draws one dot for each entry in pages, and only the dot at pageIndex takes the
            // primary color; with 4 pages and pageIndex 2, the third dot is highlighted.
            pages.indices.forEach { index ->
                val color = if (index == pageIndex) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant
                Box(Modifier.size(8.dp).background(color, CircleShape))
            }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Skip is hidden on the last page, where the main button already finishes the
            // tutorial.
            if (!lastPage) TextButton(onClick = onFinished) { TutorialSkipLabel() }
            // The weighted spacer pushes Back and the main button to the right edge, whether or
            // not Skip is shown.
            Spacer(Modifier.weight(1f))
            // Back appears only past the first page, so this row never asks onPageChange for index
            // -1.
            if (pageIndex > 0) TextButton(onClick = { onPageChange(pageIndex - 1) }, content = tutorialDialogBackLabel)
            // lastPage comes from the caller separately from pageIndex. On the last page this
            // button finishes the tutorial instead of asking for pageIndex + 1.
            Button(onClick = { if (lastPage) onFinished() else onPageChange(pageIndex + 1) }) { TutorialDialogButtonLabel(lastPage) }
        }
    }
}
