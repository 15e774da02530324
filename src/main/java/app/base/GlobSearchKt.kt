package app.base

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * Match files (non-recursively) under the specified path matching glob pattern
 */
@Throws(IOException::class)
fun Path.listMatching(glob: String = "*"): List<Path> {
    // use closes the stream even if toList throws, and the list is built before the stream closes.
    return Files.newDirectoryStream(this, glob).use {
        return it.toList()
    }
}
