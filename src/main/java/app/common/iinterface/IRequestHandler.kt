package app.common.iinterface

/** The host's hook on outgoing requests: the headers it adds to a request for a URL. */
fun interface IRequestHandler {
    /**
     * CloudConfigCtrl adds these over the request's own headers, so these win when names clash.
     */
    fun requestHeaders(url: String): Map<String, String>
}
