/*
 * Shows moderators the open reports, grouped under category headers, or the audit log of past
 * actions, and sends every ban, delete, dismiss and unban through NowViewModel. Five pieces of
 * local state drive the screen: which list is shown, the report open in the detail sheet, the
 * report whose picture is open, the log entry open, and a pending report-action pair. Card
 * gestures, ban and delete buttons in the sheet, and the picture-dialog buttons only fill the
 * pending pair. Its confirmation dialog then calls apply, which forwards to the view model and
 * closes the sheet and picture dialog through a callback. Dismiss and unban from the sheet skip
 * confirmation.
 */
package com.taldenix.now.presentation.screen.moderation

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.taldenix.now.domain.model.ModerationAction
import com.taldenix.now.domain.model.ModerationAuditLog
import com.taldenix.now.domain.model.ModerationCategories
import com.taldenix.now.domain.model.ModerationReport
import com.taldenix.now.presentation.NowViewModel
import com.taldenix.now.ui.theme.NowBlack
import com.taldenix.now.ui.theme.NowError
import com.taldenix.now.ui.theme.NowGray400
import com.taldenix.now.ui.theme.NowSurfaceVariant
import com.taldenix.now.ui.theme.NowWarning
import java.text.SimpleDateFormat
import java.util.Locale
import com.taldenix.now.presentation.screen.moderation.ComposableSingletonsModerationCenterScreen as C
import com.taldenix.now.presentation.screen.moderation.ComposableSingletonsModerationReportDetailSheet as D

/**
 * Moderators' view of open reports grouped by category, with ban, delete and dismiss actions and
 * the audit log of past actions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ModerationCenterScreen(viewModel: NowViewModel, onBack: () -> Unit) {
    // Keyed on Unit, so both loads start once when the screen enters composition rather than on
    // every recomposition; the lists below read whatever the view model holds at each
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.loadModerationReports()
        viewModel.loadModerationAuditLogs()
    }
    // Remembered so a single formatter with the device locale serves both the detail sheet's
    // session times and the audit log rows.
    val dateFormat = remember { SimpleDateFormat("MMM d, HH:mm", Locale.getDefault()) }
    var showLogs by remember { mutableStateOf(false) }
    // Non-null while the detail bottom sheet is open for that report; story does the same for the
    // full-size picture dialog, and inspectedLog for the log-entry dialog.
    var inspected by remember { mutableStateOf<ModerationReport?>(null) }
    var story by remember { mutableStateOf<ModerationReport?>(null) }
    var inspectedLog by remember { mutableStateOf<ModerationAuditLog?>(null) }
    // The action waiting for confirmation, and the report it applies to.
    var pending by remember { mutableStateOf<Pair<ModerationReport, ModerationAction>?>(null) }
    // The only path to the view model for any action. Its completion callback clears inspected and
    // story, so the sheet and picture dialog close only when the view model invokes it; a pending
    // confirmation is cleared separately by its own button.
    val apply = { report: ModerationReport, action: ModerationAction ->
        viewModel.applyModeratorAction(report, action) { inspected = null; story = null }
    }
    // Curried so each gesture handler given to a card is fixed to one action and still receives
    // that card's report. It never applies anything and only opens the confirmation dialog:
    // ask(PERMANENT_BAN)(r) sets pending to r paired with PERMANENT_BAN.
    val ask = { action: ModerationAction -> { report: ModerationReport -> pending = report to action } }

    Column(Modifier.fillMaxSize().background(NowBlack)) {
        Row(Modifier.padding(top = 40.dp, start = 8.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // In the log view the back arrow returns to the report list instead of leaving; onBack
            // is called only from the report view.
            IconButton(onClick = { if (showLogs) showLogs = false else onBack() }, content = C.backIcon)
            Text(
                if (showLogs) "Audit Logs" else "Moderation Center",
                color = Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp, modifier = Modifier.weight(1f)
            )
            IconButton(onClick = { showLogs = true }, content = C.auditLogsIcon)
        }
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (showLogs) {
                val logs = viewModel.moderationAuditLogs
                val content = AuditLogsItemContent(logs, { inspectedLog = it }, dateFormat)
                // Rows are keyed by logId, so Compose requires every loaded logId to be unique.
                // The callback given to each row sets inspectedLog, which opens that entry's
                // dialog.
                items(logs.size, { logs[it].logId }, AuditLogsContentType({ null }, logs)) { content(this, it) }
            } else {
                // Categories are walked in the order of ModerationCategories.ALL, so headers
                // always appear in that order, and a report whose category is not in ALL is never
                // listed. Example: reports in categories A, A, B with ALL = [A, B, C] give header
                // A with two cards, header B with one, and nothing for C.
                ModerationCategories.ALL.forEach { category ->
                    val reports = viewModel.moderationReports.filter { it.category == category }
                    // An empty category adds neither a header nor items.
                    if (reports.isEmpty()) return@forEach
                    item { Text(category, color = NowGray400, fontWeight = FontWeight.Bold, fontSize = 12.sp) }
                    // The first two handlers set inspected and story. The other three come from
                    // ask, so the ban and delete gestures only open a confirmation.
                    val content = CategoryReportsItemContent(
                        reports, { inspected = it }, { story = it },
                        ask(ModerationAction.SEVEN_DAY_BAN), ask(ModerationAction.PERMANENT_BAN),
                        ask(ModerationAction.DELETE_CONTENT)
                    )
                    // Keys come from reportId and must be unique across the whole list. Each
                    // report falls into one category, so only a repeated reportId in the loaded
                    // reports would clash.
                    items(
                        reports.size,
                        CategoryReportsKey({ it.reportId }, reports),
                        CategoryReportsContentType(CategoryReportsNullContentType, reports)
                    ) { content(this, it) }
                }
            }
        }
    }

    // Dismiss and unban are applied straight away. Bans and deletion set pending instead, and the
    // sheet stays open under the confirmation dialog until apply's callback clears inspected.
    inspected?.let { report ->
        ModalBottomSheet(onDismissRequest = { inspected = null }, containerColor = NowSurfaceVariant, dragHandle = D.reportSheetDragHandle) {
            ModerationReportDetail(report, dateFormat, onAction = { action ->
                if (action == ModerationAction.DISMISS || action == ModerationAction.UNBAN) apply(report, action)
                else pending = report to action
            })
        }
    }
    // The picture dialog's buttons only set pending; it offers no dismiss or unban.
    story?.let { report ->
        AlertDialog(
            onDismissRequest = { story = null },
            icon = { IconButton(onClick = { story = null }, content = C.storyCloseIcon) },
            title = C.storyDialogEmptyTitle,
            text = {
                AsyncImage(report.imageUrl, report.caption, Modifier.fillMaxWidth().size(320.dp), contentScale = ContentScale.Crop)
            },
            confirmButton = {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Button({ pending = report to ModerationAction.DELETE_CONTENT }, content = C.storyDeletePostButtonText)
                    Button({ pending = report to ModerationAction.SEVEN_DAY_BAN }, content = C.storySevenDayBanButtonText)
                    Button({ pending = report to ModerationAction.PERMANENT_BAN }, content = C.storyPermaBanButtonText)
                }
            },
            containerColor = NowSurfaceVariant
        )
    }
    // Shows the entry's action as the title, then its reason followed by the report id; closing
    // only clears inspectedLog.
    inspectedLog?.let { log ->
        AlertDialog(
            onDismissRequest = { inspectedLog = null },
            title = { Text(log.action, color = Color.White, fontWeight = FontWeight.Bold) },
            text = { Text("${log.reason}\nReport ${log.reportId}", color = NowGray400) },
            confirmButton = { TextButton({ inspectedLog = null }, content = C.auditLogCloseButtonText) },
            containerColor = NowSurfaceVariant
        )
    }
    // Dismissing or cancelling clears pending without acting. Confirming clears pending before
    // calling apply, so the dialog closes at once whatever the view model does next.
    pending?.let { (report, action) ->
        val dismiss = { pending = null }
        // Only the two ban actions have their own dialog. Every other action, which from the shown
        // callers means DELETE_CONTENT, falls to the deletion dialog.
        when (action) {
            ModerationAction.SEVEN_DAY_BAN -> AlertDialog(
                onDismissRequest = dismiss, icon = C.sevenDayBanDialogIcon, title = C.sevenDayBanDialogTitle,
                text = { Text("@${report.reportedUsername} can't post for 7 days.", color = NowGray400) },
                confirmButton = { TextButton({ pending = null; apply(report, action) }, content = C.sevenDayBanConfirmButtonText) },
                dismissButton = { TextButton(dismiss, content = C.sevenDayBanCancelButtonText) },
                containerColor = NowSurfaceVariant
            )
            ModerationAction.PERMANENT_BAN -> AlertDialog(
                onDismissRequest = dismiss, icon = C.permanentBanDialogIcon, title = C.permanentBanDialogTitle,
                text = { Text("@${report.reportedUsername} will be banned for good.", color = NowGray400) },
                confirmButton = { TextButton({ pending = null; apply(report, action) }, content = C.permanentBanConfirmButtonText) },
                dismissButton = { TextButton(dismiss, content = C.permanentBanCancelButtonText) },
                containerColor = NowSurfaceVariant
            )
            else -> AlertDialog(
                onDismissRequest = dismiss, icon = C.deleteContentDialogIcon, title = C.deleteContentDialogTitle, text = C.deleteContentDialogText,
                confirmButton = { TextButton({ pending = null; apply(report, action) }, content = C.deleteContentConfirmButtonText) },
                dismissButton = { TextButton(dismiss, content = C.deleteContentCancelButtonText) },
                containerColor = NowSurfaceVariant
            )
        }
    }
}

/**
 * A report card: swipe right for a 7-day ban, left for a permanent ban, long press to delete the
 * content, tap to inspect, tap the picture to open the reported moment.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
fun SwipeableReportCard(
    report: ModerationReport,
    onInspect: () -> Unit,
    onOpenStory: () -> Unit,
    onSwipe7Day: () -> Unit,
    onSwipePerma: () -> Unit,
    onLongPressDelete: () -> Unit
) {
    // Returning false rejects every target value, so the card never stays dismissed and slides
    // back. The swipe only fires the matching callback, start-to-end for the 7-day ban and
    // end-to-start for the permanent ban, and the caller decides whether anything happens.
    val state = rememberSwipeToDismissBoxState(confirmValueChange = {
        when (it) {
            SwipeToDismissBoxValue.StartToEnd -> onSwipe7Day()
            SwipeToDismissBoxValue.EndToStart -> onSwipePerma()
            SwipeToDismissBoxValue.Settled -> Unit
        }
        // The card springs back; the confirmation dialog decides.
        false
    })
    // The revealed background uses the error color only while dragging end-to-start, the
    // permanent-ban direction; otherwise, including at rest, it uses the warning color.
    SwipeToDismissBox(state, backgroundContent = {
        Box(
            Modifier.fillMaxSize().background(
                if (state.dismissDirection == SwipeToDismissBoxValue.EndToStart) NowError else NowWarning,
                RoundedCornerShape(14.dp)
            )
        )
    }) {
        // Tap inspects and long press deletes anywhere on the card. The 14 dp corners match the
        // background's, so the swipe color shows only behind the card's outline.
        Surface(
            Modifier.fillMaxWidth().combinedClickable(onClick = onInspect, onLongClick = onLongPressDelete),
            shape = RoundedCornerShape(14.dp),
            color = NowSurfaceVariant
        ) {
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // Without an imageUrl there is no thumbnail, so the card offers no way to open the
                // picture dialog.
                if (report.imageUrl != null) {
                    AsyncImage(
                        report.imageUrl, "Reported moment",
                        Modifier.size(48.dp).combinedClickable(onClick = onOpenStory), contentScale = ContentScale.Crop
                    )
                }
                Column(Modifier.padding(start = 12.dp)) {
                    Text("@${report.reportedUsername}", color = Color.White, fontWeight = FontWeight.Bold)
                    // Falls back to squadId when the squad has no name; reportCountOnPost is
                    // printed as is, so 3 gives "3 report(s)".
                    Text("${report.squadName ?: report.squadId} · ${report.reportCountOnPost} report(s)", color = NowGray400, fontSize = 12.sp)
                    // Blank details are left out rather than shown as an empty line.
                    if (report.details.isNotBlank()) Text(report.details, color = NowGray400, fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * Full report for the bottom sheet. Every button only calls onAction with its action, and the
 * caller chooses whether to confirm it or apply it directly.
 */
@Composable
private fun ModerationReportDetail(report: ModerationReport, dateFormat: SimpleDateFormat, onAction: (ModerationAction) -> Unit) {
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("@${report.reportedUsername}", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        // Only the non-null contact fields are joined: a name and an email with no phone give
        // "name · email", and with all three null the line is empty.
        Text(listOfNotNull(report.reportedUserFullName, report.reportedUserPhone, report.reportedUserEmail).joinToString(" · "), color = NowGray400)
        Text("Squad: ${report.squadName ?: report.squadId} (${report.squadMemberCount} members)", color = Color.White)
        Text(report.category, color = NowWarning)
        if (report.details.isNotBlank()) Text(report.details, color = Color.White)
        report.caption?.let { Text("“$it”", color = NowGray400) }
        // One line per session of the reported user, each with its last-active time in the shared
        // format; no sessions means no lines.
        report.reportedUserSessions.forEach {
            Text("${it.deviceName} · ${it.osVersion} · ${dateFormat.format(it.lastActive)}", color = NowGray400, fontSize = 12.sp)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({ onAction(ModerationAction.SEVEN_DAY_BAN) }, colors = ButtonDefaults.buttonColors(NowWarning), content = D.sevenDayBanButtonText)
            Button({ onAction(ModerationAction.PERMANENT_BAN) }, colors = ButtonDefaults.buttonColors(NowError), content = D.permaBanButtonText)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({ onAction(ModerationAction.UNBAN) }, colors = ButtonDefaults.buttonColors(Color.White), content = D.unbanButtonText)
            Button({ onAction(ModerationAction.DELETE_CONTENT) }, colors = ButtonDefaults.buttonColors(NowBlack), content = D.deletePostButtonText)
            TextButton({ onAction(ModerationAction.DISMISS) }, content = D.dismissButtonText)
        }
    }
}

/**
 * One audit log line: who did what to whom, and when.
 */
@Composable
fun AuditLogContent(log: ModerationAuditLog, dateFormat: SimpleDateFormat) {
    Column(Modifier.padding(14.dp)) {
        Text("${log.action} · @${log.reportedUsername}", color = Color.White, fontWeight = FontWeight.Bold)
        Text("by @${log.moderatorUsername} · ${dateFormat.format(log.timestamp)}", color = NowGray400, fontSize = 12.sp)
        if (log.reason.isNotBlank()) Text(log.reason, color = NowGray400, fontSize = 12.sp)
    }
}
