package app.common.iinterface

import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.taphttp.core.HeyCenter

/**
 * The user agent that the center's requests carry when they set none.
 */
class DefUserAgent(val value: String)

/**
 * The component is registered under the DefUserAgent class.
 */
fun HeyCenter.setDefUserAgent(userAgent: String) =
    regComponent(DefUserAgent::class.java, DefUserAgent(userAgent))

/**
 * Registered under the callback interface's class.
 */
fun HeyCenter.setUnexpectedCallback(callback: HeyConfig.UnexpectedCallback) =
    regComponent(HeyConfig.UnexpectedCallback::class.java, callback)
