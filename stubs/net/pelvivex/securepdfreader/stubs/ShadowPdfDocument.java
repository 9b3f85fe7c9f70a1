// Stand-in (stubs/): Android's native PDF engine is not in Robolectric; this Robolectric shadow hands its work on to Apache PDFBox.
package net.pelvivex.securepdfreader.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** PdfDocument backed by PDFBox: each page is a Bitmap-backed Canvas saved as a full-page image. */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
  private final PDDocument document = new PDDocument();
  private final List<PdfDocument.PageInfo> pages = new ArrayList<>();
  private Bitmap pageBitmap;

  @Implementation
  protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
    if (pageBitmap != null) throw new IllegalStateException("current page not finished!");
    pageBitmap = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
    pageBitmap.eraseColor(Color.WHITE);
    return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
        ClassParameter.from(Canvas.class, new Canvas(pageBitmap)),
        ClassParameter.from(PdfDocument.PageInfo.class, info));
  }

  @Implementation
  protected void finishPage(PdfDocument.Page page) throws IOException {
    // Android's finishPage throws when the page passed is null, is not the current one, or is
    // already finished, and when the document is closed. This stub makes none of those checks and
    // uses the argument only for its info.
    int w = pageBitmap.getWidth(), h = pageBitmap.getHeight();
    int[] pixels = new int[w * h];
    pageBitmap.getPixels(pixels, 0, w, 0, 0, w, h);
    BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    image.setRGB(0, 0, w, h, pixels, 0, w);
    // Android records the drawing as vector PDF content sized in points. Here each point is one
    // bitmap pixel, and the page is stored as a single lossless image.
    PDPage pdPage = new PDPage(new PDRectangle(w, h));
    document.addPage(pdPage);
    try (PDPageContentStream content = new PDPageContentStream(document, pdPage)) {
      content.drawImage(LosslessFactory.createFromImage(document, image), 0, 0, w, h);
    }
    pages.add(page.getInfo());
    pageBitmap = null;
  }

  @Implementation
  protected List<PdfDocument.PageInfo> getPages() {
    return Collections.unmodifiableList(pages);
  }

  @Implementation
  protected void writeTo(OutputStream out) throws IOException {
    document.save(out);
  }

  @Implementation
  protected void close() throws IOException {
    document.close();
  }
}
