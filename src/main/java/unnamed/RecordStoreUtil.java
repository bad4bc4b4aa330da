/*
 * Wraps single reads and writes on MIDP record stores. Each call opens the named store without
 * creating it, does one operation and closes the store in a finally block. Any failure, including
 * a missing store, is caught, printed and turned into false, 0, null or no effect. Callers
 * therefore cannot tell a missing record from a stored zero.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

// 本地存档读写
public final class RecordStoreUtil {

    /**
     * addRecord appends a new record under the store's next id rather than replacing one. A null
     * data array fails and returns false.
     */
    public static boolean saveRecord(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                store.addRecord(data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // 读取第4条记录，按低字节在前拼成整数
    public static int readScore(String name, int unused) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] record;
            try {
                record = store.getRecord(4);
            } finally {
                store.closeRecordStore();
            }
            if (record != null) {
                int value = 0;

                for (int i = 0; i < record.length; i++) {
                    // Low byte first: bytes {0x10, 0x02} give 0x10 + (0x02 << 8) = 16 + 512 = 528.
                    value += (record[i] & 0xFF) << (i * 8);
                }

                return value;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

        return 0;
    }

    public static byte readByte(String name, int unused) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] record;
            try {
                record = store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
            // An empty record throws here, and the catch returns 0.
            return record[0];
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static byte[] readRecord(String name, int recordId) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                return store.getRecord(recordId);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean storeExists(String name) {
        boolean exists = false;

        try {
            // Opening with createIfNecessary false throws for a missing store, which leaves exists
            // false. That exception is dropped without printing.
            RecordStore store = RecordStore.openRecordStore(name, false);
            if (store != null) {
                exists = true;
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }

        return exists;
    }

    public static void deleteStore(String name) {
        try {
            // Checking the listing first keeps deleteRecordStore from being called for a name that
            // is not there.
            String[] names = RecordStore.listRecordStores();

            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(name)) {
                    RecordStore.deleteRecordStore(name);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void writeRecord(String name, int recordId, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                // setRecord overwrites an existing record id. An id that is not in the store
                // throws, and the exception is only printed.
                store.setRecord(recordId, data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
