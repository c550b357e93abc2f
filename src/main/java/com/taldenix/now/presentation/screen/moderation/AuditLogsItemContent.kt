/*
 * Renders one audit log row for a lazy list. The entry at the given index is drawn by
 * AuditLogContent inside a rounded, faintly bordered surface that reports taps through
 * onInspectLog.
 */
package com.taldenix.now.presentation.screen.moderation

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.taldenix.now.domain.model.ModerationAuditLog
import com.taldenix.now.ui.theme.NowSurfaceVariant
import java.text.SimpleDateFormat

class AuditLogsItemContent(
    private val items: List<ModerationAuditLog>,
    private val onInspectLog: (ModerationAuditLog) -> Unit,
    private val dateFormat: SimpleDateFormat
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val log = items[index]
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = NowSurfaceVariant,
            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.06f)),
            onClick = { onInspectLog(log) }
        ) {
            AuditLogContent(log, dateFormat)
        }
    }

}
