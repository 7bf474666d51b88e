/*
 * Reads and writes one byte blob per record store name through the MIDP RMS API. exists scans the
 * store list, openInput hands back record 1 as an in-memory stream after closing the store, and
 * save replaces the store's whole contents. Every RMS error is swallowed, so callers see no
 * exceptions; a store or record that cannot be read comes back as an empty stream.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

/**
 * Keeps one record, record 1, in each named record store.
 */
public final class SettingsStore {

    public static boolean exists(String name) {
        String[] stores = RecordStore.listRecordStores();

        // listRecordStores returns null when the suite owns no stores, and the null check turns
        // that into false.
        for (int i = 0; stores != null && i < stores.length; ++i) {
            if (stores[i].equals(name)) {
                return true;
            }
        }

        return false;
    }

    public static InputStream openInput(String name) {
        RecordStore store = null;
        // Starting empty means any failure to open or read still yields a stream rather than null.
        byte[] data = new byte[0];

        try {
            store = RecordStore.openRecordStore(name, false);
            // The first record added to a fresh store gets ID 1, which is why save rebuilds the
            // store each time.
            data = store.getRecord(1);
        } catch (Exception e) {
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

        // getRecord returns null for a zero-length record, so that case also reads as empty.
        return new ByteArrayInputStream(data != null ? data : new byte[0]);
    }

    /**
     * The store is deleted and rebuilt, so the data always stands alone in record 1.
     */
    public static void save(String name, ByteArrayOutputStream data) {
        RecordStore store = null;

        try {
            try {
                // Deleting a store that does not exist yet throws; ignoring it lets the first save
                // go ahead.
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
            }

            store = RecordStore.openRecordStore(name, true);
            byte[] bytes = data.toByteArray();
            store.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) {
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
