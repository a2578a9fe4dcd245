// Stand-in for the admin portal's API server, in memory on 127.0.0.1.
package com.sysalia.admin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.UUID

class AdminServer {
    private class User(val login: String, val owner: Boolean, vararg val capabilities: String)

    private val users = mapOf("owner" to User("owner-pass 111111", true), "clerk" to User("clerk-pass 222222", false, "/stock"))
    private val sessions = mutableMapOf<String?, String>()
    private val keys = mutableSetOf<String>()
    private val lists = mapOf("/catalog" to "items", "/bom" to "versions", "/holders" to "holders", "/stock" to "stock", "/counts" to "counts", "/audit" to "events")
        .mapValues { JSONObject().put(it.value, JSONArray()) }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { createContext("/", ::handle); start() }
    val url = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.reader().readText().takeIf(String::isNotEmpty)?.let(::JSONObject)
        val token = exchange.requestHeaders.getFirst("Authorization")
        val name = sessions[token]
        val user = users[name]
        val list = lists[path]
        val answer: Any = when {
            path == "/auth/login" -> if (users[body!!["username"]]?.login != "${body["password"]} ${body["code"]}") 401
                else JSONObject().put("token", "${UUID.randomUUID()}".also { sessions["Bearer $it"] = body.getString("username") })
            user == null -> 401
            path == "/auth/logout" -> sessions.remove(token)!!
            path == "/me" -> JSONObject().put("user", JSONObject().put("username", name).put("is_owner", user.owner))
                .put("permissions", JSONArray(user.capabilities.map { JSONObject().put("capability", it) }))
            path == "/users" -> if (user.owner) JSONObject().put("users", JSONArray(users.keys.map { JSONObject().put("username", it) })) else 403
            list == null -> 404
            body == null -> list
            !user.owner && path !in user.capabilities -> 403
            exchange.requestHeaders.getFirst("Idempotency-Key")?.let(keys::add) == false -> "seen before"
            else -> list.getJSONArray(list.keys().next()).put(body)
                .also { lists.getValue("/audit").getJSONArray("events").put(JSONObject().put("user", name).put("path", path)) }
        }
        val bytes = "${answer as? JSONObject ?: "{}"}".toByteArray()
        exchange.sendResponseHeaders(answer as? Int ?: 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
