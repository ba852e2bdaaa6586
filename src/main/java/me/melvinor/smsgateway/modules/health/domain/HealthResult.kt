/*
 * Holds a health report: an overall status plus the result of each named check.
 */
package me.melvinor.smsgateway.modules.health.domain

enum class Status { Pass, Warn, Fail }

data class CheckResult(val status: Status, val description: String)

data class HealthResult(val status: Status, val checks: Map<String, CheckResult>)
