/*
 * Holds the admin screen's session and data as Compose state, and runs every server call through
 * one guarded coroutine runner. Login stores the returned token on the Api and then load fetches
 * the profile and each list; refresh and a confirmed submit reload the same way. Writes take two
 * steps: prepare stores a PendingAction and raises the confirmation, then submit sends it. Only
 * perform sets and clears busy, so calls never overlap, and a 401 while logged in wipes all
 * session state.
 */
package com.sysalia.admin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class AdminViewModel : ViewModel() {
    private val api = Api()

    var me by mutableStateOf<JSONObject?>(null); private set
    var stock by mutableStateOf(listOf<JSONObject>()); private set
    var catalog by mutableStateOf(listOf<JSONObject>()); private set
    var boms by mutableStateOf(listOf<JSONObject>()); private set
    var holders by mutableStateOf(listOf<JSONObject>()); private set
    var counts by mutableStateOf(listOf<JSONObject>()); private set
    var users by mutableStateOf(listOf<JSONObject>()); private set
    var audit by mutableStateOf(listOf<JSONObject>()); private set
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var notice by mutableStateOf<String?>(null)
        private set
    var pending by mutableStateOf<PendingAction?>(null)
        private set
    var confirming by mutableStateOf(false)
        private set

    val owner get() = me?.getJSONObject("user")?.optBoolean("is_owner") == true
    /**
     * Owners pass every check. Anyone else needs an entry in the permissions array whose
     * capability field matches, and having no profile or no array yields false.
     */
    fun can(capability: String): Boolean = owner || objects(me?.optJSONArray("permissions") ?: return false).any { it.optString("capability") == capability }

    fun login(username: String, password: String, code: String) = perform {
        val body = JSONObject().put("username", username).put("password", password).put("code", code)
        val response = api.request("/auth/login", body)
        api.token = response.getString("token"); load()
    }

    /**
     * Requests run one after another, so a failure partway through leaves the earlier lists
     * updated and the later ones unchanged. The user list is fetched only for owners and is
     * emptied for everyone else.
     */
    private suspend fun load() {
        me = api.request("/me")
        catalog = objects(api.request("/catalog").getJSONArray("items")); boms = objects(api.request("/bom").getJSONArray("versions")); holders = objects(api.request("/holders").getJSONArray("holders"))
        stock = objects(api.request("/stock").getJSONArray("stock")); counts = objects(api.request("/counts").getJSONArray("counts"))
        audit = objects(api.request("/audit").getJSONArray("events"))
        users = if (owner) objects(api.request("/users").getJSONArray("users")) else emptyList()
    }
    fun refresh() = perform { load() }
    /**
     * The finally block clears the local session even when the logout request fails, while perform
     * still reports that failure.
     */
    fun logout() = perform { try { api.request("/auth/logout", JSONObject()) } finally { clearSession() } }

    /**
     * Resets everything to the logged-out state, including any action awaiting confirmation.
     */
    private fun clearSession() {
        api.token = null
        me = null
        stock = emptyList(); catalog = emptyList(); boms = emptyList(); holders = emptyList(); counts = emptyList()
        audit = emptyList(); users = emptyList()
        pending = null; confirming = false
    }

    /**
     * Ignored while a call runs or while another action is waiting, so at most one action is held
     * at a time.
     */
    fun prepare(path: String, body: JSONObject) { if (!busy && pending == null) { pending = PendingAction(path, body); confirming = true; error = null; notice = null } }
    /**
     * Does nothing while busy, so an action being sent cannot be dropped mid-request.
     */
    fun cancelConfirmation() { if (!busy) { pending = null; confirming = false } }
    /**
     * The pending action stays set until the request succeeds, so after a network failure it can
     * be resent with the same key.
     */
    fun submit() {
        val request = pending ?: return
        if (busy) return
        confirming = false
        perform {
            api.request(request.path, request.body, request.key)
            pending = null; notice = "تم الحفظ بنجاح"
            // A reload failure after a successful write gets its own message, so the save is not
            // shown as failed.
            try { load() } catch (_: Exception) { error = "تم الحفظ، لكن تعذر تحديث العرض. اضغط تحديث." }
        }
    }

    // Runs one operation at a time and turns failures into user-facing messages.
    private fun perform(block: suspend () -> Unit) {
        // A call made while another is running is dropped, not queued.
        if (busy) return
        busy = true; error = null
        viewModelScope.launch {
            try { block() } catch (exception: ApiException) {
                error = when (exception.status) {
                    401 -> "انتهت الجلسة أو بيانات الدخول غير صحيحة. تحقق من رمز المصادقة."
                    403 -> "لا تملك صلاحية تنفيذ هذه العملية."
                    409 -> "تعارض في البيانات. قد يكون المخزون قد تغير أو السجل موجوداً. حدّث العرض وراجع العملية."
                    429 -> "محاولات كثيرة. يرجى الانتظار قبل المحاولة مجدداً."
                    else -> "تعذر حفظ العملية. تحقق من الحقول المدخلة."
                }
                // This only fires when a session exists, so a failed login does not trigger a
                // reset.
                if (exception.status == 401 && me != null) clearSession()
                // Client rejections such as 403 or 409 discard the pending action, so it must be
                // prepared again. Server errors and network failures keep it.
                if (exception.status in 400..499 && exception.status != 401) pending = null
            } catch (_: Exception) { error = "تعذر الاتصال. تحقق من الإنترنت ثم أعد المحاولة؛ لن تتكرر العملية." }
            finally { busy = false }
        }
    }
}
