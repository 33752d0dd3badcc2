/*
 * Drives a BLE GATT link in two phases. First it enables notifications on up to two
 * characteristics one at a time, starting the next only when the caller reports a successful
 * descriptor write, and then calls onManagerReady. After that the caller passes notifications to
 * handleNotification. Data-characteristic text goes straight to onDataReceived. The control
 * characteristic carries a START, chunks, END exchange, with an "ACK" written back after the
 * header and after each chunk. Reports are buffered in memory and delivered as "REPORT_DATA:…";
 * other files are streamed to a JPEG and delivered as "FILE_SAVED:path".
 */
package com.example.apihealthapp

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.util.LinkedList
import java.util.Queue

@SuppressLint("MissingPermission")
class ApiHealthBleManager(
    private val context: Context,
    private val gatt: BluetoothGatt,
    private val onDataReceived: (String) -> Unit,
    private val onManagerReady: () -> Unit // Indica que ya estamos listos/suscritos
) {
    // Variables de control de la Fase de Inicialización
    private val descriptorsToEnable: Queue<BluetoothGattCharacteristic> = LinkedList()

    // Variables de control de la Fase de Transferencia
    private var isTransferring = false
    /**
     * Chooses between buffering chunks as text and writing their raw bytes to the file.
     */
    private var isReceivingReport = false
    private val reportBuffer = StringBuilder()

    private var fileOutputStream: FileOutputStream? = null
    private var currentFile: File? = null
    /**
     * resetTransferState does not clear this. The retry check also needs isTransferring, so a
     * leftover name alone never matches.
     */
    private var currentFileName: String? = null // Para detectar reintentos

    /**
     * Serves both as a subscription target and as the ACK target; while it is null, ACKs are
     * silently skipped.
     */
    private var imageCtrlChar: BluetoothGattCharacteristic? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    // Paso 1: Iniciar la cola de suscripción
    fun subscribeToCharacteristics() {
        // Without the service nothing is queued, so onManagerReady is never called.
        val service = gatt.getService(SERVICE_UUID) ?: run {
            Log.e("BLE_MGR", "❌ Servicio no encontrado. Revisa UUIDs.")
            return
        }

        val charDatos = service.getCharacteristic(CHAR_DATOS_UUID)
        imageCtrlChar = service.getCharacteristic(CHAR_IMAGE_CTRL_UUID)

        // A missing characteristic is simply not queued; if both are missing,
        // processNextDescriptor reports ready at once.
        charDatos?.let { descriptorsToEnable.add(it) }
        imageCtrlChar?.let { descriptorsToEnable.add(it) }

        processNextDescriptor()
    }

    // Paso 2: Continuar la cola tras escribir un descriptor
    fun onDescriptorWriteSuccess() {
        // Must be called from the caller's descriptor-write callback; this keeps only one
        // descriptor write outstanding at a time.
        processNextDescriptor()
    }

    private fun processNextDescriptor() {
        if (descriptorsToEnable.isEmpty()) {
            Log.i("BLE_MGR", "✅ Todo suscrito. Listo para recibir.")
            onManagerReady() // Avisar que ya estamos suscritos
            return
        }

        // Queue order sets subscription order: data first, then the control characteristic.
        val char = descriptorsToEnable.poll() ?: return
        gatt.setCharacteristicNotification(char, true)
        val descriptor = char.getDescriptor(CCCD_UUID)
        // A characteristic without a CCCD descriptor is skipped by recursing straight to the next
        // one.
        descriptor?.let {
            it.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            gatt.writeDescriptor(it)
        } ?: run {
            // Si no hay descriptor, seguir con el siguiente
            processNextDescriptor()
        }
    }

    // Paso 3: Lógica principal de recepción
    fun handleNotification(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        // Telemetry is decoded with the platform default charset and passed on unchanged.
        if (characteristic.uuid == CHAR_DATOS_UUID) {
            // Telemetría
            val data = String(value)
            onDataReceived(data) // Reenviamos el String
            return
        }

        if (characteristic.uuid == CHAR_IMAGE_CTRL_UUID) {
            var incomingString = ""
            try {
                incomingString = String(value)
            } catch (e: Exception) { }

            if (incomingString.startsWith("START:")) {
                // == HEADER DE TRANSFERENCIA ==
                Log.d("BLE_MGR", "📩 HEADER: $incomingString")

                try {
                    val parts = incomingString.trim().split(":")
                    // The header is trimmed and split on ':'; for "START:photo.jpg\n" the name
                    // becomes "photo.jpg".
                    val fileName = if (parts.size >= 2) parts[1].trim() else "unknown.dat"

                    // --- DETECCIÓN DE REINTENTO ---
                    if (isTransferring && currentFileName == fileName) {
                        // Si ya estamos recibiendo ESTE mismo archivo, solo devolvemos un ACK
                        sendAckToEsp32()
                        // A repeated header for the file in progress only re-ACKs, so data already
                        // received is kept.
                        return
                    }

                    // Any unfinished transfer is closed and dropped without a callback before the
                    // new one starts.
                    resetTransferState()
                    currentFileName = fileName
                    isTransferring = true

                    // Lógica de tipo de archivo
                    if (fileName.uppercase().endsWith(".TXT") || fileName.uppercase().contains("REPORTE")) {
                        // The check is case-insensitive: "reporte_2.csv" counts as text, while
                        // "a.bin" goes to a JPEG. The sender's name is never used for the saved
                        // file.
                        isReceivingReport = true
                        reportBuffer.setLength(0)
                        Log.d("BLE_MGR", "Modo: REPORTE TEXTO")
                    } else {
                        isReceivingReport = false
                        setupFileForWriting()
                        Log.d("BLE_MGR", "Modo: FOTO JPG (Guardando como único)")
                    }

                    // Delay antes del ACK inicial (Control)
                    mainHandler.postDelayed({ sendAckToEsp32() }, 50)
                } catch (e: Exception) {
                    Log.e("BLE_MGR", "Error en START: $e")
                    // An ACK is still written, so the exchange continues even when header handling
                    // fails.
                    sendAckToEsp32()
                }

            } else if (isTransferring && incomingString.trim() == "END") {
                // == FIN ==
                Log.i("BLE_MGR", "🏁 Fin de transferencia.")
                // END is honoured only during a transfer; otherwise it is ignored.
                finishTransfer()
            } else if (isTransferring) {
                // == CHUNK DE DATOS ==
                try {
                    // Report chunks are decoded one by one and appended. File chunks are written
                    // raw; if the file could not be opened the stream is null, the bytes are
                    // dropped and the chunk is still ACKed. Chunks outside a transfer get no ACK.
                    if (isReceivingReport) {
                        reportBuffer.append(incomingString)
                    } else {
                        fileOutputStream?.write(value)
                    }
                    // Confirmamos el chunk con un ACK
                    sendAckToEsp32()

                } catch (e: Exception) {
                    // A failed write sends no ACK for that chunk.
                    Log.e("BLE_MGR", "Error escribiendo chunk: $e")
                }
            }
        }
    }

    // Confirma la recepción al ESP32
    private fun sendAckToEsp32() {
        // WRITE_TYPE_DEFAULT requests a write with response. The result of writeCharacteristic is
        // not checked.
        imageCtrlChar?.let { char ->
            val msg = "ACK".toByteArray()
            char.value = msg
            // DEFAULT es lento pero seguro para ACK
            char.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            try {
                gatt.writeCharacteristic(char)
            } catch (e: Exception) {
                Log.e("BLE_MGR", "Fallo ACK: $e")
            }
        }
    }


    private fun setupFileForWriting() {
        try {
            // Files go to the app-specific external pictures directory and are named from the
            // current millis, so 12345 gives IMG_12345.jpg.
            val dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            val timeStamp = System.currentTimeMillis()
            val newFileName = "IMG_$timeStamp.jpg"

            currentFile = File(dir, newFileName)
            fileOutputStream = FileOutputStream(currentFile)
            Log.i("BLE_MGR", "📸 Nuevo archivo creado: $newFileName")
        } catch (e: Exception) {
            Log.e("BLE_MGR", "Error creando archivo: $e")
            // The stream stays null, so chunk bytes are dropped and finishTransfer reports no
            // saved file.
            currentFile = null
        }
    }

    private fun finishTransfer() {
        try {
            if (isReceivingReport) {
                // The whole buffered report is delivered as one string after the prefix.
                onDataReceived("REPORT_DATA:$reportBuffer")
            } else {
                fileOutputStream?.flush()
                fileOutputStream?.close()
                // Notificar que el archivo está listo
                currentFile?.let { onDataReceived("FILE_SAVED:${it.absolutePath}") }
            }
        } catch (e: Exception) { }
        // Runs even when the callback or the close threw; the second close of the stream happens
        // inside the reset's try.
        resetTransferState()
    }

    private fun resetTransferState() {
        isTransferring = false
        isReceivingReport = false
        reportBuffer.setLength(0)
        try {
            fileOutputStream?.close()
            fileOutputStream = null
        } catch (e: Exception) { }
    }

    // Limpieza total
    fun close() {
        resetTransferState()
        descriptorsToEnable.clear()
        // Clears any pending delayed header ACK, so none is written after close.
        mainHandler.removeCallbacksAndMessages(null)
    }
}
