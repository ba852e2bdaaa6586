/*
 * Marks a webhook's origin; its name prefixes each stored webhook's key.
 */
package me.melvinor.smsgateway.domain

enum class EntitySource {
    Gateway,
}
