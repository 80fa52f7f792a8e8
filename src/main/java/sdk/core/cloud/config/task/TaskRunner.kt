package sdk.core.cloud.config.task

import java.util.concurrent.Executors

/** Runs config tasks one after another off the caller's thread. */
class TaskRunner {
    companion object {
        /**
         * A single thread runs tasks in the order they were queued. A task queued last runs only
         * after all earlier ones, which is how the tests wait for checks.
         */
        private val executor = Executors.newSingleThreadExecutor()

        fun execute(task: Runnable) = executor.execute(task)
    }
}
