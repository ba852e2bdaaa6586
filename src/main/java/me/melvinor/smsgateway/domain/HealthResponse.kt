package me.melvinor.smsgateway.domain

import me.melvinor.smsgateway.modules.health.domain.CheckResult
import me.melvinor.smsgateway.modules.health.domain.HealthResult
import me.melvinor.smsgateway.modules.health.domain.Status

/**
 * The health result itself is not kept; only its status and checks are exposed as properties.
 */
class HealthResponse(
    healthResult: HealthResult,
    val version: String = "1.78.1-glifix.1.build100072",
    val releaseId: Int = 100072
) {
    val status: Status = healthResult.status
    val checks: Map<String, CheckResult> = healthResult.checks
}
