// Sustituto del dispositivo ESP32 de la colmena (su lado BLE) sobre las sombras Bluetooth de Robolectric.
package stubs

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.example.apihealthapp.CCCD_UUID
import com.example.apihealthapp.CHAR_DATOS_UUID
import com.example.apihealthapp.CHAR_IMAGE_CTRL_UUID
import com.example.apihealthapp.SERVICE_UUID
import org.robolectric.Shadows.shadowOf

/**
 * Plays the hive's BLE peripheral. When the app connects, the Robolectric interceptor registers
 * its service and wraps the app's GATT callback. After that, send queues control pieces and
 * releases one more each time the app writes an ACK. Every piece goes out through notify, and only
 * while that characteristic's CCCD holds the enable value.
 */
class HiveDevice(context: Context) {
    private val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    val device = adapter.getRemoteDevice("24:6F:28:1A:2B:3C")
    private val datos = characteristic(CHAR_DATOS_UUID)
    private val ctrl = characteristic(CHAR_IMAGE_CTRL_UUID)
    private val pending = ArrayDeque<ByteArray>()
    private val main = Handler(Looper.getMainLooper())
    private lateinit var gatt: BluetoothGatt
    private lateinit var app: BluetoothGattCallback

    init {
        shadowOf(device).setName("ApiHealth-Colmena")
        shadowOf(device).setGattConnectionInterceptor { g ->
            gatt = g
            val stack = shadowOf(g)
            app = stack.gattCallback
            stack.addDiscoverableService(BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
                .apply { addCharacteristic(datos); addCharacteristic(ctrl) })
            stack.allowCharacteristicNotification(datos)
            stack.allowCharacteristicNotification(ctrl)
            // La pila sigue avisando a la app; las escrituras de la app (ACK) llegan al dispositivo
            stack.gattCallback = object : BluetoothGattCallback() {
                override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)
                override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
                override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
                    app.onDescriptorWrite(g, d, status)
                // Unlike the Android stack, which reports every characteristic write to the app's
                // onCharacteristicWrite, this wrapper never forwards writes, and callbacks it does
                // not override never reach the app.
                override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                    if (c.uuid == CHAR_IMAGE_CTRL_UUID && String(c.value) == "ACK") main.post { next() }
                }
            }
            main.post { app.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED) }
        }
    }

    /** Se anuncia a los escaneos BLE en curso. */
    fun advertise() = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach {
        it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, -60, 0))
    }

    fun sendTelemetry(temp: Double, hum: Double) = notify(datos, """{"temp": $temp, "hum": $hum}""".toByteArray())

    fun sendPhoto(n: Int, jpeg: ByteArray) =
        send("START:IMG_$n.jpg".toByteArray(), *jpeg.toList().chunked(500) { it.toByteArray() }.toTypedArray(), END)

    fun sendReport(ciclo: Int, temp: Double, hum: Double) =
        send("START:REPORTE.TXT".toByteArray(), """{"ciclo": $ciclo, "temp": $temp, "hum": $hum}""".toByteArray(), END)

    /** Envía las piezas por CHAR_IMAGE_CTRL: la primera ya, cada siguiente tras un ACK de la app. */
    fun send(vararg pieces: ByteArray) {
        pending.addAll(pieces)
        next()
    }

    private fun next() = pending.removeFirstOrNull()?.let { notify(ctrl, it) }

    // Como el ESP32, solo notifica si la app activó las notificaciones en el CCCD
    private fun notify(c: BluetoothGattCharacteristic, value: ByteArray) {
        if (c.getDescriptor(CCCD_UUID).value contentEquals BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            app.onCharacteristicChanged(gatt, c, value)
    }

    private fun characteristic(uuid: java.util.UUID) =
        BluetoothGattCharacteristic(uuid, PROPERTY_NOTIFY or PROPERTY_WRITE, PERMISSION_WRITE)
            .apply { addDescriptor(BluetoothGattDescriptor(CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE)) }

    private companion object { val END = "END".toByteArray() }
}
