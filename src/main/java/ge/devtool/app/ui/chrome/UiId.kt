package ge.devtool.app.ui.chrome

import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/** Tags this element with [id], by which UI tests find it. */
fun Modifier.uiId(id: String): Modifier = testTag(id)
