package app.update.check

import android.content.Context
import com.heytap.nearx.cloudconfig.bean.ConfigItem
import sdk.core.cloud.config.download.DownloadState

/** What the checker leaves to its owner: download states, stats and errors. */
interface ConfigLogic {
    fun createDownloadState(item: ConfigItem): DownloadState

    /**
     * Takes the same arguments as CloudConfigCtrl.StatisticHandler.recordCustomEvent.
     */
    fun recordStat(context: Context, category: String, eventId: String, map: Map<String, String>)

    fun onError(message: String, error: Throwable)
}
