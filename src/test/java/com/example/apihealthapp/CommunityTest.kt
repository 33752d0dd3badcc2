/*
 * Robolectric tests that drive the dashboard's community screens against BackendServer: live chat,
 * forum, education articles, admin tools and plans. Each test starts Host, resets the server data,
 * writes a session the way login does, and builds DashboardActivity. Network replies arrive
 * asynchronously, so checks poll with Host.waitUntil, and the main looper is idled after each UI
 * action so that posted work runs. Server state is checked directly through the same ApiClient
 * calls the app makes.
 */
package com.example.apihealthapp

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.apihealthapp.api.ApiClient
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.BackendServer
import stubs.Host

@RunWith(RobolectricTestRunner::class)
class CommunityTest {
    /**
     * getInstance is called on every use instead of being stored in a field.
     */
    private val api get() = ApiClient.getInstance()
    private lateinit var act: DashboardActivity
    private lateinit var screen: ActivityController<DashboardActivity>

    /**
     * The reset gives each test the same starting data. The counts asserted below depend on it:
     * one forum post, one article and three users.
     */
    @Before fun setUp() { Host.start(); BackendServer.reset() }

    // Sesión guardada como la deja el login, luego el panel
    private fun open(id: Int, user: String, role: String) {
        // commit writes synchronously, so the session exists before onCreate reads the role.
        RuntimeEnvironment.getApplication().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE)
            .edit().putInt("MY_USER_ID", id).putString("MY_USERNAME", user).putString("MY_ROLE", role).commit()
        // setup takes the activity through creation and resume until it is visible.
        screen = Robolectric.buildActivity(DashboardActivity::class.java).setup()
        act = screen.get()
    }

    /**
     * Setting selectedItemId triggers the item listener just as a tap would; idling then runs the
     * pending fragment transaction.
     */
    private fun nav(item: Int) { act.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = item; idle() }
    private fun click(id: Int) { act.findViewById<View>(id).performClick(); idle() }
    /**
     * Runs every task on the main looper that is due at the current emulated time.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun list(id: Int, root: View = act.window.decorView) = root.findViewById<RecyclerView>(id)
    /**
     * This counts the adapter's items, not the rows that have been laid out.
     */
    private fun count(id: Int) = list(id).adapter!!.itemCount

    // Filas de una lista medida y colocada como en pantalla
    private fun rows(r: RecyclerView): List<View> {
        // A RecyclerView creates its child rows only after measure and layout. The fixed 1080 by
        // 5000 pixel area keeps every row in these tests within view, so the children list every
        // item in order.
        r.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(5000, MeasureSpec.EXACTLY))
        r.layout(0, 0, 1080, 5000)
        return List(r.childCount) { r.getChildAt(it) }
    }
    private fun row(id: Int, i: Int) = rows(list(id))[i]
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    // Diálogo de alta: rellena los EditText en orden y pulsa el botón positivo
    private fun fillDialog(vararg texts: String) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val form = shadowOf(dialog).view as LinearLayout
        // The i-th text goes into the i-th child of the form, so the arguments must follow the
        // order of the fields.
        texts.forEachIndexed { i, t -> (form.getChildAt(i) as EditText).setText(t) }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
    }

    /**
     * Asking for messages after id 0 returns the whole chat held by the server.
     */
    private fun chatOnServer() = api.getLiveMessages(0).execute().body()!!.getAsJsonArray("messages")

    @Test fun chatReadsOthersSendsMineSkipsBlank() {
        open(3, "juan", "general")
        nav(R.id.nav_live_chat)
        api.sendLiveMessage(2, "maria", "Hola desde el apiario").execute()
        // Advancing the clock only starts the poll; its reply still arrives asynchronously, hence
        // the wait that follows.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS) // siguiente sondeo
        Host.waitUntil("mensaje de maria") { count(R.id.recyclerLiveChat) == 1 }
        val other = row(R.id.recyclerLiveChat, 0)
        assertEquals("maria", other.text(R.id.tvSenderName))
        assertEquals("Hola desde el apiario", other.text(R.id.text_receive))
        // A message from another user shows only the received layout.
        assertEquals(View.GONE, other.findViewById<View>(R.id.layout_sent).visibility)

        act.findViewById<EditText>(R.id.etLiveMessage).setText("Buenas, maria")
        click(R.id.btnSendLive)
        Host.waitUntil("mi mensaje") { count(R.id.recyclerLiveChat) == 2 }
        val mine = row(R.id.recyclerLiveChat, 1)
        assertEquals("Buenas, maria", mine.text(R.id.text_sent))
        assertEquals(View.GONE, mine.findViewById<View>(R.id.layout_receive).visibility)
        // After a successful send the input field is cleared.
        assertEquals("", act.findViewById<EditText>(R.id.etLiveMessage).text.toString())

        act.findViewById<EditText>(R.id.etLiveMessage).setText("   ")
        click(R.id.btnSendLive)
        // A message made only of spaces is not sent, so both the server and the list still hold 2
        // messages.
        assertEquals(2, chatOnServer().size())
        assertEquals(2, count(R.id.recyclerLiveChat))
    }

    /**
     * Returns the first post in the dudas_usuarios category as seen by userId, with is_liked and
     * is_disliked for that user; it is null when the category is empty.
     */
    private fun serverPost(userId: Int) = api.getForumPosts("dudas_usuarios", userId).execute().body()!!
        .getAsJsonArray("posts").firstOrNull()?.asJsonObject

    @Test fun forumPostReactCommentAndAdminDelete() {
        open(2, "maria", "apicultor")
        nav(R.id.nav_forum)
        // The default category has one post, and the dudas category starts empty.
        Host.waitUntil("foro inicial") { count(R.id.recyclerForum) == 1 }
        click(R.id.btnCatDudas)
        Host.waitUntil("categoría vacía") { count(R.id.recyclerForum) == 0 }
        click(R.id.fabCreatePost)
        // Sale del foro antes de la respuesta; al volver, el post está
        synchronized(BackendServer) { fillDialog("¿Cuándo cosechar?", "Primera temporada con dos colmenas."); nav(R.id.nav_dashboard) }
        nav(R.id.nav_forum)
        Host.waitUntil("foro inicial") { count(R.id.recyclerForum) == 1 }
        click(R.id.btnCatDudas)
        Host.waitUntil("post nuevo") { rows(list(R.id.recyclerForum)).singleOrNull()?.text(R.id.tvPostTitle) == "¿Cuándo cosechar?" }
        var post = row(R.id.recyclerForum, 0)
        assertEquals("¿Cuándo cosechar?", post.text(R.id.tvPostTitle))
        assertEquals("Por: maria", post.text(R.id.tvAuthor))
        // maria is not an admin, so the delete button is hidden even on her own post.
        assertEquals(View.GONE, post.findViewById<View>(R.id.btnDeletePost).visibility)

        post.findViewById<View>(R.id.btnLikeLayout).performClick()
        // The row is fetched again because notifyItemChanged may rebind or replace the row view.
        post = row(R.id.recyclerForum, 0)
        assertEquals("1" to "0", post.text(R.id.tvLikeCount) to post.text(R.id.tvDislikeCount))
        Host.waitUntil("like en el servidor") { serverPost(2)!!["is_liked"].asBoolean }
        post.findViewById<View>(R.id.btnDislikeLayout).performClick()
        post = row(R.id.recyclerForum, 0)
        assertEquals("0" to "1", post.text(R.id.tvLikeCount) to post.text(R.id.tvDislikeCount))
        // The server must also show likes at 0, which proves it applied the same exclusion as the
        // screen.
        Host.waitUntil("dislike en el servidor") {
            serverPost(2)!!.let { it["is_disliked"].asBoolean && it["likes"].asInt == 0 && it["dislikes"].asInt == 1 } }

        post.findViewById<View>(R.id.btnCommentLayout).performClick(); idle()
        // The sheet is found by the "comments" tag that ForumAdapter uses when it shows it.
        val sheet = (act.supportFragmentManager.findFragmentByTag("comments") as CommentsBottomSheet).requireView()
        sheet.findViewById<EditText>(R.id.etNewComment).setText("Cuando el panal esté operculado")
        sheet.findViewById<View>(R.id.btnPostComment).performClick()
        Host.waitUntil("comentario") { list(R.id.recyclerComments, sheet).adapter!!.itemCount == 1 }
        val comment = rows(list(R.id.recyclerComments, sheet))[0]
        assertEquals("maria" to "Cuando el panal esté operculado", comment.text(R.id.tvCommentUser) to comment.text(R.id.tvCommentBody))
        // Al girar la pantalla la hoja se recrea con el mismo post
        screen.recreate(); act = screen.get(); idle()
        val again = (act.supportFragmentManager.findFragmentByTag("comments") as CommentsBottomSheet).requireView()
        Host.waitUntil("comentario tras girar") { list(R.id.recyclerComments, again).adapter!!.itemCount == 1 }

        // Sin + para quien no es admin en comunicados_admin
        click(R.id.btnCatAdmin)
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        // Anything other than VISIBLE passes, so GONE and INVISIBLE are both accepted.
        assertNotEquals(View.VISIBLE, act.findViewById<View>(R.id.fabCreatePost).visibility)

        // Opening again writes an admin session and builds a new activity; maria's post is still
        // on the server because the reset only runs in setUp.
        open(1, "admin", "admin")
        nav(R.id.nav_forum)
        Host.waitUntil("foro inicial") { count(R.id.recyclerForum) == 1 }
        click(R.id.btnCatDudas)
        Host.waitUntil("post de maria") { rows(list(R.id.recyclerForum)).singleOrNull()?.text(R.id.tvPostTitle) == "¿Cuándo cosechar?" }
        row(R.id.recyclerForum, 0).findViewById<View>(R.id.btnDeletePost).performClick()
        Host.waitUntil("post borrado") { count(R.id.recyclerForum) == 0 }
        // The post is gone from the server as well, so the category returns no first post.
        assertEquals(null, serverPost(1))
    }

    @Test fun eduListDetailAndAdminPublishes() {
        open(1, "admin", "admin")
        nav(R.id.nav_edu)
        Host.waitUntil("artículos") { count(R.id.recyclerEdu) == 1 }
        row(R.id.recyclerEdu, 0).findViewById<View>(R.id.btnReadMore).performClick()
        val detail = ShadowDialog.getLatestDialog()
        assertEquals("Control de la varroa", detail.findViewById<TextView>(R.id.tvDetailTitle).text.toString())
        assertTrue(detail.findViewById<TextView>(R.id.tvDetailContent).text.startsWith("Revise el fondo"))
        detail.findViewById<View>(R.id.fabCloseDetail).performClick()
        assertFalse(detail.isShowing)

        click(R.id.fabCreateEdu)
        // The fields are filled in order: title, introduction, then content. The new article is
        // expected to be first in the list.
        fillDialog("Alimentación de invierno", "Jarabe espeso antes del frío.", "Use jarabe 2:1 en otoño.")
        Host.waitUntil("artículo nuevo") { count(R.id.recyclerEdu) == 2 }
        val first = row(R.id.recyclerEdu, 0)
        assertEquals("Alimentación de invierno", first.text(R.id.tvTitle))
        assertEquals("Por: admin", first.text(R.id.tvAuthor))
        assertEquals("Jarabe espeso antes del frío.", first.text(R.id.tvIntro))
    }

    @Test fun adminChangesRoleDeletesUserAndClearsChat() {
        open(1, "admin", "admin")
        click(R.id.btnAdminMode)
        // Three users are listed, and row 2 is the third one, the user whose role and account are
        // changed below.
        Host.waitUntil("usuarios") { count(R.id.recyclerUsers) == 3 }
        row(R.id.recyclerUsers, 2).findViewById<View>(R.id.btnEditRole).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2) // apicultor
        Host.waitUntil("rol nuevo") { row(R.id.recyclerUsers, 2).text(R.id.tvRole) == "Rol: apicultor" }
        // Sale de la pantalla antes de la respuesta
        row(R.id.recyclerUsers, 2).findViewById<View>(R.id.btnEditRole).performClick()
        synchronized(BackendServer) { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); nav(R.id.nav_dashboard) }
        // The role chosen after leaving the screen still reaches the server, and the list shown on
        // return reflects it.
        Host.waitUntil("rol en el servidor") { api.getAllUsers("admin").execute().body()!!.getAsJsonArray("users")[2].asJsonObject["role"].asString == "profesional" }
        click(R.id.btnAdminMode)
        Host.waitUntil("usuarios") { count(R.id.recyclerUsers) == 3 }

        row(R.id.recyclerUsers, 2).findViewById<View>(R.id.btnDeleteUser).performClick()
        // Deletion happens only after the positive button of the confirmation dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.waitUntil("usuario borrado") { count(R.id.recyclerUsers) == 2 }
        // The remaining users keep their order.
        assertEquals(listOf("admin", "maria"), rows(list(R.id.recyclerUsers)).map { it.text(R.id.tvUsername) })

        api.sendLiveMessage(2, "maria", "Mensaje viejo").execute()
        click(R.id.btnClearChat)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The toast text is the only sign of completion on screen, so the test waits for it before
        // checking the server.
        Host.waitUntil("chat limpio") { ShadowToast.getTextOfLatestToast() == "Chat Limpiado" }
        assertEquals(0, chatOnServer().size())
    }

    @Test fun plansListAndSubscribeOpensPaymentPage() {
        open(3, "juan", "general")
        click(R.id.btnNavMarket)
        Host.waitUntil("planes") { count(R.id.recyclerPlans) == 3 }
        val plans = rows(list(R.id.recyclerPlans))
        assertEquals("Hasta 1 Colmenas", plans[0].text(R.id.tvHiveLimit))
        assertEquals("Profesional" to "Colmenas Ilimitadas", plans[2].text(R.id.tvPlanName) to plans[2].text(R.id.tvHiveLimit))
        plans[2].findViewById<View>(R.id.btnSubscribe).performClick()
        // Subscribing starts an ACTION_VIEW intent for the payment URL with plan_id 3; the page is
        // then fetched straight from BackendServer to check its text.
        val intent = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("${BackendServer.url}crear_pago.php?plan_id=3", intent.data.toString())
        val page = java.net.URL(intent.data.toString()).readText()
        assertTrue(page, "Plan Profesional" in page && "$29.99 USD" in page && "no se ha cobrado nada" in page)
    }
}
