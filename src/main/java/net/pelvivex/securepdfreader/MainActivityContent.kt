/*
 * Builds the activity's screen: a file picker is shown until a PDF URI is chosen, then a viewer
 * that reads from a remembered PDFViewModel. The same view model is stored on the activity and
 * passed, with the URI state, to a one-time effect and to the floating button.
 */
package net.pelvivex.securepdfreader

import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import net.pelvivex.securepdfreader.ui.FilePickerScreen
import net.pelvivex.securepdfreader.ui.PDFViewer
import net.pelvivex.securepdfreader.viewmodel.PDFViewModel

/**
 * Main content composable for MainActivity
 */
@Composable
internal fun MainActivityContent(activity: MainActivity) {
    val viewModel = remember { PDFViewModel() }
    val context = LocalContext.current
    val selectedPdfUri = remember { mutableStateOf<Uri?>(null) }
    // This runs on every recomposition, so the activity always holds this composition's view
    // model.
    activity.currentViewModel = viewModel
    // The Unit key means the effect starts once when the composable enters composition, not on
    // each recomposition.
    LaunchedEffect(Unit) {
        mainActivityEffect(activity, context, viewModel, selectedPdfUri)
    }
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        floatingActionButton = {
            MainActivityFab(selectedPdfUri, viewModel, activity) 
        }
    ) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // A null URI means nothing is picked yet. Setting the URI in the callback recomposes
            // this branch into the viewer while loadPDF starts loading.
            if (selectedPdfUri.value == null) {
                FilePickerScreen(
                    onFileSelected = { uri ->
                        selectedPdfUri.value = uri
                        viewModel.loadPDF(context, uri)
                    }
                )
            } else {
                PDFViewer(viewModel = viewModel, modifier = Modifier.fillMaxSize())
            }
        }
    }
}
