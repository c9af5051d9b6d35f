/*
 * Feeds a byte array and an object into a MessageDigest.
 */
package keys

import java.security.MessageDigest

interface KeyUpdater {
    fun update(bs: ByteArray, o: Any, digest: MessageDigest)
}
