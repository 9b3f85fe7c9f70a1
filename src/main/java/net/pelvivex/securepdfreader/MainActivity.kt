/*
 * Hosts the reader's Compose screen and links the system save request to the view model that holds
 * the open PDF. The content composable records its view model in currentViewModel. The save button
 * launches a create-document request, and that request's result callback passes the chosen uri
 * back to the view model. A PDF arriving through an ACTION_VIEW intent is loaded at once by
 * mainActivityEffect, which also sets the uri state that makes the save button appear.
 */
package net.pelvivex.securepdfreader

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import net.pelvivex.securepdfreader.viewmodel.PDFViewModel

class MainActivity : ComponentActivity() {

    // Set by MainActivityContent, so the save result reaches the view model that holds the PDF.
    var currentViewModel: PDFViewModel? = null

    // Registered as a field, so it exists before the activity starts.
    internal val savePdfLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf")
    ) { uri ->
        // A cancelled request gives no uri, and nothing is written.
        uri?.let { currentViewModel?.savePDFWithAnnotations(this, it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity itself is passed down, so the composables can reach savePdfLauncher and the
        // launching intent.
        setContent { MainActivityContent(this) }
    }
}

/**
 * Opens the PDF that another app handed in with ACTION_VIEW.
 */
internal fun mainActivityEffect(
    activity: MainActivity,
    context: Context,
    viewModel: PDFViewModel,
    selectedPdfUri: MutableState<Uri?>
) {
    val uri = activity.intent?.data
    // Both the action and the data are required, so an ACTION_MAIN launch or a view intent without
    // data leaves selectedPdfUri unchanged.
    if (activity.intent?.action == Intent.ACTION_VIEW && uri != null) {
        selectedPdfUri.value = uri
        viewModel.loadPDF(context, uri)
    }
}

/**
 * The save button, shown while a PDF is open. It steps aside in annotation mode, where the viewer's
 * own add-text button sits in the same corner.
 */
@Composable
internal fun MainActivityFab(
    selectedPdfUri: MutableState<Uri?>,
    viewModel: PDFViewModel,
    activity: MainActivity
) {
    if (selectedPdfUri.value != null && !viewModel.isAnnotationMode.value) {
        // The string is only the suggested file name; the result is the uri the user actually
        // picks, or null on cancel.
        FloatingActionButton(onClick = { activity.savePdfLauncher.launch("annotated.pdf") }) {
            Text("Save")
        }
    }
}
