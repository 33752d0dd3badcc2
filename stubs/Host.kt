// Stand-in for the Android host's part around the app under Robolectric: the backend stand-in,
// the manifest providers a device would create, callbacks on the main thread, and waiting for them.
package stubs

import android.os.Environment
import android.os.Looper
import com.example.apihealthapp.api.ApiClient
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

object Host {
    fun start() {
        BackendServer.url
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // Como en el teléfono, Download queda dentro del almacenamiento externo que sirve el FileProvider
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).parentFile!!.toPath())
        // Retrofit entrega sus callbacks en el hilo principal solo en una VM Dalvik, como en el teléfono
        okhttp3.internal.platform.Platform.get()
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        try { ApiClient.getInstance() } finally { System.setProperty("java.vm.name", vm) }
    }

    /** Procesa el hilo principal hasta que se cumpla la condición (o falla a los 10 s). */
    fun waitUntil(what: String = "condición", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("Tiempo agotado esperando: $what")
    }
}
