/*
 * Drives a BLE connection through a fixed setup chain: on connect it asks for high connection
 * priority and a 512-byte MTU, the MTU callback starts service discovery, and a successful
 * discovery creates an ApiHealthBleManager and asks it to subscribe. Later descriptor-write
 * results and characteristic notifications are forwarded to that manager. Status text reaches the
 * caller through onStatusChange. On disconnect the manager and the BluetoothGatt are both closed.
 */
package com.example.apihealthapp

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.util.Log

class ApiHealthGattCallback(
    private val context: Context,
    private val onStatusChange: (String) -> Unit,
    private val onDataReceived: (String) -> Unit
) : BluetoothGattCallback() {

    /**
     * Null until services are discovered and set back to null on disconnect, so the safe calls
     * below ignore any event that arrives before setup or after teardown.
     */
    var bleManager: ApiHealthBleManager? = null

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                Log.i("GATT", "¡Conectado! Iniciando configuración...")
                onStatusChange("Conectado")

                // Solicitar mejor latencia
                try {
                    // Each request has its own try, so a failure here still lets the MTU request
                    // run.
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
                } catch (e: Exception) { Log.e("GATT", "Error prioridad: $e") }

                // Solicitar MTU grande
                try {
                    // Discovery is started only from onMtuChanged, so if this request throws,
                    // setup stops at this point.
                    gatt.requestMtu(512)
                } catch (e: Exception) { Log.e("GATT", "Error MTU: $e") }
            }
            BluetoothProfile.STATE_DISCONNECTED -> {
                Log.w("GATT", "Desconectado.")
                onStatusChange("Desconectado")

                // Limpieza
                bleManager?.close()
                bleManager = null
                gatt.close()
            }
        }
    }

    override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
        Log.i("GATT", "MTU: $mtu. Buscando servicios...")
        // Called whatever the status is, so a rejected MTU request still continues the setup.
        gatt?.discoverServices()
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.i("GATT", "Servicios encontrados. Inicializando Manager...")
            onStatusChange("Sincronizando...")

            // The trailing lambda is the manager's last constructor argument; it only logs and
            // reports the completion status text.
            bleManager = ApiHealthBleManager(context, gatt, onDataReceived) {
                Log.i("GATT", ">>> SISTEMA LISTO <<<")
                onStatusChange("Sincronización completa")
            }
            bleManager?.subscribeToCharacteristics()
        } else {
            Log.e("GATT", "Fallo discovery: $status")
        }
    }

    // Delegación de eventos
    override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
        // Only successful writes are passed on; a failed descriptor write is dropped here without
        // a status update.
        if (status == BluetoothGatt.GATT_SUCCESS) bleManager?.onDescriptorWriteSuccess()
    }

    // Callback antiguo (obsoleto)
    @Deprecated("Deprecated in Java")
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        // Both overloads go to the same handler; this one takes the bytes from the
        // characteristic's own value field.
        bleManager?.handleNotification(characteristic, characteristic.value)
    }

    // Callback moderno
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        bleManager?.handleNotification(characteristic, value)
    }
}
