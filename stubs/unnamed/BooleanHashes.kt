// Stand-in for a shrunk helper of the ad SDK (name as imported): formats a message from the first
// `count` arguments and logs it verbosely on a log channel.
package unnamed

object BooleanHashes {
    fun formatAndLog(args: Array<Any>, count: Int, format: String, log: AdapterLog) {
        log.verbose(String.format(format, *args.copyOf(count)))
    }
}
