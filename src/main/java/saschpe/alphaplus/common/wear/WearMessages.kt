/*
 * Holds two constant path strings, one under channels and one under play.
 */
package saschpe.alphaplus.common.wear

object WearMessages {

    const val CHANNELS = "/alphaplus/channels"

    const val PLAY = "/alphaplus/play"
}
