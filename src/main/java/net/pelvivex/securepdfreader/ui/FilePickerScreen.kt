/*
 * The start screen shown before any PDF is open: a title and a button that opens the system
 * document picker for a PDF. The picker's result reaches onFileSelected only when the user chose a
 * file; what happens with the uri is up to the caller.
 */
package net.pelvivex.securepdfreader.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun FilePickerScreen(onFileSelected: (Uri) -> Unit) {
    // A cancelled request gives no uri and leaves the picker showing.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(onFileSelected)
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Secure PDF Reader", style = MaterialTheme.typography.headlineSmall)
        // The MIME filter limits the picker to PDF documents; OpenDocument returns the uri of the
        // chosen one.
        Button(
            onClick = { launcher.launch(arrayOf("application/pdf")) },
            modifier = Modifier.padding(top = 16.dp)
        ) {
            Text("Open PDF")
        }
    }
}
