package app.monitor

import com.heytap.nearx.taphttp.core.HeyCenter

/**
 * The process-wide alarm center; a center that switches to IPv6 attaches to it, and holds it as a
 * component from then on.
 */
class AlarmCenter private constructor() {

    /**
     * Every attached center gets the same process-wide instance as its AlarmCenter component.
     */
    fun attach(heyCenter: HeyCenter) {
        heyCenter.regComponent(AlarmCenter::class.java, this)
    }

    companion object {
        /**
         * Created eagerly, once per process.
         */
        private val instance = AlarmCenter()

        @JvmStatic
        fun getInstance() = instance
    }
}
