/*
 * Supplies a FileDownloader built on the client's HttpClient, passed through r4.e_2.d.
 */
package com.braviria.internal

import io.ktor.client.HttpClient

internal class DownloaderProvider(
    module: NetworkModule,
    private val client: r4.f_2<HttpClient>
) : r4.c_2<FileDownloader> {

    override fun get(): FileDownloader = r4.e_2.d(FileDownloader(client = client.get()))
}
