/*
 * Scans for a Bluetooth LE device whose advertised name contains one of two fixed substrings,
 * shows progress in a status text view, and hands the first match to DashboardActivity to connect.
 * A tap on the scan card either starts a scan or asks for the missing permissions. The isScanning
 * flag is set by startScan and cleared by stopScan. It blocks double starts, keeps the highlighted
 * stroke while a scan runs, and tells the timeout and the scan callback whether a scan is still
 * live. onResume turns the activity's full-screen mode on, and onPause stops any scan and turns it
 * off.
 */
package com.example.apihealthapp

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.material.card.MaterialCardView

class SyncFragment : Fragment() {

    private lateinit var btnScan: MaterialCardView
    private lateinit var tvLog: TextView
    private lateinit var btnProfileSync: CardView

    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Goes true in startScan before the scanner starts and false in stopScan; the touch listener,
     * the timeout and the scan callback all read it.
     */
    private var isScanning = false
    /**
     * Bound to the main looper, so the delayed timeout runs on the UI thread and may update views.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * From API 31 (S) on, the runtime scan and connect permissions are used, and older versions
     * use the legacy Bluetooth pair; both lists also hold fine location, and hasPermissions needs
     * every entry granted.
     */
    private val REQUIRED_PERMISSIONS = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
    } else {
        arrayOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_sync, container, false)

        btnScan = view.findViewById(R.id.btnScan)
        tvLog = view.findViewById(R.id.tvStatus)
        btnProfileSync = view.findViewById(R.id.btnProfileSync)

        val bluetoothManager = requireContext().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        // The adapter may be null on hardware without Bluetooth; the calls below go through safe
        // calls, so a scan then finds nothing and the timeout reports failure.
        bluetoothAdapter = bluetoothManager.adapter

        setupNeonButton()

        btnScan.setOnClickListener {
            if (hasPermissions()) startScan() else requestPermissions(REQUIRED_PERMISSIONS, 101)
        }

        btnProfileSync.setOnClickListener {
            (activity as? DashboardActivity)?.loadProfileFromSync()
        }

        return view
    }

    override fun onResume() {
        super.onResume()
        (activity as? DashboardActivity)?.toggleFullScreenMode(true)
    }

    override fun onPause() {
        super.onPause()
        // stopScan does nothing when no scan is running, so pausing is harmless in that case.
        stopScan()
        (activity as? DashboardActivity)?.toggleFullScreenMode(false)
    }

    private fun setupNeonButton() {
        btnScan.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    btnScan.setStrokeColor(Color.parseColor("#00FFFF")) // Neon Cyan masivo al tocar
                    btnScan.cardElevation = 20f
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // While a scan runs, the cyan stroke from startScan stays after the finger
                    // lifts.
                    if (!isScanning) {
                        btnScan.setStrokeColor(ContextCompat.getColor(requireContext(), R.color.selector_borde_colmena))
                        btnScan.cardElevation = 12f
                    }
                }
            }
            // Returning false leaves the event unconsumed, so the card's click listener still
            // fires.
            false
        }
    }

    @SuppressLint("MissingPermission")
    private fun startScan() {
        // Extra taps during a running scan are ignored.
        if (isScanning || !hasPermissions()) return

        isScanning = true
        updateBeeStatus("🐝 Buscando colmena...")

        btnScan.setStrokeColor(Color.parseColor("#00FFFF"))

        bluetoothAdapter?.bluetoothLeScanner?.startScan(scanCallback)

        // Gives up after 10000 ms (10 s), but only if no device was found earlier. A timeout left
        // from an earlier scan is dropped first.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            if (isScanning) {
                stopScan()
                updateBeeStatus("❌ No se encontró la colmena.")
            }
        }, 10000)
    }

    private fun stopScan() {
        // Returns early when no scan is live, so onPause, the timeout and the callback can each
        // call it.
        if (!isScanning || !hasPermissions()) return
        isScanning = false
        bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
        btnScan.setStrokeColor(ContextCompat.getColor(requireContext(), R.color.selector_borde_colmena))
    }

    private fun updateBeeStatus(msg: String) {
        tvLog.text = msg
    }

    @SuppressLint("MissingPermission")
    private fun connectToDeviceGlobal(device: BluetoothDevice) {
        val activity = activity as? DashboardActivity
        if (activity != null) {
            updateBeeStatus("👑 Conectando...")
            activity.initiateBleConnection(device)
        }
    }

    @SuppressLint("MissingPermission")
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            result?.device?.let { device ->
                if (hasPermissions()) {
                    val name = device.name
                    // The isScanning check drops results that arrive after stopScan; for example,
                    // "ESP32_Node" matches, while a device with no name is skipped.
                    if (isScanning && name != null && (name.contains("ApiHealth") || name.contains("ESP32"))) {
                        updateBeeStatus("🍯 ¡Colmena encontrada!")
                        // Clearing isScanning here also makes the pending timeout do nothing.
                        stopScan()
                        connectToDeviceGlobal(device)
                    }
                }
            }
        }

        override fun onScanFailed(errorCode: Int) {
            // Only the scanner's numeric error code is shown.
            updateBeeStatus("Error: $errorCode")
        }
    }

    private fun hasPermissions(): Boolean {
        for (p in REQUIRED_PERMISSIONS) {
            // One denied entry is enough to fail the check.
            if (ContextCompat.checkSelfPermission(requireContext(), p) != PackageManager.PERMISSION_GRANTED) return false
        }
        return true
    }
}
