/*
 * Receives the result or error text of a hive analysis request.
 */
package com.example.apihealthapp

interface BeeAnalysisCallback {
    fun onSuccess(diagnosis: String, risk: String, count: Int)
    fun onError(error: String)
}
