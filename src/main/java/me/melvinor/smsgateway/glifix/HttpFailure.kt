/*
 * An IOException carrying the status of a non-2xx HTTP reply.
 */
package me.melvinor.smsgateway.glifix

import java.io.IOException

internal class HttpFailure(val status: Int) : IOException("http_$status")
