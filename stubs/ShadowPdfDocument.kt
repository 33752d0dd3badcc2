// Sustituto de android.graphics.pdf.PdfDocument (nativo en el teléfono): guarda los textos dibujados y los escribe como un PDF mínimo.
package stubs

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.nio.charset.Charset
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Records every drawText call per page and writes the pages as a minimal PDF that holds only
 * Helvetica text.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    // Lienzo que solo anota los textos (texto, x, y, tamaño); los demás dibujos no hacen nada
    class TextCanvas : Canvas() {
        val texts = mutableListOf<Pair<String, FloatArray>>()
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            texts += text to floatArrayOf(x, y, paint.textSize)
        }
    }

    private val pages = mutableListOf<PdfDocument.Page>()

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page =
        ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, TextCanvas()),
            ClassParameter.from(PdfDocument.PageInfo::class.java, info)).also { pages += it }

    /**
     * Does nothing, and neither startPage nor writeTo checks for an open page, whereas Android's
     * PdfDocument throws IllegalStateException when a page is started or written while the
     * previous one is unfinished.
     */
    @Implementation
    fun finishPage(page: PdfDocument.Page) {}

    // Objetos: 1 catálogo, 2 páginas, 3 fuente, y por página su objeto y su contenido
    @Implementation
    fun writeTo(out: OutputStream) {
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun obj(body: ByteArray) {
            offsets += pdf.size()
            pdf.write("${offsets.size} 0 obj\n".toByteArray() + body + "\nendobj\n".toByteArray())
        }
        pdf.write("%PDF-1.4\n".toByteArray())
        obj("<< /Type /Catalog /Pages 2 0 R >>".toByteArray())
        obj("<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${4 + 2 * it} 0 R" }}] /Count ${pages.size} >>".toByteArray())
        obj("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>".toByteArray())
        for ((i, page) in pages.withIndex()) {
            val h = page.info.pageHeight
            // PDF cuenta y desde abajo; WinAnsi para "á", "°", "•"
            val text = (page.canvas as TextCanvas).texts.joinToString("") { (s, p) ->
                "BT /F1 ${p[2]} Tf ${p[0]} ${h - p[1]} Td (${s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")}) Tj ET\n"
            }.toByteArray(Charset.forName("windows-1252"))
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${page.info.pageWidth} $h] /Resources << /Font << /F1 3 0 R >> >> /Contents ${5 + 2 * i} 0 R >>".toByteArray())
            obj("<< /Length ${text.size} >>\nstream\n".toByteArray() + text + "\nendstream".toByteArray())
        }
        val xref = pdf.size()
        pdf.write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n${offsets.joinToString("") { "%010d 00000 n \n".format(it) }}".toByteArray())
        pdf.write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
        out.write(pdf.toByteArray())
    }
}
