// Stand-in (stubs/): Android's native PDF engine is not in Robolectric; this Robolectric shadow hands its work on to Apache PDFBox.
package net.pelvivex.securepdfreader.stubs;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** PdfRenderer (SDK 35) backed by Apache PDFBox. */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
  @RealObject private PdfRenderer realRenderer;
  private ParcelFileDescriptor input;
  PDDocument document;
  volatile boolean pageOpen; // as on Android, one page may be open at a time

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    this.input = input;
    FileInputStream in = new FileInputStream(input.getFileDescriptor()); // not closed: input owns the fd
    in.getChannel().position(0);
    document = Loader.loadPDF(in.readAllBytes());
  }

  @Implementation
  protected int getPageCount() {
    return document.getNumberOfPages();
  }

  @Implementation
  protected synchronized PdfRenderer.Page openPage(int index) {
    if (pageOpen) throw new IllegalStateException("Current page not closed");
    if (index < 0 || index >= getPageCount()) throw new IllegalArgumentException("Invalid page index");
    pageOpen = true;
    return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
        ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
  }

  @Implementation
  protected void close() throws IOException {
    // Android's close throws if the renderer is already closed or a page is still open. This stub
    // closes without either check.
    document.close();
    input.close();
  }
}
