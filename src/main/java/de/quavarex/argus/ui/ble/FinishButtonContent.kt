/*
 * Builds a composable close icon button whose click runs DisconnectAndFinish, so the client is
 * disconnected and then onFinished is called.
 */
package de.quavarex.argus.ui.ble

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import de.quavarex.argus.ble.BleClient

/**
 * Returns a composable lambda rather than drawing, so the caller decides where the button appears.
 */
internal fun finishButtonContent(
    client: BleClient,
    onFinished: () -> Unit,
): @Composable () -> Unit = {
    IconButton(onClick = DisconnectAndFinish(client, onFinished)) {
        Icon(Icons.Default.Close, contentDescription = null)
    }
}
