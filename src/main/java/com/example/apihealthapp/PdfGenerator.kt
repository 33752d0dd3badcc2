/*
 * Builds a one-page A4 PDF report from average hive temperature and humidity and saves it to the
 * public Downloads folder. createStatisticalReport draws onto a single canvas from top to bottom:
 * a dark header with the date, two metric cards whose label and colour come from evaluateTemp and
 * evaluateHum, a line chart of random values scattered around the temperature average, and a
 * diagnosis box whose lines come from buildAdvice. The status labels returned by the evaluators
 * are the same strings buildAdvice compares, so renaming one changes which advice branch is taken.
 * The page is finished before writeTo, and close runs after the save attempt, including when that
 * attempt throws an Exception.
 */
package com.example.apihealthapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.pdf.PdfDocument
import android.os.Environment
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import kotlin.math.abs

/**
 * Holds no state; each report call creates its own PdfDocument and Paint objects.
 */
object PdfGenerator {

    // Configuración de Colores
    private const val COLOR_PRIMARY = "#D6A94A" // Dorado Hive
    /**
     * Used for the header background, the card values and the diagnosis title.
     */
    private const val COLOR_DARK = "#1E1E1E"
    /**
     * Each status colour is paired with a label by the evaluators below.
     */
    private const val COLOR_EXCELLENT = "#388E3C" // Verde
    private const val COLOR_AVERAGE = "#FBC02D"   // Amarillo
    /**
     * Shared by all five poor statuses (POBRE, CRÍTICO, ALERTA, SECO, HÚMEDO), so only the card
     * label tells them apart.
     */
    private const val COLOR_POOR = "#D32F2F"      // Rojo

    /**
     * Runs synchronously and reports the result with a Toast, so the context must be able to show
     * one. The averages are printed with Double's default formatting, so 27.333333333333332
     * appears in full on the card.
     */
    fun createStatisticalReport(context: Context, ciclo: Int, tempAvg: Double, humAvg: Double) {
        val pdfDocument = PdfDocument()
        // Tamaño A4 (595x842 puntos)
        val pageInfo = PdfDocument.PageInfo.Builder(595, 842, 1).create()
        // Only one page is started, and every coordinate below assumes the 595x842 point page.
        val page = pdfDocument.startPage(pageInfo)
        val canvas = page.canvas
        val paint = Paint()

        // --- 1. CABECERA (HEADER) ---
        paint.color = Color.parseColor(COLOR_DARK)
        // The header band is 100 points tall; the gold line drawn next covers its bottom 5 points
        // because it is painted afterwards.
        canvas.drawRect(0f, 0f, 595f, 100f, paint) // Fondo oscuro

        paint.color = Color.parseColor(COLOR_PRIMARY)
        canvas.drawRect(0f, 95f, 595f, 100f, paint) // Línea dorada inferior

        // Título
        paint.color = Color.WHITE
        paint.textSize = 26f
        paint.isFakeBoldText = true
        // An x of 40 is the left margin that the cards, chart and title also use.
        canvas.drawText("Reporte de Colmena", 40f, 50f, paint)

        paint.textSize = 14f
        paint.isFakeBoldText = false
        paint.color = Color.LTGRAY
        canvas.drawText("Análisis de condiciones ambientales", 40f, 75f, paint)

        // Fecha a la derecha
        val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
        // The date is the moment of generation in the device locale, not a time taken from the
        // data.
        val dateStr = dateFormat.format(Date())
        // With right alignment, x=550 is where the text ends, so the date stays inside the right
        // margin at any length; this alignment stays on the paint until the reset before the chart
        // title.
        paint.textAlign = Paint.Align.RIGHT
        canvas.drawText(dateStr, 550f, 55f, paint)

        // --- 2. EVALUACIÓN DE DATOS ---

        // Evaluar Temperatura
        val (tempStatus, tempColor, tempRec) = evaluateTemp(tempAvg)
        // Evaluar Humedad
        val (humStatus, humColor, humRec) = evaluateHum(humAvg)

        // --- 3. TARJETAS (CARDS) ---
        drawMetricCard(canvas, 40f, 140f, "Temperatura", "$tempAvg °C", tempStatus, tempColor, "Meta: 23 - 30 °C")
        // Cards start at x=40 and x=305 and are each 250 wide, which leaves a 15 point gap and
        // ends at 555, matching the right edge of the diagnosis box.
        drawMetricCard(canvas, 305f, 140f, "Humedad", "$humAvg %", humStatus, humColor, "Meta: 50 - 70 %")

        // --- 4. GRÁFICA (CHART) ---
        paint.reset()
        // The reset before this line clears the header's right alignment, grey colour and text
        // size, and left alignment is also set explicitly below.
        paint.color = Color.DKGRAY
        paint.textSize = 18f
        paint.isFakeBoldText = true
        paint.textAlign = Paint.Align.LEFT // Reset alignment
        canvas.drawText("Tendencia del Ciclo", 40f, 300f, paint)

        // Generamos datos simulados alrededor del promedio
        val simulatedData = generateSimulatedData(tempAvg)

        // The chart fills x 40 to 555 and y 320 to 500, above the diagnosis box at 560.
        drawLineChart(canvas, 40f, 320f, 515f, 180f, simulatedData, "Variación Temp (°C)")

        // --- 5. DIAGNÓSTICO AUTOMÁTICO ---

        // Caja de diagnóstico
        val boxPaint = Paint()
        boxPaint.color = Color.parseColor("#F5F5F5")
        // The box spans y 560 to 680; advice lines start at 620 and move down 20 each, and
        // buildAdvice returns at most three lines, so the last one sits at 660.
        canvas.drawRoundRect(40f, 560f, 555f, 680f, 10f, 10f, boxPaint)

        paint.color = Color.parseColor(COLOR_DARK)
        paint.textSize = 16f
        paint.isFakeBoldText = true
        canvas.drawText("Diagnóstico Inteligente", 60f, 590f, paint)

        paint.textSize = 12f
        paint.isFakeBoldText = false
        paint.color = Color.parseColor("#424242")

        // Generar texto basado en reglas
        var yText = 620f
        // The advice depends on the two status labels and also on the raw values for the extra
        // bullet lines.
        val messages = buildAdvice(tempStatus, humStatus, tempAvg, humAvg)

        for (msg in messages) {
            canvas.drawText(msg, 60f, yText, paint)
            yText += 20f
        }

        // Finalizar y Guardar
        pdfDocument.finishPage(page)

        // A millisecond timestamp in the name keeps each report from overwriting an earlier one.
        val fileName = "ApiHealth_Reporte_${System.currentTimeMillis()}.pdf"
        // If this location cannot be written, the FileOutputStream constructor throws inside the
        // try and the error Toast is shown.
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName)

        try {
            // use closes the stream even when writeTo throws.
            FileOutputStream(file).use { pdfDocument.writeTo(it) }
            Toast.makeText(context, "PDF Guardado: $fileName", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, "Error guardando PDF", Toast.LENGTH_SHORT).show()
        }
        // Releases the document after both a successful save and a caught failure.
        pdfDocument.close()
    }

    /**
     * Lógica de semáforo para temperatura
     */
    private fun evaluateTemp(temp: Double): Triple<String, Int, String> {
        // Branches are checked in order: 23 to 30 inclusive is EXCELENTE, 16 up to 23 is MEDIA, 10
        // up to 16 is POBRE, below 10 is CRÍTICO, and anything left, meaning above 30 or NaN, is
        // ALERTA. For example, 30.5 gives ALERTA and 23.0 gives EXCELENTE.
        return when {
            temp in 23.0..30.0 -> Triple("EXCELENTE", Color.parseColor(COLOR_EXCELLENT), "Temperatura ideal para actividad.")
            temp >= 16.0 && temp < 23.0 -> Triple("MEDIA", Color.parseColor(COLOR_AVERAGE), "Temperatura aceptable, pero no óptima.")
            temp >= 10.0 && temp < 16.0 -> Triple("POBRE", Color.parseColor(COLOR_POOR), "Ambiente frío. Baja actividad esperada.")
            temp < 10.0 -> Triple("CRÍTICO", Color.parseColor(COLOR_POOR), "¡Muy frío! Riesgo para la colmena.")
            else -> Triple("ALERTA", Color.parseColor(COLOR_POOR), "Calor excesivo. Riesgo de sobrecalentamiento.")
        }
    }

    /**
     * Lógica de semáforo para humedad
     */
    private fun evaluateHum(hum: Double): Triple<String, Int, String> {
        return when {
            // 50 to 70 inclusive is EXCELENTE; 40 up to 50 and above 70 up to 80 are MEDIA; below
            // 40 is SECO; the rest, such as 80.5, is HÚMEDO. For example, 75 gives MEDIA.
            hum in 50.0..70.0 -> Triple("EXCELENTE", Color.parseColor(COLOR_EXCELLENT), "Humedad perfecta.")
            (hum >= 40.0 && hum < 50.0) || (hum > 70.0 && hum <= 80.0) -> Triple("MEDIA", Color.parseColor(COLOR_AVERAGE), "Humedad regular.")
            hum < 40.0 -> Triple("SECO", Color.parseColor(COLOR_POOR), "Ambiente muy seco (<40%).")
            else -> Triple("HÚMEDO", Color.parseColor(COLOR_POOR), "Exceso de humedad (>80%).")
        }
    }

    /**
     * Genera mensajes inteligentes
     */
    private fun buildAdvice(tStatus: String, hStatus: String, tVal: Double, hVal: Double): List<String> {
        // Returns two or three lines, which fit the fixed-height diagnosis box.
        val list = mutableListOf<String>()

        // Only a pair of EXCELENTE labels reaches the ideal message.
        if (tStatus == "EXCELENTE" && hStatus == "EXCELENTE") {
            list.add("¡Condiciones ideales! Se espera una tasa de polinización del 80-95%.")
            list.add("Recomendación: Mantener monitoreo pasivo, la colmena está productiva.")
        } else if (tStatus == "POBRE" || tStatus == "CRÍTICO" || tStatus == "ALERTA" || hStatus == "SECO" || hStatus == "HÚMEDO") {
            // Any poor label wins over MEDIA, so a temperature of 20 (MEDIA) with a humidity of 35
            // (SECO) lands here. Hot or dry conditions get only this header line, because bullets
            // exist only for low temperature and high humidity.
            list.add("Atención: Las condiciones ambientales actuales limitan la actividad (Polinización < 40%).")
            // Below 16 covers both the POBRE and CRÍTICO temperature ranges.
            if (tVal < 16) list.add("• Temperatura baja ($tVal°C): Considere reducir espacio o aislar.")
            // Above 80 matches the HÚMEDO range exactly.
            if (hVal > 80) list.add("• Humedad alta ($hVal%): Verifique ventilación para evitar hongos.")
        } else {
            // Reached when at least one value is MEDIA and neither is poor, for example a
            // temperature of 20 with a humidity of 60.
            list.add("Condiciones Regulares (Polinización estimada 50-75%).")
            list.add("Los parámetros están estables pero podrían mejorar.")
        }

        return list
    }

    // --- MÉTODOS AUXILIARES DE DIBUJO ---

    private fun drawMetricCard(canvas: Canvas, x: Float, y: Float, title: String, value: String, status: String, color: Int, expected: String) {
        // Draws a 250x120 card at (x, y); the card shadow comes from a shadow layer on this paint.
        val cardPaint = Paint()
        cardPaint.color = Color.WHITE
        cardPaint.setShadowLayer(4f, 0f, 2f, Color.LTGRAY) // Sombra simple

        val width = 250f
        val height = 120f
        canvas.drawRoundRect(x, y, x + width, y + height, 15f, 15f, cardPaint)
        // Cleared so that the bar and text drawn later with the same paint have no shadow.
        cardPaint.clearShadowLayer()

        // Barra lateral de color
        cardPaint.color = color
        // The status bar is 5 points wide and inset 15 points from the top and bottom of the card.
        canvas.drawRect(x, y + 15f, x + 5f, y + height - 15f, cardPaint)

        // Textos
        cardPaint.color = Color.GRAY
        cardPaint.textSize = 12f
        canvas.drawText(title, x + 20f, y + 30f, cardPaint)

        cardPaint.color = Color.parseColor(COLOR_DARK)
        cardPaint.textSize = 28f
        cardPaint.isFakeBoldText = true
        canvas.drawText(value, x + 20f, y + 65f, cardPaint)

        // Badge de estado
        val badgePaint = Paint()
        badgePaint.color = color
        // An alpha of 40 out of 255 gives a faint tint of the status colour behind the badge text.
        badgePaint.alpha = 40 // Transparente
        // The badge spans x+150 to x+240, which is 90 points wide.
        canvas.drawRoundRect(x + 150f, y + 15f, x + 240f, y + 40f, 10f, 10f, badgePaint)

        cardPaint.color = color
        cardPaint.textSize = 11f
        cardPaint.textAlign = Paint.Align.CENTER
        cardPaint.isFakeBoldText = true
        // x+195 is the badge's horizontal centre (150 plus half of 90), and centre alignment puts
        // the label there.
        canvas.drawText(status, x + 150f + 45f, y + 32f, cardPaint)

        // Expected range
        cardPaint.textAlign = Paint.Align.LEFT // Importante resetear alineación
        cardPaint.color = Color.parseColor("#757575")
        cardPaint.textSize = 11f
        cardPaint.isFakeBoldText = false
        // Left alignment, restored just above, makes this text start at x+20 instead of being
        // centred on it.
        canvas.drawText(expected, x + 20f, y + 95f, cardPaint)
    }

    /**
     * Dibuja el gráfico de línea
     */
    private fun drawLineChart(canvas: Canvas, x: Float, y: Float, width: Float, height: Float, data: List<Float>, label: String) {
        // Plots the data evenly across the width, scaled between the padded minimum and maximum.
        val paint = Paint()

        // Fondo del gráfico
        paint.color = Color.parseColor("#F9F9F9")
        canvas.drawRect(x, y, x + width, y + height, paint)

        // Ejes
        paint.color = Color.LTGRAY
        paint.strokeWidth = 2f
        // The X axis runs along the bottom edge and the Y axis along the left edge.
        canvas.drawLine(x, y + height, x + width, y + height, paint) // Eje X
        canvas.drawLine(x, y, x, y + height, paint) // Eje Y

        // An empty list still leaves the background and axes drawn.
        if (data.isEmpty()) return

        // The 10% padding uses the absolute value so that it always pushes outward; for values 25
        // to 29, the maximum becomes 31.9, the minimum becomes 22.5 and the range is 9.4.
        val maxVal = (data.maxOrNull() ?: 100f).let { it + abs(it) * 0.1f } // 10% de margen superior
        val minVal = (data.minOrNull() ?: 0f).let { it - abs(it) * 0.1f } // 10% de margen inferior
        val range = maxVal - minVal

        // The first point sits at x and the last at x+width; 11 points over 515 give a step of
        // 51.5.
        val stepX = width / (data.size - 1)

        // Path para la línea
        val path = Path()

        // Y is flipped so larger values sit higher; with minimum 22.5, range 9.4 and height 180, a
        // value of 27.2 is 90 points above the bottom at y=410.
        data.forEachIndexed { index, value ->
            val pointX = x + (index * stepX)
            // Invertir Y porque en Canvas 0 es arriba
            val pointY = (y + height) - ((value - minVal) / range * height)

            // The first point starts the path and each later point extends it.
            if (index == 0) path.moveTo(pointX, pointY) else path.lineTo(pointX, pointY)

            // Puntos
            paint.color = Color.parseColor(COLOR_PRIMARY) // Dorado
            paint.style = Paint.Style.FILL
            // Dots are drawn during the loop and the path after it, so the line is painted over
            // the dots.
            canvas.drawCircle(pointX, pointY, 4f, paint)
        }

        // The gold colour from the loop carries over; the stroke style makes the path draw as a
        // line instead of a filled shape.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 3f
        canvas.drawPath(path, paint)
    }

    /**
     * Returns 11 values, each uniform in [avg-2, avg+2), so an average of 27 gives values from 25
     * up to 29. An unseeded Random makes each report's chart different.
     */
    private fun generateSimulatedData(avg: Double): List<Float> {
        val list = mutableListOf<Float>()
        val r = Random()
        for (i in 0..10) {
            // Genera datos cercanos al promedio para que se vea realista
            list.add((r.nextFloat() * 4 + avg - 2).toFloat())
        }
        return list
    }
}
