package app.cloud.control

/** Reads a config class's code from its static CONFIG_CODE field. */
class DefaultConfigParser : CloudConfigCtrl.ConfigParser {
    /**
     * The field must be public and static and hold a String. Otherwise getField, get or the cast
     * throws.
     */
    override fun configCode(service: Class<*>) = service.getField("CONFIG_CODE").get(null) as String
}
