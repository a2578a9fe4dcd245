/*
 * Builds a plain View screen from AdminViewModel state and rebuilds all of it whenever any Compose
 * snapshot state is written, by posting draw to the layout's queue. Signed out, the screen shows
 * three login fields and a login button. Signed in, it lists each record group and takes a path
 * and a JSON body, which the model prepares and then submits or cancels. Every button is disabled
 * while the model is busy.
 */
package com.sysalia.admin

import android.app.Activity
import android.os.Bundle
import android.widget.*
import androidx.compose.runtime.snapshots.Snapshot
import org.json.JSONObject

class MainActivity : Activity() {
    private val model = AdminViewModel()
    private val screen by lazy { LinearLayout(this).apply { orientation = LinearLayout.VERTICAL } }
    private val fields by lazy { listOf("المستخدم", "كلمة المرور", "الرمز", "المسار", "JSON").map { EditText(this).apply { hint = it } } }
    /**
     * The observer is registered when the activity object is built, so onDestroy must dispose it
     * or later writes would keep posting draws.
     */
    private val observer = Snapshot.registerGlobalWriteObserver { screen.post(::draw) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ScrollView(this).apply { addView(screen) })
        draw()
    }

    override fun onDestroy() {
        observer.dispose()
        super.onDestroy()
    }

    private fun draw() {
        screen.removeAllViews()
        (model.error ?: model.notice)?.let(::line)
        // The five EditTexts are created once by lazy and re-added on each draw, so typed text
        // survives every rebuild.
        val (username, password, code, path, body) = fields
        if (model.me == null) {
            listOf(username, password, code).forEach(screen::addView)
            return button("دخول") { model.login("${username.text}", "${password.text}", "${code.text}") }
        }
        button("تحديث", model::refresh)
        button("خروج", model::logout)
        mapOf("المخزون" to model.stock, "الكتالوج" to model.catalog, "إصدارات المواد" to model.boms, "الحائزون" to model.holders,
            "الجرد" to model.counts, "المستخدمون" to model.users, "السجل" to model.audit).forEach { (title, records) -> line(title); records.forEach { line("$it") } }
        listOf(path, body).forEach(screen::addView)
        button("متابعة") {
            if (!model.can("${path.text}")) Toast.makeText(this, "لا تملك الصلاحية", Toast.LENGTH_SHORT).show()
            else runCatching { JSONObject("${body.text}") }.onSuccess { model.prepare("${path.text}", it) }
        }
        if (model.pending != null) { button("تأكيد", model::submit); button("إلغاء", model::cancelConfirmation) }
    }

    private fun line(text: String) = screen.addView(TextView(this).also { it.text = text })

    private fun button(label: String, action: () -> Unit) = screen.addView(Button(this).also {
        it.text = label
        it.isEnabled = !model.busy
        it.setOnClickListener { action() }
    })
}
