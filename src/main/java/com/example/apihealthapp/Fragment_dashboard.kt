/*
 * Inflates the dashboard layout, shows the last temperature and humidity held by the host
 * DashboardActivity, and wires shortcuts. One card swaps in SyncFragment through the host's
 * loadFragment, two buttons open the full gallery and reports screens, one starts
 * BeeService.analyzeSmart with the host's beeCallback, and one opens ApiBeeActivity. showTelemetry
 * can run again to refresh the two labels, but only after onCreateView has bound them.
 */
package com.example.apihealthapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * Inicio: última telemetría y accesos a sincronizar, galería, informes y análisis.
 */
class Fragment_dashboard : Fragment() {

    private lateinit var tvTemp: TextView
    private lateinit var tvHum: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_dashboard, container, false)
        // Throws ClassCastException if the fragment is hosted by any other activity.
        val dashboard = requireActivity() as DashboardActivity
        // Falls back to 0 when no id is stored, and that 0 is then passed to both analyzeSmart and
        // the USER_ID extra.
        val userId = dashboard.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).getInt("MY_USER_ID", 0)

        tvTemp = view.findViewById(R.id.tvTemp)
        tvHum = view.findViewById(R.id.tvHum)
        showTelemetry()

        view.findViewById<View>(R.id.cardCenterContainer).setOnClickListener { dashboard.loadFragment(SyncFragment()) }
        view.findViewById<View>(R.id.btnViewAllGallery).setOnClickListener { startActivity(Intent(dashboard, FullGalleryActivity::class.java)) }
        view.findViewById<View>(R.id.btnViewAllReports).setOnClickListener { startActivity(Intent(dashboard, FullReportsActivity::class.java)) }
        view.findViewById<View>(R.id.btnMaiaCenter).setOnClickListener { BeeService.analyzeSmart(userId, dashboard.beeCallback) }
        view.findViewById<View>(R.id.btnOpenPdf).setOnClickListener {
            startActivity(Intent(dashboard, ApiBeeActivity::class.java).putExtra("USER_ID", userId))
        }
        return view
    }

    fun showTelemetry() {
        // Returns silently when the fragment is detached or the host is another activity.
        val dashboard = activity as? DashboardActivity ?: return
        // For example, a lastTemp of 21.5 shows "21.5 °C", and null shows "-- °C".
        tvTemp.text = dashboard.lastTemp?.let { "$it °C" } ?: "-- °C"
        tvHum.text = dashboard.lastHum?.let { "$it %" } ?: "-- %"
    }
}
