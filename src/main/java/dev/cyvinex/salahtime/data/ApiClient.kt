package dev.cyvinex.salahtime.data

import android.content.Context
import dev.cyvinex.salahtime.R
import dev.cyvinex.salahtime.ui.account.PhotoUploadIn
import dev.cyvinex.salahtime.ui.account.ScreenshotIn
import java.io.IOException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

@Serializable
data class UserInfo(val email: String? = null, val displayName: String? = null, val isAdmin: Boolean? = null)

@Serializable
data class MeResponse(val authenticated: Boolean = false, val user: UserInfo? = null)

@Serializable
data class FavoriteRow(val id: String, val name: String, val lat: Double, val lng: Double)

@Serializable
data class Favorites(val favorites: List<FavoriteRow> = emptyList())

@Serializable
data class PublicConfig(val googleClientId: String? = null)

@Serializable
data class EmailStatus(val verified: Boolean = false)

/** idToken is the server's session token. */
@Serializable
data class AuthResponse(val idToken: String, val user: UserInfo? = null)

@Serializable
data class Credentials(val email: String, val password: String)

@Serializable
data class GoogleToken(val idToken: String)

@Serializable
data class ProfileIn(val displayName: String? = null, val password: String? = null)

@Serializable
data class FeedbackIn(
    val message: String,
    val contactAllowed: Boolean,
    val contactValue: String?,
    val screenshots: List<ScreenshotIn>,
    val photoUpload: PhotoUploadIn?,
)

@Serializable
data class LatestVersion(val version: String, val url: String)

@Serializable
data class TesterIn(val enabled: Boolean)

/** Prayer name to local time "HH:mm". */
@Serializable
data class PrayerTimes(val times: Map<String, String>)

/** Mosque names for each kind of change that the sync worker can notify about. */
@Serializable
data class MosqueChanges(
    val nearbyUpdated: List<String> = emptyList(),
    val favouriteUpdatedByOther: List<String> = emptyList(),
    val favouriteStale: List<String> = emptyList(),
    val nudge: List<String> = emptyList(),
)

interface ApiService {
    @GET("api/config") suspend fun publicConfig(): PublicConfig
    @GET("api/me") suspend fun me(): MeResponse
    @GET("api/favorites") suspend fun favorites(): Favorites
    @DELETE("api/favorites/{id}") suspend fun removeFavorite(@Path("id") id: String)
    @GET("api/email/status") suspend fun emailStatus(@Query("token") token: String): EmailStatus
    @POST("api/auth/login") suspend fun signIn(@Body body: Credentials): AuthResponse
    @POST("api/auth/register") suspend fun register(@Body body: Credentials): AuthResponse
    @POST("api/auth/google") suspend fun google(@Body body: GoogleToken): AuthResponse
    @POST("api/auth/logout") suspend fun signOut()
    @POST("api/me") suspend fun updateProfile(@Body body: ProfileIn)
    @DELETE("api/me") suspend fun deleteAccount()
    @POST("api/feedback") suspend fun feedback(@Body body: FeedbackIn)
    @POST("api/tester") suspend fun tester(@Body body: TesterIn)
    @GET("api/app/latest") suspend fun latestVersion(@Query("channel") channel: String): LatestVersion
    @GET("api/times") suspend fun prayerTimes(@Query("lat") lat: Double, @Query("lng") lng: Double): PrayerTimes
    @GET("api/changes") suspend fun changes(@Query("lat") lat: Double?, @Query("lng") lng: Double?): MosqueChanges
}

/** Talks to the app's server, sending the session token kept in [store] on every call. */
class ApiClient(baseUrl: String, private val store: SessionStore) {
    private val json = Json { ignoreUnknownKeys = true }

    private val http = OkHttpClient.Builder().addInterceptor { chain ->
        val request = chain.request().newBuilder()
        store.token?.let { request.header("Authorization", "Bearer $it") }
        val response = chain.proceed(request.build())
        if (!response.isSuccessful) {
            // The server's own message, e.g. a wrong password, becomes the failure's message.
            val body = response.use { it.body?.string().orEmpty() }
            throw IOException(
                runCatching { json.parseToJsonElement(body).jsonObject["error"]!!.jsonPrimitive.content }
                    .getOrElse { "HTTP ${response.code}" },
            )
        }
        response
    }.build()

    val service: ApiService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(http)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(ApiService::class.java)

    suspend fun signIn(email: String, password: String) = keep(service.signIn(Credentials(email, password)))

    suspend fun register(email: String, password: String) = keep(service.register(Credentials(email, password)))

    suspend fun sendFeedback(
        message: String,
        contactAllowed: Boolean,
        contactValue: String?,
        screenshots: List<ScreenshotIn>,
        photoUpload: PhotoUploadIn?,
    ) = service.feedback(FeedbackIn(message, contactAllowed, contactValue, screenshots, photoUpload))

    private fun keep(auth: AuthResponse) = auth.also { store.token = it.idToken }

    companion object {
        /** The server's address: the "api_base_url" setting, else the resource default. */
        fun baseUrl(context: Context): String =
            context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("api_base_url", null)
                ?: context.getString(R.string.api_base_url)
    }
}
