package com.heytap.httpdns.domainUnit

import app.httpdns.core.DnsDatabase
import com.heytap.nearx.taphttp.statitics.HttpStatHelper

/** Maps hosts to DN units; the core builds it and reads the default set's name. */
class DomainUnitHelper(
    config: DnsDatabase.HttpDnsConfig,
    resource: DnsDatabase.DeviceResource,
    dao: DnsDatabase,
    stat: HttpStatHelper?
) {
    companion object {
        /**
         * A fixed name, the same for every instance and config.
         */
        fun defaultDnUnitSet() = "default"
    }
}
