package org.alredex.vpn.plus

/** In-memory store that keeps defensive copies of the last committed bytes. */
class InMemoryPlusSplitLkgStore(
    initial: ByteArray? = null
) : PlusSplitLkgStore {
    /**
     * Copying on construction means later changes to the caller's initial array never reach the
     * stored value.
     */
    var bytes: ByteArray? = initial?.copyOf()
        private set

    /**
     * Each read returns a fresh copy, so callers cannot mutate what a later read sees.
     */
    override fun read(): ByteArray? = bytes?.copyOf()

    override fun commit(bytes: ByteArray): Boolean {
        this.bytes = bytes.copyOf()
        return true
    }
}
