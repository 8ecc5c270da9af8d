// Stand-in for the app's server, which can't be had here: a small HTTP server (the JDK's), started
// in-process on a free local port, with only the endpoints that the app calls. It keeps accounts,
// sessions, favourites, feedback, tester devices and the newest app version of each channel in
// memory, and mosques with their daily times from stubs/mosques.json.
// Its Google endpoint stands in for Google's token check: it reads the token's e-mail and audience
// without checking the signature.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class StubServer(val googleClientId: String = "stub-client.apps.googleusercontent.com") : AutoCloseable {
    class Account(val email: String, var password: String?, var displayName: String?) {
        val favorites = linkedSetOf<String>()
    }

    val accounts = ConcurrentHashMap<String, Account>()
    val sessions = ConcurrentHashMap<String, String>()
    val feedback = CopyOnWriteArrayList<JsonObject>()
    val testers: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val versions = ConcurrentHashMap(mapOf("stable" to "1.0", "tester" to "1.1"))
    val mosques = Json.parseToJsonElement(File("stubs/mosques.json").readText()).jsonArray.map { it.jsonObject }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "http://localhost:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            val (code, body) = try {
                handle(exchange)
            } catch (e: Exception) {
                400 to error(e.message ?: e.toString())
            }
            val bytes = body.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange): Pair<Int, JsonElement> {
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val text = exchange.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
        fun field(name: String) = (body[name] as? JsonPrimitive)?.takeIf { it.isString }?.content
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val user = token?.let { sessions[it] }?.let { accounts[it] }
        val path = exchange.requestURI.path
        return when ("${exchange.requestMethod} $path") {
            "GET /api/config" -> ok("googleClientId" to googleClientId)
            "GET /api/me" -> ok("authenticated" to (user != null), "user" to user?.let(::userJson))
            "POST /api/auth/login" -> {
                val account = accounts[field("email")?.lowercase()]
                if (account?.password == null || account.password != field("password")) {
                    401 to error("Wrong e-mail or password.")
                } else {
                    session(account)
                }
            }
            "POST /api/auth/register" -> {
                val email = field("email")?.lowercase().orEmpty()
                val password = field("password").orEmpty()
                when {
                    !email.contains('@') -> 400 to error("Enter a valid e-mail address.")
                    password.length < 8 -> 400 to error("The password needs at least 8 characters.")
                    accounts.containsKey(email) -> 409 to error("An account with this e-mail already exists.")
                    else -> session(Account(email, password, null).also { accounts[email] = it })
                }
            }
            "POST /api/auth/google" -> {
                // This reads only the payload's aud and email, plus name for a new account.
                // Google's ID-token verification also rejects a token whose exp has passed or
                // whose iss is not Google's, but this stub accepts expired tokens and tokens from
                // any issuer.
                val claims = Json.parseToJsonElement(
                    String(Base64.getUrlDecoder().decode(field("idToken").orEmpty().split('.')[1])),
                ).jsonObject
                val email = claims["email"]?.jsonPrimitive?.content?.lowercase()
                if (claims["aud"]?.jsonPrimitive?.content != googleClientId || email == null) {
                    401 to error("This Google token is not for this app.")
                } else {
                    session(accounts.getOrPut(email) { Account(email, null, claims["name"]?.jsonPrimitive?.content) })
                }
            }
            "POST /api/auth/logout" -> ok("signedOut" to (token != null && sessions.remove(token) != null))
            "POST /api/feedback" -> {
                feedback += body
                ok("received" to feedback.size)
            }
            "POST /api/tester" -> {
                val device = user?.email ?: token ?: exchange.remoteAddress.address.hostAddress
                if (body["enabled"]?.jsonPrimitive?.content == "true") testers += device else testers -= device
                ok("testers" to testers.size)
            }
            "GET /api/app/latest" -> {
                val channel = query["channel"]?.takeIf { versions.containsKey(it) } ?: "stable"
                val version = versions.getValue(channel)
                ok("version" to version, "url" to "${url}download/$channel/$version")
            }
            "GET /api/times" -> {
                val mosque = mosques.minBy { km(it, query.getValue("lat").toDouble(), query.getValue("lng").toDouble()) }
                ok("mosque" to mosque["name"], "times" to mosque["times"])
            }
            "GET /api/changes" -> changes(user, query["lat"]?.toDouble(), query["lng"]?.toDouble())
            else -> signedIn(exchange.requestMethod, path, user, body)
        }
    }

    /** The calls that need a signed-in user. */
    private fun signedIn(method: String, path: String, user: Account?, body: JsonObject): Pair<Int, JsonElement> {
        user ?: return 401 to error("Sign in first.")
        return when {
            method == "GET" && path == "/api/favorites" ->
                ok("favorites" to JsonArray(user.favorites.map { id -> mosqueRow(mosques.first { it.id == id }) }))
            method == "DELETE" && path.startsWith("/api/favorites/") ->
                ok("removed" to user.favorites.remove(path.removePrefix("/api/favorites/")))
            method == "POST" && path == "/api/me" -> {
                (body["displayName"] as? JsonPrimitive)?.let { user.displayName = it.content }
                (body["password"] as? JsonPrimitive)?.let {
                    if (it.content.length < 8) return 400 to error("The password needs at least 8 characters.")
                    user.password = it.content
                }
                ok("user" to userJson(user))
            }
            method == "DELETE" && path == "/api/me" -> {
                accounts.remove(user.email)
                sessions.values.removeAll { it == user.email }
                ok("deleted" to true)
            }
            else -> 404 to error("No such endpoint: $method $path")
        }
    }

    /** Tests' way to add a favourite, as the app's mosque pages would. */
    fun addFavorite(email: String, mosqueId: String) = accounts.getValue(email).favorites.add(mosqueId)

    /** Updated means within a week, stale means not for a month; nearby means within 10 km. */
    private fun changes(user: Account?, lat: Double?, lng: Double?): Pair<Int, JsonElement> {
        fun days(m: JsonObject) = m["updatedDaysAgo"]!!.jsonPrimitive.int
        fun byOther(m: JsonObject) = m["updatedBy"]!!.jsonPrimitive.content != user?.email
        val near = if (lat == null || lng == null) emptyList() else mosques.filter { km(it, lat, lng) <= 10 }
        val favourites = mosques.filter { user?.favorites?.contains(it.id) == true }
        fun names(list: List<JsonObject>) = JsonArray(list.map { it["name"]!! })
        return ok(
            "nearbyUpdated" to names(near.filter { days(it) <= 7 && byOther(it) }),
            "favouriteUpdatedByOther" to names(favourites.filter { days(it) <= 7 && byOther(it) }),
            "favouriteStale" to names(favourites.filter { days(it) > 30 }),
            "nudge" to names(near.filter { days(it) > 30 && it !in favourites }),
        )
    }

    private val JsonObject.id get() = this["id"]!!.jsonPrimitive.content

    private fun km(m: JsonObject, lat: Double, lng: Double): Double {
        val (lat2, lng2) = listOf("lat", "lng").map { Math.toRadians(m[it]!!.jsonPrimitive.double) }
        val a = sin((lat2 - Math.toRadians(lat)) / 2).pow(2) +
            cos(Math.toRadians(lat)) * cos(lat2) * sin((lng2 - Math.toRadians(lng)) / 2).pow(2)
        return 2 * 6371 * asin(sqrt(a))
    }

    private fun mosqueRow(m: JsonObject) = JsonObject(m.filterKeys { it in setOf("id", "name", "lat", "lng") })

    private fun userJson(a: Account) = obj("email" to a.email, "displayName" to a.displayName, "isAdmin" to false)

    private fun session(a: Account): Pair<Int, JsonElement> {
        val token = UUID.randomUUID().toString()
        sessions[token] = a.email
        return ok("idToken" to token, "user" to userJson(a))
    }

    private fun error(message: String) = obj("error" to message)

    private fun ok(vararg fields: Pair<String, Any?>) = 200 to obj(*fields)

    private fun obj(vararg fields: Pair<String, Any?>) = JsonObject(
        fields.associate { (k, v) ->
            k to when (v) {
                null -> JsonNull
                is JsonElement -> v
                is Boolean -> JsonPrimitive(v)
                is Number -> JsonPrimitive(v)
                else -> JsonPrimitive(v.toString())
            }
        },
    )
}
