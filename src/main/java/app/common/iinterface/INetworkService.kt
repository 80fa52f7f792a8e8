package app.common.iinterface

/** The host's URL service. */
interface INetworkService {
    fun verifyAsIpAddress(host: String): Boolean

    /** The parsed url, or null when it is not one. */
    fun parse(url: String): Url?

    interface Url {
        fun scheme(): String
        fun port(): Int
    }
}
