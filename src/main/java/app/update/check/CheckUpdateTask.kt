package app.update.check

import android.content.Context
import com.heytap.nearx.cloudconfig.bean.ConfigRequestItem

/** One update check of the given config codes, each asked with its local version. */
class CheckUpdateTask(
    private val checker: ConfigUpdateChecker,
    private val keyList: List<String>,
    private val context: Context
) : Runnable {
    override fun run() {
        // Local versions are read when the task runs, not when it is built.
        checker.checkUpdate(context, keyList.map { ConfigRequestItem(it, checker.getLocalVersion(it)) })
    }
}
