/*
 * Locates an ad's cached files under the loader's default ads directory. Also builds the ad's page
 * by inserting a script, read from the app assets, into the one index file the filter matches.
 */
package com.braviria.internal

import java.io.File
import java.io.FileNotFoundException

internal fun AdsFileLoader.findAdFile(dirName: String, userAdPath: String): File {
    // The path joins dirName and userAdPath. A missing path, or one that names a directory, throws
    // FileNotFoundException.
    val file = File(defaultAdsDir.get(), AppUtils.joinPaths(dirName, userAdPath))
    if (!file.exists() || !file.isFile) {
        throw FileNotFoundException("There is no file: ${file.canonicalPath}")
    }
    return file
}

internal fun AdsFileLoader.injectScripts(dirName: String): String {
    val folder = File(defaultAdsDir.get(), dirName)
    if (!folder.exists() || !folder.isDirectory) {
        throw FileNotFoundException(
            "Couldn't find cache dir for ad: $dirName; " +
                    "file: ${folder.canonicalPath}"
        )
    }
    // fileFilter decides which files count as the index, and exactly one match is required. Zero
    // matches or an unreadable folder throw FileNotFoundException, and two or more throw
    // IllegalStateException.
    val files = folder.listFiles(fileFilter)
    if (files.isNullOrEmpty()) {
        throw FileNotFoundException(
            "Couldn't find index.html in dir: ${folder.canonicalPath}"
        )
    }
    if (files.size > 1) {
        throw IllegalStateException(
            "Too many index.html files (${files.size} in dir: ${folder.canonicalPath}"
        )
    }
    val index = files.first()
    val html = index.readText()
    if (html.isEmpty()) {
        throw IllegalStateException(
            "File index.html is empty, dir: ${folder.canonicalPath}"
        )
    }
    var script = assetManager.open("braviria_script.js").bufferedReader().use { it.readText() }
    // The marker comment takes precedence and is replaced by the script. Otherwise the script goes
    // right after an exact body tag. A body tag with attributes matches neither case and throws.
    return if (html.contains("<!-- APT_INJECTED -->")) {
        html.replace("<!-- APT_INJECTED -->", script)
    } else if (html.contains("<body>")) {
        html.replace("<body>", "<body> \n $script")
    } else {
        throw IllegalStateException("Couldn't inject js scripts to html.")
    }
}
