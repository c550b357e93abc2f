/*
 * Builds the home screen of the current squad. It has a header, status banners, a pull-to-refresh
 * list of pending excuses and member rows, and a Post Now button, with full-screen layers stacked
 * above them. All data comes from NowViewModel state, and every action goes back through its
 * methods. The screen keeps only UI state: which member's viewer, action sheet, report dialog or
 * nickname dialog is open, held as a user id or member. A captured photo file comes from the
 * caller and stays in PostPreview until it is posted or handed back through
 * onCapturedFileConsumed. MomentViewer pages through one member's moments, marks them seen, takes
 * ratings, lists viewers and reports screen captures on API level 34 and up.
 */
package com.taldenix.now.presentation.screen.squad

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.taldenix.now.data.repository.MomentDetail
import com.taldenix.now.data.repository.SquadMemberDetail
import com.taldenix.now.domain.model.ModerationCategories
import com.taldenix.now.presentation.NowViewModel
import com.taldenix.now.ui.theme.NowBlack
import com.taldenix.now.ui.theme.NowError
import com.taldenix.now.ui.theme.NowGray300
import com.taldenix.now.ui.theme.NowGray400
import com.taldenix.now.ui.theme.NowGray500
import com.taldenix.now.ui.theme.NowGray600
import com.taldenix.now.ui.theme.NowGray800
import com.taldenix.now.ui.theme.NowGray900
import com.taldenix.now.ui.theme.NowSurfaceVariant
import com.taldenix.now.ui.theme.NowWarning

import compose.icons.TablerIcons
import compose.icons.tablericons.Bell
import compose.icons.tablericons.Crown
import compose.icons.tablericons.DotsVertical
import compose.icons.tablericons.Eye
import compose.icons.tablericons.Flag
import compose.icons.tablericons.Flame
import compose.icons.tablericons.Minus
import compose.icons.tablericons.Pencil
import compose.icons.tablericons.Plus
import compose.icons.tablericons.Settings
import compose.icons.tablericons.Star
import compose.icons.tablericons.User

import java.io.File
import kotlinx.coroutines.delay

/**
 * Five minutes in milliseconds, 5 * 60_000 = 300_000. MemberActionsSheet subtracts the time since
 * the last nudge from it to get the cooldown that is left.
 */
private const val NUDGE_COOLDOWN_MS = 5 * 60_000L

/**
 * Thin wrapper over Coil's AsyncImage, used here for both remote URLs and local File objects. No
 * content description is set, and Crop is the default; the moment viewer passes Fit instead.
 */
@Composable
internal fun SquadImage(model: Any?, modifier: Modifier, contentScale: ContentScale = ContentScale.Crop) {
    AsyncImage(model = model, contentDescription = null, modifier = modifier, contentScale = contentScale)
}

@Composable
internal fun MemberAvatar(member: SquadMemberDetail, size: Dp) {
    // The initial letter is drawn first and the image on top of it. The letter therefore shows
    // while the image loads, when loading fails, or when there is no avatar URL. An empty username
    // gives an empty initial and a plain gray circle.
    Box(Modifier.size(size).clip(CircleShape).background(NowGray800), contentAlignment = Alignment.Center) {
        Text(member.username.take(1).uppercase(), color = Color.White, fontWeight = FontWeight.Bold)
        if (member.avatarUrl != null) SquadImage(member.avatarUrl, Modifier.size(size))
    }
}

/** The 18+ mark of a squad, drawn at the given height. */
@Composable
fun NsfwBadge(size: Dp) {
    // Every measure scales from size. At 18.dp the corners and side padding are 4.5.dp and the
    // text is 9.sp, so the badge keeps its proportions at any height.
    Box(
        Modifier.height(size).clip(RoundedCornerShape(size / 4)).background(NowError).padding(horizontal = size / 4),
        contentAlignment = Alignment.Center
    ) {
        Text("18+", color = Color.White, fontSize = (size.value * 0.5f).sp, fontWeight = FontWeight.Black)
    }
}

/** One row of a moment's seen-by list: seen members in white with their rating, the rest dimmed. */
@Composable
internal fun ViewerRow(member: SquadMemberDetail, seen: Boolean, rating: Int? = null) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        MemberAvatar(member, 36.dp)
        // Uses the real name, then the username. Unlike shownName, it skips the nickname.
        Text(
            member.name ?: member.username,
            color = if (seen) Color.White else NowGray500,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // A rating takes the place of the eye icon, so a rated member shows only the star and the
        // number. An unseen member with no rating gets no trailing icon.
        if (rating != null) {
            Icon(TablerIcons.Star, null, Modifier.size(14.dp), tint = NowWarning)
            Text("$rating", color = NowWarning, fontWeight = FontWeight.Bold)
        } else if (seen) {
            Icon(TablerIcons.Eye, "Seen", Modifier.size(16.dp), tint = NowGray400)
        }
    }
}

/**
 * Name order used by member rows, excuse cards and the viewer header: the nickname wins, then the
 * name, then the username.
 */
private fun SquadMemberDetail.shownName() = nickname ?: name ?: username

/**
 * Walks down the ContextWrapper chain until it reaches an Activity; tailrec turns the recursion
 * into a loop. It returns null for a chain that never wraps an Activity, and MomentViewer then
 * registers no screen-capture callback.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/**
 * Shared colors for text fields drawn on the dark dialogs and the photo preview. Only text, border
 * and cursor colors are set; the rest stay at Material defaults.
 */
@Composable
private fun darkFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    focusedBorderColor = Color.White.copy(alpha = 0.8f),
    unfocusedBorderColor = Color.White.copy(alpha = 0.15f),
    cursorColor = Color.White
)

/**
 * Keeps the open or closed state of each overlay and dialog. The viewer and the action sheet are
 * keyed by user id rather than by member object. After a refresh they therefore pick up the fresh
 * member found in members.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SquadHomeScreen(
    viewModel: NowViewModel,
    capturedFile: File?,
    onCapturedFileConsumed: () -> Unit,
    onPostNow: () -> Unit,
    onOpenSquadSwitcher: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenAccount: () -> Unit,
) {
    // squad and myId can be null, for example before a squad is chosen. Most actions below check
    // for them before calling the view model.
    val squad = viewModel.squadState.currentSquad
    val home = viewModel.squadHomeState
    val myId = viewModel.authState.userId
    // Captains first, then members who posted today.
    val members = remember(home.members) {
        // remember is keyed on home.members, so the list is sorted again only when the view
        // model's list changes. Overlay state changes that cause recomposition do not trigger a
        // new sort.
        home.members.sortedWith(HasPostedTodayDescendingComparator<Any>(CaptainDescendingComparator<Any>()))
    }
    // me is null when the signed-in user is not in the loaded list, for example before members
    // load. Both the strike warning and the alone card need it.
    val me = members.find { it.userId == myId }
    // False whenever no squad is selected, so leader-only controls stay hidden.
    val isLeader = squad != null && squad.leaderId == myId

    // Each of the states below opens one layer: viewerUserId the moment viewer, actionsUserId the
    // member sheet, and reportTarget, nicknameTarget and confirmDelete their dialogs. showPosted
    // and notice are short-lived toasts that the effects below clear.
    var refreshing by remember { mutableStateOf(false) }
    var viewerUserId by remember { mutableStateOf<String?>(null) }
    var actionsUserId by remember { mutableStateOf<String?>(null) }
    var reportTarget by remember { mutableStateOf<SquadMemberDetail?>(null) }
    var nicknameTarget by remember { mutableStateOf<SquadMemberDetail?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    var showPosted by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<String?>(null) }

    // Runs on first show and again each time the selected squad id changes, including from null to
    // a value. It repeats the offline queue check and loads the member list for that squad.
    LaunchedEffect(squad?.id) { viewModel.checkOfflineQueuedMoments(); viewModel.loadSquadMembers() }
    // Keyed on the flag itself. Setting it to true starts a 2.5 second timer that sets it back to
    // false, and the run that follows with false does nothing.
    LaunchedEffect(showPosted) { if (showPosted) { delay(2500); showPosted = false } }
    // Same pattern for the notice text: a new message restarts the 2.5 second timer, and clearing
    // it ends the cycle.
    LaunchedEffect(notice) { if (notice != null) { delay(2500); notice = null } }

    // Looked up again on each recomposition. Because non-empty moments are required, the viewer
    // closes by itself if a refresh leaves this member with none, even though viewerUserId stays
    // set.
    val viewerMember = members.find { it.userId == viewerUserId && it.moments.isNotEmpty() }
    val actionsMember = members.find { it.userId == actionsUserId }
    // Enabled only while one of these layers is open. Each press closes one layer, in this order:
    // viewer, then action sheet, then captured photo. MomentViewer adds its own BackHandler later
    // in composition, so while it is shown its handler gets the press first.
    BackHandler(enabled = viewerMember != null || actionsMember != null || capturedFile != null) {
        when {
            viewerMember != null -> viewerUserId = null
            actionsMember != null -> actionsUserId = null
            else -> onCapturedFileConsumed()
        }
    }

    // Everything drawn after the main Column in this Box sits above it, stacked in order: viewer,
    // action sheet, photo preview, posting overlays, then the notice.
    Box(Modifier.fillMaxSize().background(NowBlack)) {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 8.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A long press on the squad name opens the switcher.
                Row(
                    Modifier.weight(1f).pointerInput(onOpenSquadSwitcher) { detectChangeSquadTaps(onOpenSquadSwitcher) },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // orEmpty leaves an empty title while no squad is selected.
                    Text(
                        squad?.name.orEmpty(),
                        color = Color.White,
                        fontWeight = FontWeight.Black,
                        style = MaterialTheme.typography.headlineSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // A null squad counts as not flagged, so no badge shows.
                    if (squad?.isNsfw == true) NsfwBadge(18.dp)
                    // The no-captain marker needs at least one member, so it stays hidden while
                    // the list is still empty.
                    if (members.isNotEmpty() && members.none { it.isCaptain }) noCaptainIcon()
                }
                IconButton(onClick = onOpenAccount) { Icon(TablerIcons.User, "Account", tint = Color.White) }
                IconButton(onClick = onOpenSettings) { Icon(TablerIcons.Settings, "Squad Settings", tint = Color.White) }
            }

            // Any error text from the home state shows in red under the header for as long as the
            // state holds it.
            home.error?.let { Text(it, color = NowError, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 20.dp)) }
            // Shown while the view model reports offline queued moments. The check runs again on
            // squad change and on pull-to-refresh.
            if (viewModel.hasOfflineQueuedMoments) {
                Box(
                    Modifier.padding(horizontal = 16.dp, vertical = 4.dp).fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp)).background(NowSurfaceVariant)
                ) { offlineQueueBanner() }
            }
            // A triggered strike with no post of one's own yet.
            AnimatedVisibility(
                visible = squad?.strikeTriggered == true && me != null && !me.hasPostedToday,
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(vertical = 8.dp),
                content = strikeWarning
            )
            // The hint shows only while it is not yet marked seen and at least one member has
            // moments to tap. Tapping the hint marks it seen.
            if (!viewModel.squadSwipeHintSeen && members.any { it.moments.isNotEmpty() }) {
                Text(
                    "Tap a member to see their moments. Swipe up to rate, down to close.",
                    color = NowGray400,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.fillMaxWidth().clickable { viewModel.markSquadSwipeHintSeen() }
                        .padding(horizontal = 20.dp, vertical = 6.dp)
                )
            }

            PullToRefreshBox(
                isRefreshing = refreshing,
                onRefresh = {
                    if (squad != null && myId != null) {
                        // refreshing is set here and cleared only by the lambda passed to
                        // refreshSquad, so the indicator stays up until that lambda runs. Without
                        // a squad or user id the pull is ignored and no indicator starts.
                        refreshing = true
                        viewModel.checkOfflineQueuedMoments()
                        viewModel.refreshSquad { refreshing = false }
                    }
                },
                modifier = Modifier.weight(1f).fillMaxWidth()
            ) {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Excuse cards show only for other members whose ban status is PENDING_EXCUSE
                    // and who wrote a non-blank excuse. The user's own excuse never appears here.
                    val pending = members.filter {
                        it.userId != myId && it.banStatus == "PENDING_EXCUSE" && !it.excuseText.isNullOrBlank()
                    }
                    // Keys carry an "excuse-" prefix because the same userId also keys a member
                    // row below, and LazyColumn keys must be unique across all items.
                    // m.excuseVotes[myId] is null until this user has voted, which decides whether
                    // the card shows buttons.
                    items(pending, key = { "excuse-" + it.userId }) { m ->
                        ExcuseCard(m, m.excuseVotes[myId]) { accept ->
                            squad?.let { viewModel.voteOnExcuse(it.id, m.userId, accept) }
                        }
                    }
                    // A tap opens the viewer for a member with moments and falls back to the
                    // action sheet otherwise. The dots button always opens the sheet.
                    items(members, key = { it.userId }) { m ->
                        MemberRow(
                            m,
                            onClick = { if (m.moments.isNotEmpty()) viewerUserId = m.userId else actionsUserId = m.userId },
                            onActions = { actionsUserId = m.userId }
                        )
                    }
                    // The spinner appears only on a first load with no members. A reload over an
                    // existing list shows only the pull-to-refresh indicator.
                    if (home.isLoading && members.isEmpty()) {
                        item { Box(Modifier.fillMaxWidth().padding(32.dp), Alignment.Center) { CircularProgressIndicator(color = Color.White) } }
                    }
                    // members.size == 1 with me present means the user is alone in the squad. For
                    // the leader, the delete button here only opens the confirmation dialog.
                    if (!home.isLoading && members.size == 1 && me != null && squad != null) {
                        item {
                            Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                Text("Nobody else here yet.", color = Color.White, fontWeight = FontWeight.SemiBold)
                                Text("Share invite code ${squad.inviteCode}", color = NowGray400, modifier = Modifier.padding(top = 4.dp))
                                if (isLeader) TextButton(onClick = { confirmDelete = true }, content = deleteButtonText)
                            }
                        }
                    }
                }
            }

            // Disabled until a squad is selected. The caller's onPostNow handles capture, and the
            // result comes back as capturedFile.
            Button(
                onClick = onPostNow,
                enabled = squad != null,
                modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp).height(56.dp),
                shape = RoundedCornerShape(28.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black),
                content = postNowButtonText
            )
        }

        // The viewer needs the user id for seen and rating checks and the squad id for screenshot
        // reports, so it waits until all three values are known.
        if (viewerMember != null && myId != null && squad != null) {
            MomentViewer(viewModel, viewerMember, members, myId, squad.id) { viewerUserId = null }
        }

        // isSelf hides nudge and report. Report and nickname clear actionsUserId as they set their
        // target, so the sheet closes as the dialog opens.
        if (actionsMember != null && squad != null) {
            MemberActionsSheet(
                viewModel = viewModel,
                member = actionsMember,
                squadId = squad.id,
                isSelf = actionsMember.userId == myId,
                isLeader = isLeader,
                onReport = { reportTarget = actionsMember; actionsUserId = null },
                onNickname = { nicknameTarget = actionsMember; actionsUserId = null },
                onClose = { actionsUserId = null }
            )
        }

        if (capturedFile != null) {
            // The preview stays until capturedFile is consumed: back, retake and a finished post
            // all call onCapturedFileConsumed. Retake consumes the file and then starts a new
            // capture. The caption is trimmed, and a blank one is sent as null.
            PostPreview(
                file = capturedFile,
                isPosting = home.isPosting,
                onBack = onCapturedFileConsumed,
                onRetake = { onCapturedFileConsumed(); onPostNow() },
                onPost = { caption ->
                    viewModel.postPhoto(capturedFile, caption.trim().ifBlank { null }) {
                        // Runs in the lambda given to postPhoto. It starts the posted overlay's
                        // 2.5 second timer and hands the file back, which removes the preview.
                        showPosted = true
                        onCapturedFileConsumed()
                    }
                }
            )
        }

        // Both overlays are drawn above the preview. The first follows the view model's isPosting
        // flag, the second the local showPosted flag.
        AnimatedVisibility(visible = home.isPosting, content = postingOverlay)
        AnimatedVisibility(visible = showPosted, content = postedOverlay)

        // A toast at the bottom over everything else in the Box. It is raised 96.dp so it clears
        // the Post Now button, and the notice effect removes it.
        notice?.let {
            Text(
                it,
                color = Color.Black,
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 96.dp)
                    .clip(RoundedCornerShape(12.dp)).background(Color.White).padding(horizontal = 16.dp, vertical = 10.dp)
            )
        }
    }

    // Shown only while there is both a target and a squad.
    reportTarget?.let { target ->
        if (squad != null) ReportDialog(target, onDismiss = { reportTarget = null }) { category, details ->
            viewModel.reportUser(squad.id, target.userId, category, details) { ok ->
                notice = if (ok) "Report submitted." else "Report failed."
            }
            // The dialog closes right after reportUser is called, without waiting. The outcome
            // arrives later through the callback as a notice.
            reportTarget = null
        }
    }

    // text is remembered per target user id and starts from that member's current nickname. Save
    // is disabled for blank input and sends the trimmed text; Clear sends an empty string.
    nicknameTarget?.let { target ->
        var text by remember(target.userId) { mutableStateOf(target.nickname.orEmpty()) }
        AlertDialog(
            onDismissRequest = { nicknameTarget = null },
            containerColor = NowGray900,
            title = nicknameDialogTitle,
            text = {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    singleLine = true,
                    placeholder = nicknamePlaceholder,
                    colors = darkFieldColors()
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        squad?.let { viewModel.setMemberNickname(it.id, target.userId, text.trim()) }
                        nicknameTarget = null
                    },
                    enabled = text.isNotBlank(),
                    content = saveNicknameButtonText
                )
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        squad?.let { viewModel.setMemberNickname(it.id, target.userId, "") }
                        nicknameTarget = null
                    },
                    content = clearNicknameButtonText
                )
            }
        )
    }

    // Confirming closes the dialog and calls deleteSquad with an empty lambda; dismissing only
    // closes the dialog.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            containerColor = NowGray900,
            title = deleteDialogTitle,
            text = { Text("${squad?.name.orEmpty()} and its moments will be gone for good.", color = NowGray400) },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; viewModel.deleteSquad {} }, content = deleteButtonText)
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }, content = cancelButtonText) }
        )
    }
}

@Composable
private fun MemberRow(member: SquadMemberDetail, onClick: () -> Unit, onActions: () -> Unit) {
    // The whole row is clickable, but the trailing IconButton takes its own taps. The dots
    // therefore open the action sheet, not the viewer.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(NowSurfaceVariant)
            .clickable(onClick = onClick).padding(start = 14.dp, top = 12.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        MemberAvatar(member, 48.dp)
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // weight with fill = false lets the name shrink and ellipsize only when space runs
                // out, so the nickname badge and crown after it stay visible.
                Text(
                    member.shownName(),
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false)
                )
                if (member.nickname != null) {
                    Box(Modifier.clip(RoundedCornerShape(4.dp)).background(NowGray800)) { nicknameBadgeText() }
                }
                if (member.isCaptain) Icon(TablerIcons.Crown, "Captain", Modifier.size(16.dp), tint = NowWarning)
            }
            // For example, a member who posted with 2 of 3 shows "Posted · 2/3 today" in the
            // lighter gray. One who has not posted shows "Not posted yet · 0/3 today" in the
            // darker gray.
            Text(
                (if (member.hasPostedToday) "Posted" else "Not posted yet") +
                    " · ${member.todayMomentCount}/${member.requiredMoments} today",
                color = if (member.hasPostedToday) NowGray300 else NowGray500,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The flame is lit only for a streak above zero; the number always shows, including 0.
        Icon(TablerIcons.Flame, "Streak", Modifier.size(18.dp), tint = if (member.streakCount > 0) NowWarning else NowGray600)
        Text("${member.streakCount}", color = Color.White, fontWeight = FontWeight.Bold)
        IconButton(onClick = onActions) { Icon(TablerIcons.DotsVertical, "Member actions", tint = NowGray400) }
    }
}

/** A member's pending excuse; each other member votes once. */
@Composable
private fun ExcuseCard(member: SquadMemberDetail, myVote: Boolean?, onVote: (Boolean) -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(NowGray900).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("${member.shownName()} missed the moment", color = Color.White, fontWeight = FontWeight.SemiBold)
        // The excuse is shown in quotes. orEmpty covers a null text, although the list passes only
        // non-blank ones.
        Text("\"${member.excuseText.orEmpty()}\"", color = NowGray300, style = MaterialTheme.typography.bodyMedium)
        // A null vote means nothing is recorded for this user, so both buttons show. Once the map
        // holds a vote, the buttons give way to a line stating it.
        if (myVote == null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = { onVote(true) },
                    colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black),
                    content = approveButtonContent
                )
                OutlinedButton(onClick = { onVote(false) }, content = rejectButtonContent)
            }
        } else {
            Text(if (myVote) "You approved this excuse." else "You rejected this excuse.", color = NowGray400, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * One row of the action sheet; the whole row, not just the icon, is the tap target.
 */
@Composable
private fun SheetAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick).padding(vertical = 12.dp, horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint = Color.White)
        Text(label, color = Color.White, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Full-screen dimmed scrim that calls onDismiss when tapped, with the content in a rounded panel
 * at the bottom. The member sheet and the viewer's rating and seen-by panels all use it.
 */
@Composable
private fun BottomPanel(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)).clickable(onClick = onDismiss)) {
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)).background(NowGray900)
                .clickable(enabled = false) {}.navigationBarsPadding().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            content = content
        )
    }
}

@Composable
private fun MemberActionsSheet(
    viewModel: NowViewModel,
    member: SquadMemberDetail,
    squadId: String,
    isSelf: Boolean,
    isLeader: Boolean,
    onReport: () -> Unit,
    onNickname: () -> Unit,
    onClose: () -> Unit,
) {
    BottomPanel(onClose) {
        Text(member.name ?: member.username, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text("@${member.username}", color = NowGray500, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(6.dp))
        if (!isSelf) {
            // Sends a nudge through the view model for this member in this squad on every tap.
            SheetAction(TablerIcons.Bell, "Nudge") { viewModel.sendNudge(member.userId, squadId) }
            // last is the millisecond timestamp of the last nudge, and left is the cooldown still
            // to run. For example, 4 minutes after a nudge left = 300_000 - 240_000 = 60_000, and
            // (60_000 + 59_999) / 60_000 = 1 min. With 61_000 left it shows 2, because adding
            // 59_999 rounds up to whole minutes.
            val last = viewModel.nudgedUserCooldowns[member.userId]
            val left = last?.let { NUDGE_COOLDOWN_MS - (System.currentTimeMillis() - it) }
            if (left != null && left > 0) {
                Text("Nudged. Next nudge in ${(left + 59_999) / 60_000} min.", color = NowGray400, style = MaterialTheme.typography.bodySmall)
            }
            SheetAction(TablerIcons.Flag, "Report", onReport)
        }
        // Offered for every member, including the user themself.
        SheetAction(TablerIcons.Pencil, "Set 24h Nickname", onNickname)
        if (isLeader) {
            // Local draft of the required count, reset from the member whenever the sheet shows a
            // different user. The buttons keep it between 1 and 5, and nothing is sent until Done.
            var required by remember(member.userId) { mutableIntStateOf(member.requiredMoments) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Required moments", color = Color.White, modifier = Modifier.weight(1f))
                IconButton(onClick = { if (required > 1) required-- }) { Icon(TablerIcons.Minus, "Fewer moments", tint = Color.White) }
                Text("$required", color = Color.White, fontWeight = FontWeight.Bold)
                IconButton(onClick = { if (required < 5) required++ }) { Icon(TablerIcons.Plus, "More moments", tint = Color.White) }
            }
            // Done sends the drafted value and closes the sheet. Closing any other way drops the
            // change.
            Box(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White.copy(alpha = 0.1f))
                    .clickable { viewModel.setMemberRequiredMoments(squadId, member.userId, required); onClose() },
                contentAlignment = Alignment.Center
            ) { doneButtonContent() }
        }
        TextButton(onClick = onClose, modifier = Modifier.align(Alignment.CenterHorizontally), content = closeButtonText)
    }
}

/** Two steps: pick a category, then add details and submit. */
@Composable
private fun ReportDialog(member: SquadMemberDetail, onDismiss: () -> Unit, onSubmit: (String, String) -> Unit) {
    // Category and details reset when the dialog opens for another user. Going back to the
    // category list keeps the details already typed.
    var category by remember(member.userId) { mutableStateOf<String?>(null) }
    var details by remember(member.userId) { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = NowGray900,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The back circle shows in the title only on the details step; tapping it returns
                // to the category list.
                if (category != null) {
                    Box(
                        Modifier.size(28.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.1f)).clickable { category = null },
                        contentAlignment = Alignment.Center
                    ) { reportBackIcon() }
                }
                Text("Report ${member.username}", color = Color.White, fontWeight = FontWeight.Bold)
            }
        },
        text = {
            val chosen = category
            if (chosen == null) {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Categories come from ModerationCategories.ALL, and tapping one moves to the
                    // second step. The list scrolls if it is taller than the dialog.
                    ModerationCategories.ALL.forEach { c ->
                        Text(c, color = Color.White, modifier = Modifier.fillMaxWidth().clickable { category = c }.padding(vertical = 10.dp))
                    }
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(chosen, color = NowGray300, style = MaterialTheme.typography.bodySmall)
                    OutlinedTextField(
                        value = details,
                        onValueChange = { details = it },
                        placeholder = reportDetailsPlaceholder,
                        minLines = 3,
                        colors = darkFieldColors()
                    )
                }
            }
        },
        confirmButton = {
            val chosen = category
            if (chosen != null) {
                // Submit shows only once a category is chosen. Details are trimmed and may be
                // empty.
                Button(
                    onClick = { onSubmit(chosen, details.trim()) },
                    colors = ButtonDefaults.buttonColors(containerColor = Color.White),
                    content = submitReportButtonText
                )
            }
        },
        dismissButton = {
            if (category == null) TextButton(onClick = onDismiss, content = reportCancelButtonText)
            else TextButton(onClick = { category = null }, content = reportBackButtonText)
        }
    )
}

/** The captured photo with its caption, before it is posted. */
@Composable
private fun PostPreview(file: File, isPosting: Boolean, onBack: () -> Unit, onRetake: () -> Unit, onPost: (String) -> Unit) {
    // The caption resets when a different file is previewed.
    var caption by remember(file) { mutableStateOf("") }
    // imePadding keeps the caption field and the buttons above the keyboard.
    Column(
        Modifier.fillMaxSize().background(NowBlack).clickable(enabled = false) {}
            .statusBarsPadding().navigationBarsPadding().imePadding().padding(16.dp)
    ) {
        IconButton(onClick = onBack, content = postPreviewBackIcon)
        // weight(1f) gives the photo all the height left after the back button, the field and the
        // buttons.
        SquadImage(file, Modifier.weight(1f).fillMaxWidth().clip(RoundedCornerShape(24.dp)))
        OutlinedTextField(
            value = caption,
            onValueChange = { caption = it },
            placeholder = captionPlaceholder,
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            colors = darkFieldColors()
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Both buttons are disabled while isPosting is true, so the file cannot be retaken or
            // posted again during an upload.
            OutlinedButton(onClick = onRetake, enabled = !isPosting, modifier = Modifier.weight(1f).height(52.dp), content = retakeButtonText)
            Button(
                onClick = { onPost(caption) },
                enabled = !isPosting,
                modifier = Modifier.weight(1f).height(52.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black),
                content = postItButtonText
            )
        }
    }
}

/** A member's moments: taps page, swipes rate / show viewers / dismiss, a long press holds. */
@Composable
private fun MomentViewer(
    viewModel: NowViewModel,
    member: SquadMemberDetail,
    members: List<SquadMemberDetail>,
    myId: String,
    squadId: String,
    onDismiss: () -> Unit,
) {
    val moments = member.moments
    val scope = rememberCoroutineScope()
    // The page count lambda reads moments.size.
    val pagerState = rememberPagerState { moments.size }
    // These are kept as MutableState holders rather than delegated vars, so the gesture handler
    // gets the holders themselves instead of values read at call time.
    val isPaused = remember { mutableStateOf(false) }
    val showRatingBySwipe = remember { mutableStateOf(false) }
    val showSeenList = remember { mutableStateOf(false) }
    val showScreenshotWarning = remember { mutableStateOf(false) }
    val isOwn = member.userId == myId
    // getOrNull gives null when the page index is past the end of the list. That hides the bottom
    // bar and both panels.
    val current: MomentDetail? = moments.getOrNull(pagerState.currentPage)

    // Keyed on the member, so it runs again whenever another member's moments are shown.
    LaunchedEffect(member.userId) { animateToFirstPage(pagerState) }
    // Keyed on the moment id, so it fires once per page shown. Own moments and moments whose
    // seenBy already holds myId are skipped.
    LaunchedEffect(current?.id) {
        if (current != null && !isOwn && myId !in current.seenBy) viewModel.markMomentAsSeen(current.id)
    }
    LaunchedEffect(showScreenshotWarning.value) { hideScreenshotWarningAfterDelay(showScreenshotWarning) }

    // rememberUpdatedState keeps the newest lambda, so the callback registered once per activity
    // still sees the current page and isOwn. The warning shows only on others' moments, but the
    // capture is reported for the current moment in both cases.
    val onScreenCaptured by rememberUpdatedState {
        if (!isOwn) showScreenshotWarning.value = true
        current?.let { viewModel.reportScreenshotAttempt(squadId, member.userId, it.id) }
    }
    val activity = LocalContext.current.findActivity()
    DisposableEffect(activity) {
        // Screen capture callbacks exist only from API level 34. Below that, or with no Activity,
        // nothing is registered and dispose does nothing.
        if (activity == null || Build.VERSION.SDK_INT < 34) return@DisposableEffect onDispose {}
        val callback = Activity.ScreenCaptureCallback { onScreenCaptured() }
        // Needs the DETECT_SCREEN_CAPTURE permission; without it the viewer simply gets no calls.
        val registered = runCatching { activity.registerScreenCaptureCallback(activity.mainExecutor, callback) }.isSuccess
        onDispose { if (registered) activity.unregisterScreenCaptureCallback(callback) }
    }

    // The first back press closes an open rating or seen-by panel; with neither open, it closes
    // the viewer.
    BackHandler {
        if (showRatingBySwipe.value || showSeenList.value) {
            showRatingBySwipe.value = false
            showSeenList.value = false
        } else onDismiss()
    }

    Box(Modifier.fillMaxSize().background(Color.Black).clickable(enabled = false) {}) {
        Column(Modifier.fillMaxSize()) {
            Box(
                Modifier.weight(1f).fillMaxWidth().pointerInput(member.userId, moments.size) {
                    momentViewerPointerEvents(
                        scope, onDismiss, member, myId, pagerState, moments, isPaused, showRatingBySwipe, showSeenList
                    )
                }
            ) {
                // userScrollEnabled = false leaves paging entirely to the gesture handler on the
                // parent Box. Each page fits the whole photo.
                HorizontalPager(pagerState, Modifier.fillMaxSize(), userScrollEnabled = false) { page ->
                    SquadImage(moments[page].photoUrl, Modifier.fillMaxSize(), ContentScale.Fit)
                }
                // Holding the moment hides everything drawn over it.
                if (!isPaused.value) {
                    Column(Modifier.fillMaxWidth().statusBarsPadding().padding(12.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            // One bar per moment, lit up to the current page. With 3 moments on
                            // page 1 (zero-based), bars 0 and 1 are white and bar 2 is dim.
                            moments.indices.forEach { i ->
                                Box(
                                    Modifier.weight(1f).height(3.dp).clip(CircleShape).background(
                                        if (i <= pagerState.currentPage) Color.White else Color.White.copy(alpha = 0.3f)
                                    )
                                )
                            }
                        }
                        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            MemberAvatar(member, 32.dp)
                            Text(
                                member.shownName(),
                                color = Color.White,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.weight(1f).padding(start = 8.dp)
                            )
                            IconButton(onClick = onDismiss, content = closeViewerIcon)
                        }
                    }
                    // The caption shows only when it is non-blank.
                    current?.caption?.takeIf { it.isNotBlank() }?.let {
                        Text(
                            it,
                            color = Color.White,
                            modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp)
                                .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                                .padding(horizontal = 12.dp, vertical = 8.dp)
                        )
                    }
                }
                // Drawn outside the pause check, so the warning stays visible while the moment is
                // held.
                if (showScreenshotWarning.value) {
                    Text(
                        "Screenshot detected. ${member.username} will be told.",
                        color = Color.Black,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.align(Alignment.Center).clip(RoundedCornerShape(16.dp))
                            .background(NowWarning).padding(horizontal = 20.dp, vertical = 12.dp)
                    )
                }
            }
            // Own moments get a viewer count; others' moments get a rate button.
            if (current != null) {
                Row(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (isOwn) {
                        TextButton(onClick = { showSeenList.value = true }) {
                            Icon(TablerIcons.Eye, null, Modifier.size(18.dp), tint = Color.White)
                            Spacer(Modifier.width(6.dp))
                            // The count leaves out myId. For example, seenBy holding the user and
                            // two others shows "Viewers (2)".
                            Text("Viewers (${current.seenBy.count { it != myId }})", color = Color.White)
                        }
                    } else {
                        TextButton(onClick = { showRatingBySwipe.value = true }) {
                            Icon(TablerIcons.Star, null, Modifier.size(18.dp), tint = Color.White)
                            Spacer(Modifier.width(6.dp))
                            // Shows the user's existing rating if there is one, otherwise "Rate".
                            Text(current.ratings[myId]?.let { "Your rating: $it" } ?: "Rate", color = Color.White)
                        }
                    }
                    Spacer(Modifier.weight(1f))
                    // The average appears only once there is at least one rating. "%.1f" gives one
                    // decimal in the default locale; for example, 3.666… shows as 3.7.
                    if (current.ratings.isNotEmpty()) {
                        Text("★ " + String.format("%.1f", current.averageRating), color = NowWarning, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        if (current != null && showRatingBySwipe.value && !isOwn) {
            // mine is 0 when unrated, so no star is lit; with mine = 3, stars 1 to 3 are lit. Each
            // star sends its number at once, while Done and close only hide the panel.
            val mine = current.ratings[myId] ?: 0
            BottomPanel({ showRatingBySwipe.value = false }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Rate this moment", color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    IconButton(onClick = { showRatingBySwipe.value = false }, content = closePanelIcon)
                }
                Row(Modifier.align(Alignment.CenterHorizontally)) {
                    (1..5).forEach { n ->
                        IconButton(onClick = { viewModel.rateMoment(current.id, member.userId, n) }) {
                            Icon(TablerIcons.Star, "Rate $n", Modifier.size(32.dp), tint = if (n <= mine) NowWarning else NowGray600)
                        }
                    }
                }
                Box(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White.copy(alpha = 0.1f))
                        .clickable { showRatingBySwipe.value = false },
                    contentAlignment = Alignment.Center
                ) { doneButtonContent() }
            }
        }

        // Shown only for the user's own moments.
        if (current != null && showSeenList.value && isOwn) {
            // Other members are split by whether their user id is in seenBy. The list is capped at
            // 360.dp and scrolls beyond that.
            val others = members.filter { it.userId != myId }
            val viewers = others.filter { it.userId in current.seenBy }
            val nonViewers = others.filter { it.userId !in current.seenBy }
            BottomPanel({ showSeenList.value = false }) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    IconButton(onClick = { showSeenList.value = false }, content = closePanelIcon)
                }
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
                    item(content = seenByHeader)
                    // With no viewers, a placeholder item takes the place of the rows.
                    if (viewers.isEmpty()) item(content = noViewersYetText) else momentViewerRows(viewers, current)
                    if (nonViewers.isNotEmpty()) {
                        item(content = notSeenYetHeader)
                        momentViewerNonViewerRows(nonViewers)
                    }
                }
            }
        }
    }
}
