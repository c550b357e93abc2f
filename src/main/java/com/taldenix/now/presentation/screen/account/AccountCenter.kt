package com.taldenix.now.presentation.screen.account

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.taldenix.now.presentation.NowViewModel
import com.taldenix.now.ui.theme.NowBlack
import com.taldenix.now.ui.theme.NowError
import com.taldenix.now.ui.theme.NowGray400
import com.taldenix.now.ui.theme.NowSurfaceVariant
import compose.icons.TablerIcons
import compose.icons.tablericons.ArrowLeft

/**
 * The user's profile summary and the ways into profile, sessions, settings, premium and moderation.
 */
@Composable
fun AccountCenterScreen(
    viewModel: NowViewModel,
    onBack: () -> Unit,
    onEditProfile: () -> Unit,
    onWhereLoggedIn: () -> Unit,
    onAppSettings: () -> Unit,
    onPremium: () -> Unit,
    onModerationCenter: () -> Unit,
    onSignedOut: () -> Unit
) {
    val auth = viewModel.authState
    var confirmDelete by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().background(NowBlack).verticalScroll(rememberScrollState())
            .padding(start = 20.dp, top = 40.dp, end = 20.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        IconButton(onClick = onBack) { Icon(TablerIcons.ArrowLeft, "Back", tint = Color.White) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(72.dp).clip(CircleShape).background(NowSurfaceVariant)) {
                auth.avatarUrl?.let {
                    AsyncImage(it, null, Modifier.size(72.dp), contentScale = ContentScale.Crop)
                }
            }
            Column(Modifier.padding(start = 16.dp)) {
                Text(auth.name ?: "", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 20.sp)
                Text("@${auth.username ?: ""}", color = NowGray400)
            }
        }
        AccountEntry("Edit Profile", onEditProfile)
        AccountEntry("Where You're Logged In", onWhereLoggedIn)
        AccountEntry("App Settings", onAppSettings)
        AccountEntry("Premium · ${auth.premiumTier.displayName}", onPremium)
        if (auth.isModerator) AccountEntry("Moderation Center", onModerationCenter)
        OutlinedButton(
            onClick = { viewModel.signOut(); onSignedOut() },
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsAccountCenterScreenKt.logOutButtonContent
        )
        TextButton(onClick = { confirmDelete = true }, modifier = Modifier.fillMaxWidth()) {
            Text("Delete Account", color = NowError)
        }
    }

    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete account?", color = Color.White, fontWeight = FontWeight.Bold) },
            text = { Text("Your profile, squads and moments will be removed for good.", color = NowGray400) },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; viewModel.deleteAccount(onSignedOut) }) {
                    Text("Delete", color = NowError, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel", color = NowGray400) } },
            containerColor = NowSurfaceVariant
        )
    }
}

@Composable
private fun AccountEntry(label: String, onClick: () -> Unit) {
    Text(
        label,
        color = Color.White,
        fontSize = 16.sp,
        modifier = Modifier.fillMaxWidth().clip(CircleShape).clickable(onClick = onClick)
            .background(NowSurfaceVariant).padding(horizontal = 20.dp, vertical = 16.dp)
    )
}
