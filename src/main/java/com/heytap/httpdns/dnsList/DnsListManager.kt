package com.heytap.httpdns.dnsList

import app.httpdns.core.DnsDatabase

/** The DNS list manager; the core only builds it. */
class DnsListManager(
    config: DnsDatabase.HttpDnsConfig,
    resource: DnsDatabase.DeviceResource,
    dao: DnsDatabase
)
