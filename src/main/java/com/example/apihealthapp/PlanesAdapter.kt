/*
 * Shows subscription plans as list rows and opens the chosen plan's payment page in an external
 * viewer. The adapter keeps the list it is given by reference, so PlanesFragment refills that list
 * and calls notifyDataSetChanged to refresh. Each bind formats the hive limit and sets the
 * subscribe button to open a URL built from BASE_URL_WEB and the plan id.
 */
package com.example.apihealthapp

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class PlanesAdapter(
    private val plans: List<Plan>
) : RecyclerView.Adapter<PlanesAdapter.ViewHolder>() {

    /**
     * Read from the JVM system property apihealth.server, with a built-in default; the value must
     * end with a slash because the script name is appended directly.
     */
    private val BASE_URL_WEB = System.getProperty("apihealth.server", "http://192.168.2.101/apihealth/")

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_plan, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val plan = plans[position]

        holder.tvName.text = plan.name
        holder.tvPrice.text = plan.price_formatted

        // -1 is the unlimited marker; any other value, including 0, is shown as a count.
        if (plan.hive_limit == -1) {
            holder.tvLimit.text = "Colmenas Ilimitadas"
        } else {
            holder.tvLimit.text = "Hasta ${plan.hive_limit} Colmenas"
        }

        // Acción del botón
        holder.btnSub.setOnClickListener {
            // Construir URL para el pago
            val urlPago = "${BASE_URL_WEB}crear_pago.php?plan_id=${plan.id}"

            // Abrir en el navegador del celular
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlPago))
            // Each bind sets a new listener that captures the current plan, so a recycled row
            // opens the URL of the plan now bound to it.
            holder.itemView.context.startActivity(intent)
        }
    }

    override fun getItemCount() = plans.size

    /**
     * Looks up the row's views once at creation, so each bind only sets text and the listener.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvPlanName)
        val tvPrice: TextView = view.findViewById(R.id.tvPlanPrice)
        val tvLimit: TextView = view.findViewById(R.id.tvHiveLimit)
        val btnSub: Button = view.findViewById(R.id.btnSubscribe)
    }
}
