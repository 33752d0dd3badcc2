/*
 * Hosts the app's main screens in one fragment container and swaps them on request. On creation it
 * reads the saved role to show or hide the admin button, connects the top buttons and the bottom
 * bar to loadFragment, and shows the dashboard first. A BLE connection sends text messages from
 * the Bluetooth thread through runOnUiThread into onHiveData. That method starts a hive analysis,
 * builds a PDF report, or stores temperature and humidity for the dashboard to show. Analysis
 * results come back through beeCallback as a dialog on success or a toast on error.
 */
package com.example.apihealthapp

import android.annotation.SuppressLint
import android.app.Dialog
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.json.JSONObject

/**
 * Contenedor de los fragmentos: barra superior, barra inferior y la conexión BLE con la colmena.
 */
class DashboardActivity : AppCompatActivity() {

    /**
     * Both bars are set in onCreate, so toggleFullScreenMode must not run before onCreate has
     * finished.
     */
    private lateinit var topNavbar: View
    private lateinit var bottomNav: BottomNavigationView

    // Última telemetría recibida de la colmena
    var lastTemp: Double? = null
    /**
     * Both readings stay null until the first plain telemetry message arrives; an analysis started
     * before then sends 0.0 for each.
     */
    var lastHum: Double? = null
    /**
     * Empty until initiateBleConnection stores the device address; onHiveData passes this value to
     * analyzeHive as the hive identifier.
     */
    private var hiveId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard_container)
        supportActionBar?.hide()

        topNavbar = findViewById(R.id.topNavbar)
        bottomNav = findViewById(R.id.bottom_navigation)

        // With no saved session the role falls back to "general", so the admin button stays
        // hidden.
        val role = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).getString("MY_ROLE", "general")
        val btnAdmin = findViewById<View>(R.id.btnAdminMode)
        // Solo el admin ve el modo administrador
        btnAdmin.visibility = if (role == "admin") View.VISIBLE else View.GONE
        btnAdmin.setOnClickListener { loadFragment(AdminFragment()) }
        findViewById<View>(R.id.btnNavMarket).setOnClickListener { loadFragment(PlanesFragment()) }

        // Any item not matched here, including nav_dashboard, falls through to the dashboard
        // fragment.
        bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_edu -> loadFragment(EduFragment())
                R.id.nav_forum -> loadFragment(ForumFragment())
                R.id.nav_live_chat -> loadFragment(ChatLiveFragment())
                else -> loadFragment(Fragment_dashboard())
            }
            // Returning true lets the bottom bar mark the tapped item as selected.
            true
        }
        // On recreation the fragment manager restores the previous fragment itself, so loading
        // only on first creation keeps the current screen from being replaced by a new dashboard.
        if (savedInstanceState == null) loadFragment(Fragment_dashboard())
    }

    fun loadFragment(fragment: Fragment) {
        // The transaction is not added to the back stack, so Back does not return to the previous
        // screen. commit runs later on the main thread, which is why the tests idle the looper
        // before checking the container.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
    }

    // Pantalla completa mientras se sincroniza
    fun toggleFullScreenMode(enabled: Boolean) {
        // true hides both bars completely (GONE); false shows them again.
        val visibility = if (enabled) View.GONE else View.VISIBLE
        topNavbar.visibility = visibility
        bottomNav.visibility = visibility
    }

    /**
     * Leaving the sync screen puts a new dashboard fragment in the container.
     */
    fun loadProfileFromSync() {
        loadFragment(Fragment_dashboard())
    }

    /**
     * The lint warning for the Bluetooth permission is silenced; the method itself does not check
     * that the permission was granted.
     */
    @SuppressLint("MissingPermission")
    fun initiateBleConnection(device: BluetoothDevice) {
        hiveId = device.address
        // Los callbacks llegan desde el hilo de Bluetooth
        val callback = ApiHealthGattCallback(this,
            { status -> runOnUiThread { Toast.makeText(this, status, Toast.LENGTH_SHORT).show() } },
            { data -> runOnUiThread { onHiveData(data) } })
        // autoConnect is false, so the connection is attempted directly instead of waiting for the
        // device to come into range.
        device.connectGatt(this, false, callback)
    }

    private fun onHiveData(data: String) {
        // User id 0 is used when no session has been saved.
        val userId = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).getInt("MY_USER_ID", 0)
        try {
            // The prefixes are checked first, so a message is parsed as telemetry only if it has
            // neither prefix. For example, "FILE_SAVED:foto.jpg" sends "foto.jpg" to analyzeHive
            // together with the last readings.
            when {
                data.startsWith("FILE_SAVED:") ->
                    BeeService.analyzeHive(data.removePrefix("FILE_SAVED:"), lastTemp ?: 0.0, lastHum ?: 0.0, userId, hiveId, beeCallback)
                data.startsWith("REPORT_DATA:") -> {
                    val json = JSONObject(data.removePrefix("REPORT_DATA:"))
                    PdfGenerator.createStatisticalReport(this, json.getInt("ciclo"), json.getDouble("temp"), json.getDouble("hum"))
                }
                else -> {
                    // For example, {"temp":34.5,"hum":60} sets lastTemp to 34.5 and lastHum to
                    // 60.0. The dashboard refreshes only if it is the fragment shown at that
                    // moment.
                    val json = JSONObject(data)
                    lastTemp = json.getDouble("temp")
                    lastHum = json.getDouble("hum")
                    (supportFragmentManager.findFragmentById(R.id.fragment_container) as? Fragment_dashboard)?.showTelemetry()
                }
            }
        } catch (e: Exception) {
            // A message that is not valid JSON or lacks a key shows this toast. So does any
            // exception thrown while starting the analysis or creating the report.
            Toast.makeText(this, "Dato inválido de la colmena", Toast.LENGTH_SHORT).show()
        }
    }

    // Resultado de ambos modos de análisis
    val beeCallback = object : BeeAnalysisCallback {
        // Each result opens a new dialog that shows the diagnosis, the risk level and the Varroa
        // count until the user closes it.
        override fun onSuccess(diagnosis: String, risk: String, count: Int) {
            val dialog = Dialog(this@DashboardActivity)
            dialog.setContentView(R.layout.dialog_bee_result)
            dialog.findViewById<TextView>(R.id.tvDiagnosisBody).text = diagnosis
            dialog.findViewById<TextView>(R.id.tvRiskBadge).text = "Riesgo: $risk"
            dialog.findViewById<TextView>(R.id.tvVarroaCount).text = "Varroa estimada: $count"
            dialog.findViewById<View>(R.id.btnCloseDialog).setOnClickListener { dialog.dismiss() }
            dialog.show()
        }

        // The error text from the analysis is shown as a long toast.
        override fun onError(error: String) {
            Toast.makeText(this@DashboardActivity, error, Toast.LENGTH_LONG).show()
        }
    }
}
