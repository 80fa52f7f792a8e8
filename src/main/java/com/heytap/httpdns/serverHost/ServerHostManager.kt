package com.heytap.httpdns.serverHost

import app.httpdns.core.DnsDatabase
import com.heytap.nearx.taphttp.statitics.HttpStatHelper

/** The server host list manager; the core only builds it, the address comes from [ServerHost]. */
class ServerHostManager(
    val env: DnsDatabase.EnvConfig,
    val config: DnsDatabase.HttpDnsConfig,
    val resource: DnsDatabase.DeviceResource,
    val dao: DnsDatabase,
    val stat: HttpStatHelper?
)
