/*
 * Stores purchase receipts for the Google pay autotracker in a cache directory. Receipts not yet
 * sent are kept as one encrypted JSON file per receipt id under an "unsent" folder. Ids of
 * validated receipts are held in memory and mirrored to a newline-separated file. prepare() must
 * run first: it creates the folders and loads the validated ids, and the other operations suspend
 * until it has completed, except calls with empty input, which return at once. All file and set
 * access runs on the IO dispatcher under one mutex, so operations from different coroutines do not
 * interleave.
 */
package games.my.mrgs.internal.payautotracker.google

import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSUtils
import games.my.mrgs.internal.payautotracker.PurchaseItem
import games.my.mrgs.internal.payautotracker.PurchaseRepository
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import storage.FileStorage
import java.io.File

internal class GoogleStorage(
    private val cacheDir: File,
    private val encryptionKey: ByteArray
) : PurchaseRepository {

    private val mutex: Mutex = Mutex()

    // Completed once prepare() has finished; the other operations wait for it first.
    private val supervisorJob = CompletableDeferred<Unit>()

    /**
     * In-memory copy of the validated ids. As a set it keeps each id once, and it is the source
     * written back in full to validatedFile.
     */
    private val validatedReceiptIds = mutableSetOf<String>()

    private val unsentDir: File get() = File(cacheDir, "unsent")
    private val validatedFile: File get() = File(cacheDir, "validated.dat")

    override suspend fun prepare() = withContext(Dispatchers.IO) {
        try {
            mutex.withLock {
                cacheDir.mkdirs()
                unsentDir.mkdirs()

                val data = FileStorage.readBytes(validatedFile)
                if (data != null && data.isNotEmpty()) {
                    // Each non-blank trimmed line is one id. For example, the text "a\n b \n\n"
                    // yields the ids "a" and "b".
                    String(data, Charsets.UTF_8).lines().forEach { line ->
                        val id = line.trim()
                        if (id.isNotEmpty()) {
                            validatedReceiptIds.add(id)
                        }
                    }
                }
            }
        } finally {
            // Completing in finally releases waiting callers even when loading throws. They then
            // go on with whatever ids were read, possibly none, while the exception still leaves
            // prepare().
            supervisorJob.complete(Unit)
        }
    }

    override suspend fun removeUnsentReceipts(receipts: List<PurchaseItem>) = withContext(Dispatchers.IO) {
        if (receipts.isEmpty()) return@withContext

        supervisorJob.await()
        mutex.withLock {
            for (receipt in receipts) {
                // The receipt id is the file name, so only the id is needed to delete a receipt,
                // and writing a receipt with the same id replaces its file.
                val keyFile = File(unsentDir, receipt.id)
                FileStorage.delete(keyFile)
            }
        }
    }

    override suspend fun readValidatedReceiptIds(): List<String> = withContext(Dispatchers.IO) {
        supervisorJob.await()
        mutex.withLock {
             // Returns a copy, so later additions are not seen by the caller.
             validatedReceiptIds.toList()
        }
    }

    override suspend fun readUnsentReceipts(): List<GooglePurchaseRecord> = withContext(Dispatchers.IO) {
        supervisorJob.await()
        mutex.withLock {
            val purchases = mutableListOf<GooglePurchaseRecord>()

            // listFiles() gives null when the folder is missing or unreadable, and orEmpty() turns
            // that into an empty result.
            for (unsentFile in unsentDir.listFiles().orEmpty()) {
                if (!unsentFile.isFile) continue

                try {
                    val data = FileStorage.readBytes(unsentFile)
                    // Files that are empty or decrypt to nothing are skipped but kept on disk.
                    if (data == null || data.isEmpty()) continue
                    val mappedData = MRGSUtils.decrypt(data, encryptionKey)
                    if (mappedData == null || mappedData.isEmpty()) continue
                    val json = JSONObject(String(mappedData, Charsets.UTF_8))

                    purchases += GooglePurchaseRecord(json)
                } catch (e: Exception) {
                    MRGSLog.error(
                        "MRGSPurchaseTracker[GoogleStorage] couldn't restore unsent receipt from ${unsentFile.name}, cause: ", e
                    )

                    // A file that fails to read, decrypt or parse is deleted, so it is not retried
                    // on every later read.
                    FileStorage.delete(unsentFile)
                }
            }

            purchases
        }
    }

    override suspend fun addValidatedReceiptIds(ids: Set<String>) = withContext(Dispatchers.IO) {
        if (ids.isEmpty()) return@withContext

        supervisorJob.await()
        mutex.withLock {
            // addAll is true only when at least one id was new, so the file is rewritten only when
            // the set grew. The whole set is written, not just the new ids.
            if (validatedReceiptIds.addAll(ids)) {
                val data = validatedReceiptIds.joinToString("\n").toByteArray(Charsets.UTF_8)
                FileStorage.writeBytes(data, validatedFile.path)
            }
        }
    }

    override suspend fun writeUnsentReceipts(receipts: List<PurchaseItem>) = withContext(Dispatchers.IO) {
        if (receipts.isEmpty()) return@withContext

        supervisorJob.await()
        mutex.withLock {
            for (receipt in receipts) {
                try {
                    val keyFile = File(unsentDir, receipt.id)

                    val json = receipt.toJson().toString().toByteArray(Charsets.UTF_8)
                    val mappedData = MRGSUtils.encrypt(json, encryptionKey)

                    FileStorage.writeBytes(mappedData, keyFile.path)
                } catch (e: Exception) {
                    MRGSLog.error(
                        "MRGSPurchaseTracker[GoogleStorage] couldn't save unsent receipt ${receipt.id}, cause: ", e
                    )
                }
            }
        }
    }
}
