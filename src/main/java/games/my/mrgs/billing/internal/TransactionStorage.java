/*
 * Caches validated purchases in memory and persists them to one encoded JSON file in the storage
 * directory, so a later check can tell whether an SKU and token pair was already accepted. The
 * lookup methods fill the map from disk only when it is empty. Every save rewrites the whole file
 * from the map. Before each load, a version number kept in preferences is compared with the
 * current layout, and an old-layout file is deleted rather than converted. A stored entry counts
 * only while it is fresh: it must be before its validated expiry time, or, when no expiry is
 * known, younger than the local TTL.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.function.Supplier;

import storage.FileStorage;
import storage.StringUtils;

public final class TransactionStorage {
    private static final String VERSION_KEY = "billing.transaction_storage_version";

    // Placeholder for the XOR-encoded key material that buildKey() decodes.
    private static final int[] KEY_TABLE = new int[]{
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * 6 days, which is 518400 seconds. An entry stored 7 days ago with no expiry time is 604800
     * seconds old, so it is stale.
     */
    private static final long TRANSACTION_TTL_SECONDS = TimeUnit.DAYS.toSeconds(6);
    private static final Version CURRENT_VERSION = Version.V2;
    @NonNull
    private final Map<String, TransactionRecord> transactions = new ConcurrentHashMap<>();
    @NonNull
    private final Supplier<Long> clock;

    public TransactionStorage(@NonNull Supplier<Long> clock) {
        this.clock = clock;
    }

    // Decodes the storage encryption key from the XOR-encoded table.
    @NonNull
    private String buildKey() {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < KEY_TABLE.length; i++) {
            key.append((char) (KEY_TABLE[i] ^ (39 + i)));
        }
        return key.toString();
    }

    public synchronized TransactionRecord get(String sku, String purchaseToken) {
        if (StringUtils.isEmpty(sku) || StringUtils.isEmpty(purchaseToken)) {
            return null;
        }

        // Lazy load: an empty map triggers a disk read, so the first lookup after construction
        // pays for the file I/O and the migration check.
        if (transactions.isEmpty()) {
            loadFromDisk();
        }
        TransactionRecord transaction = transactions.get(sku);
        if (transaction != null && transaction.getUserId().equals(purchaseToken) && isFresh(transaction)) {
            return transaction;
        }
        return null;
    }

    // Uses the validated expiry time when known, otherwise the local TTL since the transaction was stored.
    private boolean isFresh(@NonNull TransactionRecord storedTransaction) {
        // The provider is expected to yield a Long; any other type throws ClassCastException here.
        // Both this value and the expiry must be positive before the expiry rule applies.
        long now = (Long) clock.get();
        long expiryTime = new ValidationResultV2(storedTransaction).getExpiryTime();
        if (now > 0 && expiryTime > 0) {
            return expiryTime > now;
        }

        long age = MRGSUtils.currentTimeSeconds() - storedTransaction.getTimestamp();
        return age < TRANSACTION_TTL_SECONDS;
    }

    @NonNull
    private String getFilePath() {
        return FileStorage.getDirectory() + "transactions.dat";
    }

    public synchronized void save(@NonNull TransactionRecord transaction) {
        if (!StringUtils.isNotEmpty(transaction.getTransactionId())) {
            return;
        }
        if (transactions.isEmpty()) {
            loadFromDisk();
        }
        // Saving the same key again replaces the older entry, and the file is then rewritten with
        // the whole map.
        transactions.put(transaction.getTransactionId(), transaction);

        saveAll(transactions);
    }

    public synchronized boolean hasValidTransaction(String sku, String token) {
        if (StringUtils.isEmpty(sku) || StringUtils.isEmpty(token)) {
            return false;
        }
        if (transactions.isEmpty()) {
            loadFromDisk();
        }

        TransactionRecord storedTransaction = transactions.get(sku);
        return storedTransaction != null && storedTransaction.getUserId().equals(token) && isFresh(storedTransaction);
    }

    @NonNull
    List<TransactionRecord> listTransactions() {
        return new ArrayList<>(transactions.values());
    }

    void loadFromDisk() {
        migrate(CURRENT_VERSION);
        transactions.putAll(readTransactionsFromFile());
    }

    void migrate(@NonNull Version currentVersion) {
        // An absent preference counts as V1. Example: a V1 install with an existing file skips the
        // first branch, its file is deleted, and V2 is recorded only if that delete succeeds. If
        // the delete fails, the old file stays and the next load tries again.
        Version storageVer = readStoredVersion();
        // A missing file needs no conversion, so only the stored version number is raised.
        if (storageVer == currentVersion || !FileStorage.exists(getFilePath())) {
            MRGSLog.d("MRGSBilling - transaction storage is up-to-date");

            if (storageVer.ver < currentVersion.ver) {
                MRGSUtils.putInt(VERSION_KEY, currentVersion.ver);
            }
            return;
        }

        {
            String message = "start migration from " + storageVer.ver + " to " + currentVersion.ver;
            MRGSLog.d("MRGSBilling - transaction storage: " + message);
        }

        if (storageVer == Version.V1) {
            MRGSLog.d("MRGSBilling - transaction storage: migrate from v1 to v2");
            File storageFile = new File(getFilePath());
            if (FileStorage.delete(storageFile)) {
                MRGSLog.d("MRGSBilling - transaction storage: migration completed");
                MRGSUtils.putInt(VERSION_KEY, Version.V2.ver);
            }
        } else {
            MRGSLog.d("MRGSBilling - transaction storage: migration completed");
            MRGSUtils.putInt(VERSION_KEY, currentVersion.ver);
        }
    }

    @NonNull
    private Version readStoredVersion() {
        int fileVer = MRGSUtils.getInt(VERSION_KEY, Version.V1.ver);
        Version storageVer;
        try {
            // Versions are stored as 1-based numbers. A stored 0 or 3 gives an out-of-range index,
            // which falls back to V1 and so causes the file to be deleted on migration.
            int idx = fileVer - 1;
            storageVer = Version.values()[idx];
        } catch (Exception e) {
            storageVer = Version.V1;
        }
        return storageVer;
    }

    @NonNull
    public Map<String, TransactionRecord> readTransactionsFromFile() {
        Map<String, TransactionRecord> res = new HashMap<>();
        // No file at all gives an empty map rather than an error.
        byte[] data = FileStorage.readBytes(getFilePath());
        if (data == null) {
            return res;
        }

        byte[] decodedData = MRGSUtils.decrypt(data, buildKey().getBytes());
        if (decodedData == null) {
            MRGSLog.d("MRGSBilling couldn't decode transactions");
            return res;
        }

        // Failures degrade instead of throwing. If decoding fails, the result is empty. If the
        // top-level JSON is bad, nothing is added. If a single entry is bad, only that entry is
        // skipped. Entries that share a key overwrite each other, so the last one wins.
        String savedTransactions = new String(decodedData, Charset.forName("utf-8"));
        try {
            JSONArray storedTransactions = new JSONArray(savedTransactions);
            for (int i = 0; i < storedTransactions.length(); i++) {
                try {
                    JSONObject transaction = storedTransactions.getJSONObject(i);
                    TransactionRecord storedTransaction = new TransactionRecord(transaction);
                    res.put(storedTransaction.getTransactionId(), storedTransaction);
                } catch (Exception e) {
                    MRGSLog.error("MRGSBilling couldn't parse transaction, cause: " + e);
                }
            }
        } catch (JSONException e) {
            MRGSLog.error("MRGSBilling couldn't read transactions, cause: " + e);
        }
        return res;
    }


    public void saveAll(@NonNull Map<String, TransactionRecord> transactions) {
        // An empty map never overwrites the file, so this method cannot clear the stored data.
        if (transactions.isEmpty()) {
            return;
        }

        JSONArray jsonTransactions = new JSONArray();
        for (TransactionRecord saved : transactions.values()) {
            try {
                JSONObject transaction = saved.toJson();
                jsonTransactions.put(transaction);
            } catch (JSONException e) {
                // An entry that fails to serialize is dropped from the file, while the other
                // entries are still written.
                MRGSLog.error("MRGSBilling couldn't save transaction, cause: " + e);
            }
        }
        byte[] transactionData = jsonTransactions.toString().getBytes(Charset.forName("utf-8"));
        transactionData = MRGSUtils.encrypt(transactionData, buildKey().getBytes());

        FileStorage.writeBytes(transactionData, getFilePath());
    }

    enum Version {
        V1(1),
        V2(2);

        final int ver;

        Version(int ver) {
            this.ver = ver;
        }
    }
}
