/*
 * Shows the available plans in a RecyclerView and requests them from the server each time its view
 * is created. The adapter shares plansList by reference, so the Retrofit callback refills that
 * same list and notifies the adapter instead of creating a new adapter. The request runs
 * asynchronously through enqueue, and the JSON must have status "success" and a plans array whose
 * objects carry every Plan field.
 */
package com.example.apihealthapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.apihealthapp.api.ApiClient
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PlanesFragment : Fragment() {

    private lateinit var adapter: PlanesAdapter
    /**
     * This list is shared with the adapter; it is cleared before each refill, so recreating the
     * view does not duplicate plans.
     */
    private val plansList = mutableListOf<Plan>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_planes, container, false)
        val recycler = view.findViewById<RecyclerView>(R.id.recyclerPlans)

        adapter = PlanesAdapter(plansList)
        recycler.layoutManager = LinearLayoutManager(context)
        recycler.adapter = adapter

        // Called after the adapter is assigned, because the response callback uses it.
        loadPlans()

        return view
    }

    private fun loadPlans() {
        ApiClient.getInstance().getPlans().enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                val body = response.body()
                // The body is null for unsuccessful HTTP responses; a null body or any other
                // status leaves the list unchanged without a message.
                if (body != null && body.get("status").asString == "success") {
                    plansList.clear()
                    val plansArray = body.getAsJsonArray("plans")
                    for (p in plansArray) {
                        // JSON fields are passed in the same order as the Plan constructor
                        // parameters.
                        val obj = p.asJsonObject
                        plansList.add(
                            Plan(
                                obj.get("id").asInt,
                                obj.get("name").asString,
                                obj.get("price").asDouble,
                                obj.get("price_formatted").asString,
                                obj.get("currency").asString,
                                obj.get("hive_limit").asInt
                            )
                        )
                    }
                    // Refreshes every row, because the entire list was replaced.
                    adapter.notifyDataSetChanged()
                }
            }
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                // context is null once the fragment is detached, and the elvis return then skips
                // the Toast.
                Toast.makeText(context ?: return, "Error al cargar planes", Toast.LENGTH_SHORT).show()
            }
        })
    }
}
