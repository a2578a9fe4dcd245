/*
 * Tests AdminViewModel and MainActivity under Robolectric against an in-memory AdminServer. The
 * server's URL is put in sysalia.api.url before any request, so Api reaches it. Before each test,
 * owner and clerk sign in through real HTTP calls. The helper call runs a model action and then
 * settles until busy clears.
 */
package com.sysalia.admin

import android.view.*
import android.widget.*
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AdminViewModelTest {
    private val server = AdminServer().also { System.setProperty("sysalia.api.url", it.url) }
    private val owner = AdminViewModel()
    private val clerk = AdminViewModel()
    private val none = JSONObject()

    /**
     * Polls up to 1000 times, sleeping 10 ms and draining the main looper between checks. Once the
     * condition holds, the remaining rounds do nothing. If it never holds, the loop ends after
     * about ten seconds without failing, and a later assertion catches it.
     */
    private fun settle(done: () -> Boolean) = repeat(1000) { if (!done()) { Thread.sleep(10); ShadowLooper.idleMainLooper() } }
    private fun AdminViewModel.call(block: AdminViewModel.() -> Unit) = apply { block(); settle { !busy } }

    @Before fun signIn() {
        owner.call { login("owner", "owner-pass", "111111") }
        clerk.call { login("clerk", "clerk-pass", "222222") }
    }

    @After fun stop() = server.stop()

    @Test fun mainActivitySignsInAndSavesAStockRecord() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun views(view: View = activity.window.decorView): List<TextView> =
            if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else listOfNotNull(view as? TextView)
        fun shown(text: String) = views().any { it !is EditText && it.isEnabled && text in it.text }
        fun press(label: String, vararg texts: String) {
            settle { shown(label) }
            // EditTexts are filled in screen order, so login texts go to user, password and code,
            // and a later pair goes to path and JSON. Fields left without a text are untouched.
            views().filterIsInstance<EditText>().zip(texts).forEach { (field, text) -> field.setText(text) }
            views().first { it.text == label }.performClick()
        }
        press("دخول", "owner", "owner-pass", "111111")
        press("متابعة", "/stock", """{"item":"bolt"}""")
        press("تأكيد")
        settle { shown("bolt") }
        assertTrue(shown("تم الحفظ بنجاح"))
    }

    @Test fun refreshShowsWhatAnotherSessionSaved() {
        clerk.call { prepare("/stock", none); submit() }
        assertEquals(1, owner.call { refresh() }.stock.size)
    }

    @Test fun signOutClearsTheSession() = assertNull(owner.call { logout() }.run { me ?: users.firstOrNull() })

    @Test fun capabilities() {
        assertTrue(owner.can("/catalog") && clerk.can("/stock"))
        assertFalse(clerk.can("/catalog") || AdminViewModel().can("/stock"))
    }

    @Test fun cancelDropsThePreparedAction() = assertNull(owner.apply { prepare("/stock", none); cancelConfirmation() }.pending)

    @Test fun errors() {
        assertTrue(AdminViewModel().call { login("owner", "owner-pass", "0") }.run { me == null && "الجلسة" in error!! })
        clerk.call { prepare("/catalog", none); submit() }
        assertTrue(clerk.pending == null && "صلاحية" in clerk.error!!)
        clerk.prepare("/stock", none)
        val action = clerk.pending
        // With the server stopped, the next submit cannot connect. The same prepared action must
        // stay pending, and cancel must still clear it.
        server.stop()
        clerk.call { submit() }
        assertTrue(clerk.pending === action && "الاتصال" in clerk.error!!)
        assertNull(clerk.apply { cancelConfirmation() }.pending)
        assertNull(clerk.call { logout() }.me)
    }
}
