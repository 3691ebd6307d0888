/*
 * Coroutine body that writes an image byte array into the given temporary file, replacing any
 * existing contents.
 */
package space.mydev.personalchat

import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class WriteImageBytesBlock(
    private val tempFile: File,
    private val bytes: ByteArray,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit {
        tempFile.writeBytes(bytes)
    }
}
