/*
 * Carries one webhook's id, optional device id, target URL, event and origin, as WebHooksService
 * stores them.
 */
package me.melvinor.smsgateway.modules.webhooks.domain

import me.melvinor.smsgateway.domain.EntitySource

enum class WebHookEvent {
    SmsReceived,
}

data class WebHookDTO(
    val id: String,
    val deviceId: String?,
    val url: String,
    val event: WebHookEvent,
    val source: EntitySource,
)
