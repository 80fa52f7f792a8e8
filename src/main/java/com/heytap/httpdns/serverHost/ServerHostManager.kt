package com.heytap.httpdns.serverHost

import app.httpdns.core.DnsDatabase
import com.heytap.nearx.taphttp.statitics.HttpStatHelper

/** The server host list manager; the core only builds it, the address comes from [ServerHost]. */
class ServerHostManager(
    env: DnsDatabase.EnvConfig,
    config: DnsDatabase.HttpDnsConfig,
    resource: DnsDatabase.DeviceResource,
    dao: DnsDatabase,
    stat: HttpStatHelper?
)
