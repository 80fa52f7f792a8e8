package com.heytap.httpdns.dnsList

import app.httpdns.core.DnsDatabase

/** The DNS list manager; the core only builds it. */
class DnsListManager(
    val config: DnsDatabase.HttpDnsConfig,
    val resource: DnsDatabase.DeviceResource,
    val dao: DnsDatabase
)
