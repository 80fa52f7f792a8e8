package app.update.check

import com.heytap.nearx.cloudconfig.bean.ConfigInfo

/** A downloaded config, waiting at [filePath] to be stored. */
class DownloadResult(val isSuccess: Boolean, val configInfo: ConfigInfo?, val filePath: String)
