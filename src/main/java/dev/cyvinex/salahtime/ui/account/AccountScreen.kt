/*
 * Builds the account tab in Compose. Guests see Google and email sign-in plus a few info sections,
 * and signed-in users see favourites, profile, notifications, feedback and, for admins, an admin
 * link. AccountScreen keeps its UI state in remembered MutableState holders and passes those same
 * holders into suspend helpers such as refreshAccount, which writes the loaded account, favourites
 * and client id back into them and into UiSessionCache. Seeding state from UiSessionCache lets a
 * return visit show the last account at once, with the spinner only before the cache is hydrated.
 * Email sign-in ends by setting idToken, which triggers a refresh, while the Google path hands its
 * result and the shared holders to handleGoogleSignIn.
 */
package dev.cyvinex.salahtime.ui.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.graphics.scale
import androidx.core.net.toUri
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.maps.model.LatLng
import dev.cyvinex.salahtime.R
import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.FavoriteRow
import dev.cyvinex.salahtime.data.MeResponse
import dev.cyvinex.salahtime.data.SessionStore
import dev.cyvinex.salahtime.data.UiSessionCache
import dev.cyvinex.salahtime.notifications.NotificationPrefs
import dev.cyvinex.salahtime.notifications.NotificationPrefsState
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.launch

val FreshGreen = Color(0xFF16A34A)

val BellAmber = Color(0xFFF59E0B)

/**
 * Bordered card with a title above its content. The border comes before the padding in the
 * modifier chain, so the 16dp padding lies inside the outline, and the title and children are
 * spaced 8dp apart.
 */
@Composable
private fun AccountSection(title: String, content: @Composable () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .border(1.dp, MaterialTheme.colorScheme.outline)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        content()
    }
}

/**
 * Stateful account screen. The guest or signed-in layout is chosen from me.value?.authenticated,
 * and each network action runs in the screen's coroutine scope and reports through the error and
 * status lines near the top. Most sections are collapsible and share expandedSection, so opening
 * one closes the other. Callbacks pass navigation, a picked location and the current display name
 * up to the caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountScreen(
    api: ApiClient,
    sessionStore: SessionStore,
    notificationPrefs: NotificationPrefs,
    lng: LatLng?,
    onOpenMosque: (String) -> Unit,
    onOpenPrivacy: () -> Unit,
    onOpenSubmit: () -> Unit,
    onLocationPicked: (String, Double, Double) -> Unit = { _, _, _ -> },
    onDisplayName: (String?) -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Seeded from UiSessionCache so a revisit shows the last loaded account and favourites before
    // any request returns.
    val me = remember { mutableStateOf<MeResponse?>(UiSessionCache.me) }
    // The blocking spinner starts on only when the cache has not been hydrated yet.
    val loading = remember { mutableStateOf(!UiSessionCache.accountHydrated) }
    // True while a sign-in, register or feedback request is in flight. It disables the Google
    // button and the email form.
    val working = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val status = remember { mutableStateOf<String?>(null) }
    // The Google button needs both an enabled flag and a non-blank client id.
    val googleClientId = remember { mutableStateOf<String?>(null) }
    val googleEnabled = remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    val favorites = remember { mutableStateOf<List<FavoriteRow>>(UiSessionCache.favorites) }
    val feedback = remember { mutableStateOf("") }
    val screenshots = remember { mutableStateOf<List<String>>(emptyList()) }
    val feedbackKind = remember { mutableStateOf("none") }
    val feedbackContactVisible = remember { mutableStateOf("") }
    // The editable name field starts from the cached display name, or empty when there is none.
    val profileName = remember { mutableStateOf(UiSessionCache.me?.user?.displayName ?: "") }
    val profileSaving = remember { mutableStateOf(false) }
    val prefsSaving = remember { mutableStateOf(false) }
    // Key of the single expanded section, or null when all are collapsed.
    val expandedSection = remember { mutableStateOf<String?>(null) }
    var deleteDialog by remember { mutableStateOf(false) }
    // A default NotificationPrefsState is shown until the prefs flow emits.
    val notifState by notificationPrefs.flow.collectAsState(initial = NotificationPrefsState())
    // Set by the email sign-in and register paths. A change of value drives the refresh effect
    // below.
    val idToken = remember { mutableStateOf<String?>(null) }

    // Keyed on lng, so the notification location is re-synced each time the passed location
    // changes, including a change to null.
    LaunchedEffect(lng) {
        syncNotificationLocation(lng, notificationPrefs)
    }

    // Both Unit-keyed effects run once when the screen enters composition. refreshAccount also
    // assigns googleClientId from the public config, so if loadGoogleConfig writes it too,
    // whichever finishes last decides the value.
    LaunchedEffect(Unit) {
        loadGoogleConfig(
            client = api,
            googleClientId = googleClientId,
            googleEnabled = googleEnabled,
        )
    }

    LaunchedEffect(Unit) {
        refreshAccount(api, onDisplayName, loading, error, googleClientId, me, profileName, favorites)
    }

    // Every selected image is encoded and failed ones are dropped, then at most three new ones are
    // kept. These are appended to the existing list, duplicates (identical data URLs) are removed,
    // and the total is capped at three. Example: two attached plus three new distinct images make
    // five, which are trimmed to the two old ones and the first new one.
    val pickScreenshots = rememberLauncherForActivityResult(
        ActivityResultContracts.GetMultipleContents(),
    ) { uris ->
        if (uris.isNotEmpty()) {
            val encoded = uris.mapNotNull { encodeScreenshotUri(context, it) }.take(3)
            if (encoded.isNotEmpty()) {
                screenshots.value = (screenshots.value + encoded).distinct().take(3)
                status.value = "${screenshots.value.size} screenshot(s) attached"
            }
        }
    }

    // Reload the account once a new sign-in token arrives.
    LaunchedEffect(idToken.value) {
        // The effect also runs on first composition with a null token, which is skipped here.
        // Setting the same token value again does not restart the effect.
        if (idToken.value.isNullOrBlank()) return@LaunchedEffect
        refreshAccount(api, onDisplayName, loading, error, googleClientId, me, profileName, favorites)
    }

    // Result of the Google sign-in activity. With no data there is nothing to hand on, so a cancel
    // shows a status, any other result code shows an error, and working is cleared here because
    // handleGoogleSignIn is not called.
    val googleSignInLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val data = result.data
        if (data == null) {
            if (result.resultCode == Activity.RESULT_CANCELED) {
                status.value = "Sign-in cancelled"
            } else {
                error.value = "Google sign-in returned no data."
            }
            working.value = false
            return@rememberLauncherForActivityResult
        }
        // The result intent and all shared state holders go to handleGoogleSignIn inside the
        // screen scope.
        scope.launch {
            handleGoogleSignIn(
                data,
                api,
                sessionStore,
                context,
                working,
                error,
                status,
                onDisplayName,
                loading,
                googleClientId,
                me,
                profileName,
                favorites,
            )
        }
    }

    // This is also false while working, so the button is disabled during any in-flight request.
    // googleReady below leaves that term out, so the two together tell "busy" apart from "not
    // configured".
    val googleConfigured =
        googleEnabled.value && !googleClientId.value.isNullOrBlank() && !working.value

    // A null me, or an account without authenticated == true, is treated as a guest.
    val signedIn = me.value?.authenticated == true

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The signed-in headline prefers a non-blank display name, then the email, then "Account".
        // A blank name such as "" falls through to the email.
        val headline =
            when {
                signedIn -> me.value?.user?.displayName?.takeIf { it.isNotBlank() } ?: me.value?.user?.email ?: "Account"
                else -> "Account"
            }
        Text(headline, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(horizontal = 16.dp))

        if (loading.value) {
            CircularProgressIndicator(Modifier.padding(horizontal = 16.dp))
        }

        error.value?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
        }

        status.value?.let {
            Text(it, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(horizontal = 16.dp))
        }

        // Guest sections are hidden while loading, so only the spinner and messages show until the
        // first refresh finishes.
        if (!signedIn) {
            if (!loading.value) {
                AccountSection(stringResource(R.string.section_sign_in)) {
                    val googleReady = googleEnabled.value && !googleClientId.value.isNullOrBlank()
                    val primary = MaterialTheme.colorScheme.primary
                    val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
                    val surface = MaterialTheme.colorScheme.surface
                    Button(
                        onClick = {
                            error.value = null
                            startGoogleSignIn(context, googleClientId, error, working, status, googleSignInLauncher)
                        },
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .height(48.dp),
                        enabled = googleConfigured,
                        shape = RoundedCornerShape(20.dp),
                        colors =
                            ButtonDefaults.buttonColors(
                                containerColor = Color.White,
                                contentColor = Color.Black,
                                disabledContainerColor = surface,
                                disabledContentColor = Color.Black.copy(alpha = 0.38f),
                            ),
                    ) {
                        Icon(
                            Icons.Filled.AccountCircle,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = primary,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text("Continue with Google", fontWeight = FontWeight.Medium)
                    }
                    // The id is configured but working is true, so the button is disabled and this
                    // text explains why.
                    if (googleReady && !googleConfigured) {
                        Text("Signing in…", color = onSurfaceVariant)
                    }
                    // Shown when the flag is off or no client id is known. The button is then
                    // disabled as well.
                    if (!googleReady) {
                        Text("Google sign-in is unavailable - try refreshing later.", color = MaterialTheme.colorScheme.error)
                    }
                }

                AccountSection("Prefer email instead?") {
                    PreferEmailForm(
                        email = email,
                        onEmailChange = { email = it },
                        password = password,
                        onPasswordChange = { password = it },
                        enabled = !working.value,
                        onSignIn = {
                            scope.launch {
                                // Old messages are cleared and the form is blocked before the
                                // call. working is reset after success or failure because
                                // runCatching captures the exception instead of throwing.
                                working.value = true
                                error.value = null
                                status.value = null
                                runCatching {
                                    // Both fields are trimmed, the password included, so leading
                                    // or trailing spaces in it are not sent.
                                    api.signIn(email.trim(), password.trim())
                                }.onSuccess {
                                    // On success the password is wiped and the returned idToken is
                                    // stored, which triggers the refresh effect that loads the
                                    // signed-in account.
                                    password = ""
                                    idToken.value = it.idToken
                                    status.value = "Signed in as ${it.user?.email ?: email}"
                                }.onFailure {
                                    // The exception message is shown as it is. A null message
                                    // leaves the error line hidden.
                                    error.value = it.message
                                }
                                working.value = false
                            }
                        },
                        onRegister = {
                            scope.launch {
                                // Same flow as sign-in, but calling register and using a different
                                // success text.
                                working.value = true
                                error.value = null
                                status.value = null
                                runCatching {
                                    api.register(email.trim(), password.trim())
                                }.onSuccess {
                                    password = ""
                                    idToken.value = it.idToken
                                    status.value = "Account created. Signed in as ${it.user?.email ?: email}"
                                }.onFailure {
                                    error.value = it.message
                                }
                                working.value = false
                            }
                        },
                    )
                }

                val policyHeader = stringResource(R.string.section_how_sign_in)
                // Each expandable section toggles its own key. Tapping the open one sets null, and
                // tapping another replaces the key, so at most one section is open.
                ExpandableAccountSection(
                    title = policyHeader,
                    expanded = expandedSection.value == "policy",
                    onToggle = {
                        expandedSection.value = if (expandedSection.value == "policy") null else "policy"
                    },
                ) { LegalPolicySummaryCard() }

                val languageGuestHeader = stringResource(R.string.section_language)
                // Uses the key "language_guest", unlike "language" in the signed-in view, so an
                // open language section closes across sign-in. "tester" and "spread" use the same
                // keys in both views, so they stay open.
                ExpandableAccountSection(
                    title = languageGuestHeader,
                    expanded = expandedSection.value == "language_guest",
                    onToggle = {
                        expandedSection.value = if (expandedSection.value == "language_guest") null else "language_guest"
                    },
                ) { dev.cyvinex.salahtime.ui.settings.LanguagePickerCard() }

                val testerHeader = stringResource(R.string.section_tester)
                ExpandableAccountSection(
                    title = testerHeader,
                    expanded = expandedSection.value == "tester",
                    onToggle = {
                        expandedSection.value = if (expandedSection.value == "tester") null else "tester"
                    },
                ) { dev.cyvinex.salahtime.update.TesterChannelCard(api) }

                val spreadHeader = stringResource(R.string.section_spread)
                ExpandableAccountSection(
                    title = spreadHeader,
                    expanded = expandedSection.value == "spread",
                    onToggle = {
                        expandedSection.value = if (expandedSection.value == "spread") null else "spread"
                    },
                ) { SpreadCard() }

                val privacyHeader = stringResource(R.string.section_privacy)
                ExpandableAccountSection(
                    title = privacyHeader,
                    expanded = expandedSection.value == "privacy",
                    onToggle = {
                        expandedSection.value = if (expandedSection.value == "privacy") null else "privacy"
                    },
                ) { PrivacyCard(onOpenPrivacy) }
            }
        } else {
            // user can be null even when authenticated is true. It is passed on as it is to the
            // profile section and the admin check.
            val user = me.value?.user
            // Always shown to signed-in users and not collapsible.
            AccountSection(stringResource(R.string.section_check_updates)) { dev.cyvinex.salahtime.update.UpdateCheckCard(api) }

            val favouritesHeader = stringResource(R.string.section_favourites)
            ExpandableAccountSection(
                title = favouritesHeader,
                expanded = expandedSection.value == "favourites",
                onToggle = {
                    expandedSection.value = if (expandedSection.value == "favourites") null else "favourites"
                },
            ) {
                FavouritesSection(
                    favorites = favorites.value,
                    client = api,
                    onOpenMosque = onOpenMosque,
                    location = lng,
                    onLocationPicked = onLocationPicked,
                    onFavoritesChanged = {
                        scope.launch {
                            // After a favourite changes, the account is reloaded with showLoading
                            // = false, so the list stays visible instead of being replaced by the
                            // spinner.
                            refreshAccount(api, onDisplayName, loading, error, googleClientId, me, profileName, favorites, showLoading = false)
                        }
                    },
                )
            }

            val profileHeader = stringResource(R.string.section_profile_settings)
            ExpandableAccountSection(
                title = profileHeader,
                expanded = expandedSection.value == "profile",
                onToggle = {
                    expandedSection.value = if (expandedSection.value == "profile") null else "profile"
                },
            ) {
                // Receives the same state holders as the rest of the screen, so its actions update
                // the shared account state. Delete only opens the confirmation dialog here.
                ProfileSettingsSection(
                    user = user,
                    scope = scope,
                    client = api,
                    onDisplayName = onDisplayName,
                    store = sessionStore,
                    context = context,
                    profileSaving = profileSaving,
                    profileName = profileName,
                    working = working,
                    error = error,
                    status = status,
                    loading = loading,
                    googleClientId = googleClientId,
                    me = me,
                    favorites = favorites,
                    prefsSaving = prefsSaving,
                    password = password,
                    onPasswordChange = { password = it },
                    onDeleteAccount = { deleteDialog = true },
                )
            }

            val languageHeader = stringResource(R.string.section_language)
            ExpandableAccountSection(
                title = languageHeader,
                expanded = expandedSection.value == "language",
                onToggle = {
                    expandedSection.value = if (expandedSection.value == "language") null else "language"
                },
            ) { dev.cyvinex.salahtime.ui.settings.LanguagePickerCard() }

            val notificationsHeader = stringResource(R.string.section_notifications)
            ExpandableAccountSection(
                title = notificationsHeader,
                expanded = expandedSection.value == "notifications",
                onToggle = {
                    expandedSection.value = if (expandedSection.value == "notifications") null else "notifications"
                },
            ) {
                NotificationSettingsSection(
                    prefs = notificationPrefs,
                    state = notifState,
                    api = api,
                )
            }

            val testerHeader = stringResource(R.string.section_tester)
            ExpandableAccountSection(
                title = testerHeader,
                expanded = expandedSection.value == "tester",
                onToggle = {
                    expandedSection.value = if (expandedSection.value == "tester") null else "tester"
                },
            ) { dev.cyvinex.salahtime.update.TesterChannelCard(api) }

            val spreadHeader = stringResource(R.string.section_spread)
            ExpandableAccountSection(
                title = spreadHeader,
                expanded = expandedSection.value == "spread",
                onToggle = {
                    expandedSection.value = if (expandedSection.value == "spread") null else "spread"
                },
            ) { SpreadCard() }

            OutlinedButton(
                onClick = onOpenSubmit,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.submit_missing_mosque)) }

            // Feedback form, available only in the signed-in view.
            AccountSection("Send feedback") {
                OutlinedTextField(
                    value = feedback.value,
                    onValueChange = { feedback.value = it },
                    label = { Text("Bug, idea, or mosque/time correction") },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 3,
                    maxLines = 6,
                )
                // Open or closed state of the dropdown, local to this form.
                var expanded by remember { mutableStateOf(false) }
                ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
                    OutlinedTextField(
                        value = FeedbackKindLabels[feedbackKind.value] ?: "No prayer-hall action",
                        onValueChange = {},
                        readOnly = true,
                        label = { Text("Mosque update") },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
                        modifier = Modifier.menuAnchor().fillMaxWidth(),
                    )
                    ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                        FeedbackKinds.forEach { kind ->
                            DropdownMenuItem(
                                text = { Text(FeedbackKindLabels.getOrDefault(kind, kind)) },
                                onClick = {
                                    feedbackKind.value = kind
                                    expanded = false
                                },
                            )
                        }
                    }
                }
                OutlinedTextField(
                    value = feedbackContactVisible.value,
                    onValueChange = { feedbackContactVisible.value = it },
                    label = { Text("Public contact for follow-up (only if asking)") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { pickScreenshots.launch("image/*") }) { Text("Add screenshots") }
                    // The counter shows the attached count against the cap of three enforced by
                    // the picker callback.
                    Text("${screenshots.value.size}/3", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Button(
                    enabled = feedback.value.isNotBlank(),
                    onClick = {
                        scope.launch {
                            working.value = true
                            error.value = null
                            status.value = "Sending..."
                            runCatching {
                                // The same attached images are sent twice: as screenshots named
                                // screenshot-N and as photo-upload images named photo-N, with N
                                // counting from 1. photoUpload is marked requested only when a
                                // kind other than "none" is chosen.
                                api.sendFeedback(
                                    message = feedback.value.trim(),
                                    contactAllowed = feedbackContactVisible.value.isNotBlank(),
                                    contactValue = feedbackContactVisible.value.takeIf { it.isNotBlank() },
                                    screenshots =
                                        screenshots.value.mapIndexed { index, dataUrl ->
                                            ScreenshotIn(filename = "screenshot-${index + 1}.jpg", dataUrl = dataUrl)
                                        },
                                    photoUpload =
                                        PhotoUploadIn(
                                            requested = feedbackKind.value != "none",
                                            kind = feedbackKind.value,
                                            images = screenshots.value.mapIndexed { index, dataUrl ->
                                                ScreenshotIn(filename = "photo-${index + 1}.jpg", dataUrl = dataUrl)
                                            },
                                        ),
                                )
                            }.onSuccess {
                                // Success resets the whole form. On failure the inputs are kept,
                                // so the user can resend.
                                feedback.value = ""
                                feedbackKind.value = "none"
                                feedbackContactVisible.value = ""
                                screenshots.value = emptyList()
                                status.value = "Thanks — your feedback helps keep prayer times accurate."
                            }.onFailure { error.value = it.message }
                            working.value = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Send feedback") }
            }

            OutlinedButton(
                onClick = onOpenPrivacy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.view_privacy_details)) }

            // Shown only when isAdmin is exactly true. The button opens the admin page with
            // ACTION_VIEW, outside this app.
            if (user?.isAdmin == true) {
                AccountSection(stringResource(R.string.admin_apps_title)) {
                    Text(stringResource(R.string.admin_apps_summary), style = MaterialTheme.typography.bodyMedium)
                    OutlinedButton(
                        onClick = {
                            context.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    "https://admin.salahtime.example/admin/apps".toUri(),
                                ),
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.admin_apps_open)) }
                }
            }

            // Static explanatory text with no actions.
            ExpandableAccountSection(
                title = "Private prayer space",
                expanded = expandedSection.value == "private",
                onToggle = {
                    expandedSection.value = if (expandedSection.value == "private") null else "private"
                },
            ) {
                Text(
                    stringResource(R.string.private_space_intro_signed_in),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    stringResource(R.string.private_space_cloud_backup),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold,
                )
                Text(stringResource(R.string.private_space_cloud_backup_desc), style = MaterialTheme.typography.bodyMedium)
                Text(
                    stringResource(R.string.private_space_multi_device),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold,
                )
                Text(stringResource(R.string.private_space_multi_device_desc), style = MaterialTheme.typography.bodyMedium)
            }
        }

        // Composed in both layouts but visible only while deleteDialog is true. Confirm closes the
        // dialog first, then runs performAccountDeletion in the screen scope with the same state
        // holders, so it can update them.
        DeleteAccountDialog(
            show = deleteDialog,
            onDismiss = { deleteDialog = false },
            onConfirm = {
                deleteDialog = false
                scope.launch {
                    performAccountDeletion(
                        api,
                        sessionStore,
                        onDisplayName,
                        working,
                        loading,
                        error,
                        googleClientId,
                        me,
                        profileName,
                        favorites,
                        status,
                    )
                }
            },
        )

        Spacer(Modifier.height(24.dp))
    }

}

/**
 * Loads the public config and the current account, then writes the results into the caller's state
 * holders and into UiSessionCache. A config failure is ignored, and favourites that fail to load
 * become an empty list. A failure of me() is reported in error and stops the rest, so me,
 * favourites and the cache keep their old values. Because the showLoading default is evaluated at
 * each call, only calls made before the cache is hydrated show the spinner.
 */
internal suspend fun refreshAccount(
    client: ApiClient,
    onDisplayName: (String?) -> Unit,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    googleClientId: MutableState<String?>,
    me: MutableState<MeResponse?>,
    profileName: MutableState<String>,
    favorites: MutableState<List<FavoriteRow>>,
    // The blocking spinner is only shown until the account has been loaded once.
    showLoading: Boolean = !UiSessionCache.accountHydrated,
) {
    if (showLoading) {
        loading.value = true
    }
    error.value = null
    try {
        // A failed config request yields null, which leads to the fallback id below.
        val config = runCatching { client.service.publicConfig() }.getOrNull()
        // Prefers a non-blank id from the server. Otherwise the built-in literal after the elvis
        // is used, provided it is non-blank.
        val configuredClientId = config?.googleClientId?.takeIf { it.isNotBlank() }
            ?: "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com".takeIf { it.isNotBlank() }
        googleClientId.value = configuredClientId

        val account = client.service.me()
        me.value = account
        val nextName = account?.user?.displayName
        // The name field is cleared when the account has no display name, and the caller is told
        // null.
        profileName.value = nextName ?: ""
        onDisplayName(nextName)
        favorites.value =
            if (account?.authenticated == true) {
                // Favourites are requested only for an authenticated account. Guests get an empty
                // list without a request.
                runCatching { client.service.favorites().favorites }.getOrDefault(emptyList())
            } else {
                emptyList()
            }
        // The cache is written only after everything above succeeded, so accountHydrated turns
        // true only on a full load.
        UiSessionCache.me = me.value
        UiSessionCache.favorites = favorites.value
        UiSessionCache.accountHydrated = true
    } catch (failure: Exception) {
        error.value = failure.message ?: "Failed to load account"
    } finally {
        // Runs even when showLoading was false, so a spinner started by another refresh is also
        // cleared.
        loading.value = false
    }
}

/**
 * Reads an image URI and returns it as a downscaled JPEG data URL. It returns null when the stream
 * cannot be opened, the bytes do not decode as a bitmap, or any step throws, and the picker then
 * drops that image.
 */
private fun encodeScreenshotUri(context: Context, uri: Uri): String? {
    return try {
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
        val original = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        // The longer side is limited to 960px and the aspect ratio is kept. Example: 1920x1080
        // gives ratio min(0.5, 0.89) = 0.5, so the result is 960x540. Images already within 960 on
        // both sides are not resized.
        val max = 960
        val scaled =
            if (original.width > max || original.height > max) {
                val ratio = minOf(max.toFloat() / original.width, max.toFloat() / original.height)
                // coerceAtLeast(1) keeps a very thin image from getting a zero dimension. Example:
                // 4000x2 scales by 0.24 to 960x0.48, which truncates to 0 and is raised to 1.
                original.scale((original.width * ratio).toInt().coerceAtLeast(1), (original.height * ratio).toInt().coerceAtLeast(1))
            } else {
                original
            }
        val output = ByteArrayOutputStream()
        // Compresses at quality 70, 60, 50 and 40, stopping early once the output is at most
        // 240,000 bytes. After the pass at 40 the quality becomes 30 and the loop ends, so that
        // last output is kept even if it is still larger.
        var quality = 70
        do {
            // The buffer is reset on each pass, so only the latest attempt's bytes remain.
            output.reset()
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, output)
            quality -= 10
        } while (output.size() > 240_000 && quality >= 40)
        // A JPEG data URL; NO_WRAP keeps line breaks out of its Base64.
        "data:image/jpeg;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
    } catch (_: Exception) {
        null
    }
}

/**
 * Builds a sign-in client for the current client id and launches its intent through the launcher.
 * The result comes back to googleSignInLauncher in AccountScreen.
 */
private fun startGoogleSignIn(
    context: Context,
    googleClientId: MutableState<String?>,
    error: MutableState<String?>,
    working: MutableState<Boolean>,
    status: MutableState<String?>,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    val clientId = googleClientId.value
    // Without a client id nothing is launched, and working is not touched.
    if (clientId.isNullOrBlank()) {
        error.value = "Google sign-in is not configured on the server."
        return
    }
    // Asks for an ID token for that client id, plus the email address.
    val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestIdToken(clientId)
        .requestEmail()
        .build()
    val client = GoogleSignIn.getClient(context, options)
    // Set before launching. The launcher callback clears it when no data comes back, and otherwise
    // handleGoogleSignIn receives it.
    working.value = true
    error.value = null
    status.value = null
    // Deferred so the launch can wait for the sign-out below.
    val launch = { launcher.launch(client.signInIntent) }
    // Sign out a previously signed-in account before launching the sign-in intent.
    val needsReset = GoogleSignIn.getLastSignedInAccount(context) != null
    if (needsReset) {
        // addOnCompleteListener fires whether sign-out succeeds or fails, so the intent is
        // launched in both cases.
        client.signOut().addOnCompleteListener { launch() }
    } else {
        launch()
    }
}
