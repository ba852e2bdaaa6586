/*
 * Persists webhooks in the private "webhooks" preferences as JSON strings keyed by source name and
 * id, such as "Gateway/abc". replace overwrites any entry already under that key, and delete still
 * commits when the key is absent.
 */
package me.melvinor.smsgateway.modules.webhooks

import android.content.Context

import me.melvinor.smsgateway.domain.EntitySource
import me.melvinor.smsgateway.modules.webhooks.domain.WebHookDTO

import org.json.JSONObject

/**
 * Webhooks are kept as JSON, one key per source and id.
 */
class WebHooksService(context: Context) {
    private val prefs = context.getSharedPreferences("webhooks", Context.MODE_PRIVATE)

    fun replace(source: EntitySource, webhook: WebHookDTO) {
        // JSONObject.put with a null deviceId removes the key, so the stored JSON omits device_id.
        val value = JSONObject().put("id", webhook.id).put("device_id", webhook.deviceId)
            .put("url", webhook.url).put("event", webhook.event.name).put("source", webhook.source.name)
        check(prefs.edit().putString("${source.name}/${webhook.id}", value.toString()).commit())
    }

    fun delete(source: EntitySource, id: String) {
        check(prefs.edit().remove("${source.name}/$id").commit())
    }
}
