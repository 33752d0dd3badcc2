/*
 * Shows report entries as rows with a name and a date; tapping a row passes that report's path to
 * the callback given by the caller. updateData replaces the whole list and redraws every row.
 * Changing the old list in place does not redraw anything.
 */
package com.example.apihealthapp

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * name and date are only displayed; path is only passed to the click callback.
 */
data class ReportModel(val name: String, val date: String, val path: String)

/**
 * Lista de informes PDF. El clic entrega la ruta del archivo.
 */
class ReportsAdapter(
    private var reports: List<ReportModel>,
    private val onReportClick: (String) -> Unit
) : RecyclerView.Adapter<ReportsAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(R.id.tvReportTitle)
        val tvDate: TextView = view.findViewById(R.id.tvReportDate)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_report, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val report = reports[position]
        holder.tvTitle.text = report.name
        holder.tvDate.text = report.date
        holder.itemView.setOnClickListener { onReportClick(report.path) }
    }

    override fun getItemCount() = reports.size

    fun updateData(newReports: List<ReportModel>) {
        reports = newReports
        notifyDataSetChanged()
    }
}
