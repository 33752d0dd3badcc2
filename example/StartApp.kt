// Ejemplo de arranque: corre la app como la corre su host (Robolectric) contra el backend sustituto,
// entra con un usuario del archivo semilla e imprime los textos de cada pantalla.
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.example.apihealthapp.DashboardActivity
import com.example.apihealthapp.MainActivity
import com.example.apihealthapp.R
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.BackendServer
import stubs.Host
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class StartApp {
    /**
     * Walks the view tree depth first and gathers the visible text in on-screen order. The
     * visibility check comes first, so a hidden view also hides everything inside it. EditText is
     * tested before TextView because it is a subclass of TextView; it prints the hint in brackets
     * and then the typed text. Blank labels are dropped.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is EditText -> listOf("[${view.hint}] ${view.text}")
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun show(activity: Activity) =
        println("== ${activity.javaClass.simpleName}\n" + texts(activity.window.decorView).joinToString("\n"))

    @Test fun start() {
        Host.start()
        println("Backend sustituto en ${BackendServer.url}")
        val login = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        show(login)
        login.findViewById<EditText>(R.id.etUser).setText("admin")
        login.findViewById<EditText>(R.id.etPass).setText("admin123")
        login.findViewById<View>(R.id.btnLogin).performClick()
        var next: android.content.Intent? = null
        // The login reply arrives asynchronously. waitUntil idles the main looper until the click
        // starts another activity, keeps that Intent, and gives up after 10 s.
        Host.waitUntil("el panel") { next = shadowOf(login).nextStartedActivity; next != null }
        // Robolectric records started activities instead of launching them, so the dashboard is
        // built from the captured Intent to keep its extras.
        show(Robolectric.buildActivity(DashboardActivity::class.java, next).setup().get())
    }
}

fun main() {
    // Runs through JUnitCore so the Robolectric runner sets up Android. The process exits with 1
    // if any failure occurs.
    val result = JUnitCore.runClasses(StartApp::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
