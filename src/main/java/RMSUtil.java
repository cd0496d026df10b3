import javax.microedition.rms.RecordStore;

// RMSUtil reads and writes the records of the phone's record stores
public final class RMSUtil {
    // Check that a store exists and holds records
    public static boolean testRecord(String name) {
        // Every open is paired with a close in finally, because a record store stays open until it
        // is closed once for each open.
        RecordStore store = null;

        try {
            // With false, a missing store throws instead of being created, which gives false here.
            store = RecordStore.openRecordStore(name, false);
            return store.getNumRecords() > 0;
        } catch (Exception e) {
            return false;
        } finally {
            close(store);
        }
    }

    // Get a record of a store, or null
    public static byte[] getRecord(String name, int id) {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(name, false);
            // Record ids start at 1, and a missing store or id gives null.
            return store.getRecord(id);
        } catch (Exception e) {
            return null;
        } finally {
            close(store);
        }
    }

    // Delete a whole store
    public static void deleteRecord(String name) {
        try {
            // A missing or still open store throws, and that is ignored.
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    // Add a record to a store, creating the store
    public static void setRecord(String name, byte[] data) {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(name, true);
            // Each call appends a new record, so callers delete the store first to keep the data
            // in record 1.
            store.addRecord(data, 0, data.length);
        } catch (Exception e) {
        } finally {
            close(store);
        }
    }

    // Replace a record of a store
    public static void updateRecord(String name, int id, byte[] data) {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(name, false);
            store.setRecord(id, data, 0, data.length);
        } catch (Exception e) {
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
