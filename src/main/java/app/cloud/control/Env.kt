package app.cloud.control

/** The cloud config server environment that a product's configs come from. */
enum class Env {
    TEST,
    RELEASE;

    /**
     * True only for TEST.
     */
    fun isTestEnv() = this == TEST
}
