/*
 * Adapts a per-log content-type function into an index lookup over the fixed items list.
 */
package com.taldenix.now.presentation.screen.moderation

import com.taldenix.now.domain.model.ModerationAuditLog

class AuditLogsContentType(
    private val contentType: (ModerationAuditLog) -> Any?,
    private val items: List<ModerationAuditLog>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
