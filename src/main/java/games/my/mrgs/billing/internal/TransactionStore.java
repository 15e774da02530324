/*
 * Keeps a list of known transactions, each stored as a map with "transaction" and "userId" keys,
 * and persists it to transactions.dat in the storage directory. save turns the list into JSON,
 * encodes the UTF-8 bytes with a key taken from EncodedStrings, and writes the whole file; load
 * reverses those steps. The constructor loads the file once. hasTransaction and addTransaction
 * work on the in-memory list under one lock, and each addTransaction rewrites the full file.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUtils;
import games.my.mrgs.internal.EncodedStrings;
import games.my.mrgs.utils.MRGSJson;

import java.nio.charset.Charset;

import result.FindResult;
import utils.FileStorage;
import utils.StringUtils;

@Deprecated
public final class TransactionStore {
    /**
     * Guards transactions in hasTransaction and addTransaction; save and load take no lock of
     * their own.
     */
    private final Object lock = new Object();

    private MRGSList transactions;

    public TransactionStore() {
        // A missing file or one that cannot be decoded gives an empty list, so the store always
        // starts with a list object.
        FindResult result = load();
        transactions = result.isPresent() ? (MRGSList) result.get() : new MRGSList();
    }

    public void save(MRGSList skuDeveloperPayload) {
        MRGSLog.function();
        // A null or empty list is never written, so an existing file is not replaced by an empty
        // one.
        if (skuDeveloperPayload == null || skuDeveloperPayload.size() == 0) return;

        String json = MRGSJson.stringWithList(skuDeveloperPayload);
        byte[] jsonBytes = json.getBytes(Charset.forName("utf-8"));
        // The encoding key bytes come from decodeString with no charset argument, and load must
        // use the same key, or decode fails and load returns empty.
        FileStorage.writeFile(MRGSUtils.encode(jsonBytes, EncodedStrings.decodeString(EncodedStrings.encodedString5).getBytes()), getFilePath());
    }

    public FindResult load() {
        MRGSLog.function();
        byte[] data = FileStorage.readFile(getFilePath());
        // A missing or unreadable file counts as "nothing stored" rather than as an error.
        if (data == null) return FindResult.empty();

        byte[] decoded = MRGSUtils.decode(data, EncodedStrings.decodeString(EncodedStrings.encodedString5).getBytes());
        // Logs and returns empty when the stored bytes do not decode with the key.
        if (decoded == null) {
            MRGSLog.error("loadSkuDeveloperPayload can not decode payload");
            return FindResult.empty();
        }

        String json = new String(decoded, Charset.forName("utf-8"));
        return FindResult.of(MRGSJson.listWithString(json));
    }

    public boolean hasTransaction(String transaction, String userId) {
        // Returns false for an empty transaction or userId without touching the lock or the list.
        if (StringUtils.isEmpty(transaction) || StringUtils.isEmpty(userId)) return false;

        synchronized (lock) {
            // While the list is empty, every lookup reads the file again, so entries written to
            // disk after construction can still be found.
            if (transactions == null || transactions.size() == 0) {
                FindResult result = load();
                transactions = result.isPresent() ? (MRGSList) result.get() : new MRGSList();
            }

            // Builds a map with the same two keys that addTransaction stores and asks the list
            // whether it contains that map.
            MRGSMap tr = new MRGSMap();
            tr.addObject("transaction", transaction);
            tr.addObject("userId", userId);
            return transactions.contains(tr);
        }
    }

    public void addTransaction(String transaction, String userId) {
        MRGSLog.function();
        // Only the transaction is checked. An entry with an empty userId can still be stored, but
        // hasTransaction never matches it because it returns false for an empty userId.
        if (StringUtils.isEmpty(transaction)) return;

        synchronized (lock) {
            MRGSMap tr = new MRGSMap();
            tr.addObject("transaction", transaction);
            tr.addObject("userId", userId);
            transactions.add(tr);
            // Saves the whole list, with the new entry, inside the lock, so the file matches
            // memory after each add.
            save(transactions);
        }
    }

    public String getFilePath() {
        // The directory string and the file name are joined with no separator added between them.
        return FileStorage.getStorageDirectory() + "transactions.dat";
    }
}
