/*
 * Posts the product id and each config's code and local version as a form to the host's
 * checkUpdate path, then reads the JSON answer into a CheckUpdateResponse. Any exception from the
 * call or the parsing is caught in request and becomes a response whose code, version and items
 * are all null. A non-200 status keeps its code but has neither version nor items.
 */
package app.update.check

import com.heytap.nearx.cloudconfig.bean.CheckUpdateResponse
import com.heytap.nearx.cloudconfig.bean.ConfigItem
import com.heytap.nearx.cloudconfig.bean.ConfigRequestItem
import org.json.JSONObject
import sdk.core.cloud.http.HttpClient
import java.net.URLEncoder

/**
 * Asks the server at a host which versions of the product's configs it holds; an answer that
 * can't be had or read comes back without a code, as a failed request.
 */
class CheckUpdateRequest(private val httpClient: HttpClient) {
    fun request(host: String, items: List<ConfigRequestItem>, productId: String): CheckUpdateResponse =
        runCatching { fetch(host, items, productId) }.getOrElse { CheckUpdateResponse(null, null, null) }

    private fun fetch(host: String, items: List<ConfigRequestItem>, productId: String): CheckUpdateResponse {
        // Pairs are joined as code:version, e.g. "a:3,b:0", and the joined list is encoded as one
        // form value.
        val form = "productId=${URLEncoder.encode(productId, "UTF-8")}&items=" +
            URLEncoder.encode(items.joinToString(",") { "${it.configCode}:${it.version}" }, "UTF-8")
        val response = httpClient.request(
            "$host/checkUpdate",
            mapOf("Content-Type" to "application/x-www-form-urlencoded"),
            form.toByteArray()
        )
        if (response.code != 200) return CheckUpdateResponse(response.code, null, null)
        val json = JSONObject(String(response.body))
        val array = json.optJSONArray("items")
        // A missing items array gives an empty list rather than null.
        val configItems = (0 until (array?.length() ?: 0)).map {
            val o = array!!.getJSONObject(it)
            ConfigItem(
                o.getString("configCode"), o.intOrNull("configType"), o.intOrNull("version"),
                o.intOrNull("netType"), o.optString("url"), o.optString("sign")
            )
        }
        return CheckUpdateResponse(json.intOrNull("code"), json.intOrNull("maxVersion"), configItems)
    }

    private fun JSONObject.intOrNull(name: String): Int? = if (has(name)) getInt(name) else null
}
