/*
 * Shows a full-screen WebView built in code, which loads a server page for the user id passed in
 * the intent and keeps navigation inside the app.
 */
package com.example.apihealthapp

import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

class ApiBeeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Creamos la WebView por código
        val webView = WebView(this)
        setContentView(webView)

        // Configuración de la WebView
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
        }

        webView.setBackgroundColor(0xFF121212.toInt())
        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = object : WebViewClient() {} // Para que navegue dentro de la app

        // 0 is the default when the extra is missing. Only positive ids load a page; otherwise the
        // view stays blank.
        val userId = intent.getIntExtra("USER_ID", 0)
        if (userId > 0) {
            // The base comes from the "apihealth.server" system property, or the built-in default
            // when it is unset. The page path is appended directly, so the base must end with a
            // slash.
            val url = System.getProperty("apihealth.server", "https://reports.example/") + "ver_reporte_movil.php?uid=$userId"
            webView.loadUrl(url)
        }
    }
}
