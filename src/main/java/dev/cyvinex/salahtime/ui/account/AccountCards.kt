package dev.cyvinex.salahtime.ui.account

import android.content.Intent
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import dev.cyvinex.salahtime.R
import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.update.TesterChannelCard

/** A section whose header toggles it; the content shows only while expanded. */
@Composable
internal fun ExpandableAccountSection(
    title: String,
    expanded: Boolean,
    onToggle: () -> Unit,
    content: @Composable () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .border(1.dp, MaterialTheme.colorScheme.outline)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(Modifier.fillMaxWidth().clickable(onClick = onToggle), verticalAlignment = Alignment.CenterVertically) {
            Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            Icon(if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown, contentDescription = null)
        }
        if (expanded) content()
    }
}

@Composable
internal fun PreferEmailForm(
    email: String,
    onEmailChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit,
    enabled: Boolean,
    onSignIn: () -> Unit,
    onRegister: () -> Unit,
) {
    OutlinedTextField(
        value = email,
        onValueChange = onEmailChange,
        label = { Text("Email") },
        enabled = enabled,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        modifier = Modifier.fillMaxWidth(),
    )
    OutlinedTextField(
        value = password,
        onValueChange = onPasswordChange,
        label = { Text("Password") },
        enabled = enabled,
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        modifier = Modifier.fillMaxWidth(),
    )
    val filled = enabled && email.isNotBlank() && password.isNotBlank()
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = onSignIn, enabled = filled) { Text("Sign in") }
        OutlinedButton(onClick = onRegister, enabled = filled) { Text("Register") }
    }
}

@Composable
internal fun LegalPolicySummaryCard() {
    Text(
        "Signing in with Google or e-mail shares only your e-mail address and name with us. We use them to " +
            "keep your favourites, notification settings and feedback with your account, and never sell them. " +
            "You can delete your account and its data at any time in Profile settings.",
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
internal fun PrivacyCard(onOpenPrivacy: () -> Unit) {
    Text(
        "Prayer times work without an account. Your location stays on this device unless you save it for " +
            "notifications.",
        style = MaterialTheme.typography.bodyMedium,
    )
    OutlinedButton(onClick = onOpenPrivacy, modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.view_privacy_details))
    }
}

@Composable
internal fun SpreadCard() {
    val context = LocalContext.current
    val link = stringResource(R.string.app_link)
    Text("Know someone who looks for mosque times? Share the app with them.", style = MaterialTheme.typography.bodyMedium)
    Button(
        onClick = {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
            context.startActivity(Intent.createChooser(send, null))
        },
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Share the app") }
}

/** showIntro: the explanation above the switch, shown in a section and left out in a short entry. */
@Composable
internal fun BecomeTesterSection(api: ApiClient, showIntro: Boolean) = TesterChannelCard(api, showIntro)
