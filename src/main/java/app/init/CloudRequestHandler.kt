package app.init

import app.common.iinterface.IRequestHandler

/** The host's request handler, as the cloud config client's. */
class CloudRequestHandler(handler: IRequestHandler) : IRequestHandler by handler
