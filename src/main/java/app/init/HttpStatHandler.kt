package app.init

import android.util.Log
import app.cloud.control.CloudConfigCtrl
import android.content.Context
import com.heytap.nearx.taphttp.statitics.HttpStatConfig

/** Writes the cloud config stats to the log when the host keeps stats. */
class HttpStatHandler(private val config: HttpStatConfig) : CloudConfigCtrl.StatisticHandler {
    override fun recordCustomEvent(context: Context, category: String, eventId: String, map: Map<String, String>) {
        // While the config's enable flag is off, stats are dropped, not queued. The map is logged
        // through its toString.
        if (config.enable) Log.i("HttpStat", "$category/$eventId $map")
    }
}
