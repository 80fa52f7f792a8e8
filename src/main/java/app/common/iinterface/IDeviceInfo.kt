package app.common.iinterface

/** The device facts that HttpDns sends with its requests. */
interface IDeviceInfo {
    fun netType(): String
    fun bizType(): String
    fun appVersion(): String
    /**
     * DnUnitController keys its stored IPs by host plus this name.
     */
    fun carrierName(): String
}
