// Stand-in (stubs/): Android's native PDF engine is not in Robolectric; this Robolectric shadow hands its work on to Apache PDFBox.
package net.pelvivex.securepdfreader.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/** PdfRenderer.Page backed by the PDFBox document of {@link ShadowPdfRenderer}; sizes in points. */
@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
  private ShadowPdfRenderer renderer;
  private int index;
  private PDPage page;

  @Implementation
  protected void __constructor__(PdfRenderer outer, int index) {
    this.renderer = Shadow.extract(outer);
    this.index = index;
    this.page = renderer.document.getPage(index);
  }

  private boolean rotated() {
    return page.getRotation() % 180 != 0;
  }

  @Implementation
  protected int getWidth() {
    return (int) (rotated() ? page.getCropBox().getHeight() : page.getCropBox().getWidth());
  }

  @Implementation
  protected int getHeight() {
    return (int) (rotated() ? page.getCropBox().getWidth() : page.getCropBox().getHeight());
  }

  @Implementation
  protected void render(Bitmap bitmap, Rect destClip, Matrix transform, int renderMode) throws IOException {
    int w = bitmap.getWidth(), h = bitmap.getHeight();
    BufferedImage layer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = layer.createGraphics();
    g.setBackground(new Color(0, true)); // PDFBox clears the page area with this: keep it transparent
    Rect clip = destClip != null ? destClip : new Rect(0, 0, w, h);
    if (transform != null) {
      float[] v = new float[9];
      transform.getValues(v);
      g.transform(new AffineTransform(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y], v[Matrix.MSKEW_X],
          v[Matrix.MSCALE_Y], v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]));
    } else { // null transform: fill the clip
      g.translate(clip.left, clip.top);
      g.scale(clip.width() / (double) getWidth(), clip.height() / (double) getHeight());
    }
    new PDFRenderer(renderer.document).renderPageToGraphics(index, g);
    g.dispose();
    int[] pixels = new int[w * h]; // draw the page over what the bitmap holds, as PdfRenderer does
    bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
    BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    image.setRGB(0, 0, w, h, pixels, 0, w);
    Graphics2D over = image.createGraphics();
    over.clipRect(clip.left, clip.top, clip.width(), clip.height()); // PDFBox resets a Graphics2D clip
    over.drawImage(layer, 0, 0, null);
    over.dispose();
    image.getRGB(0, 0, w, h, pixels, 0, w);
    bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
  }

  @Implementation
  protected void close() {
    // Android throws when a page is closed twice. Here close only clears the renderer's open-page
    // flag, so repeated calls pass.
    renderer.pageOpen = false;
  }
}
