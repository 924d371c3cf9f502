/*
 * Keeps one boolean setting and one save-game byte blob in two MIDP record stores, "Settings" and
 * "SaveGame". Each public call opens its store into a static field, does one record read or write,
 * then closes the store and nulls the field, so no store stays open between calls. The open
 * helpers force a fixed record layout so fixed record IDs can be used. Most failures delete the
 * whole store, so the next open rebuilds it with defaults.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RecordStorage {
    // 'T' marks true, 'F' marks false; each flag record holds one of them
    private static final byte[] flagData = new byte[]{'T', 'F'};
    private static RecordStore settingsStore = null;
    private static RecordStore saveStore = null;

    public static boolean getSetting() {
        return readFlag(1);
    }

    public static void setSetting(boolean value) {
        writeFlag(1, value);
    }

    private static void writeFlag(int recordNumber, boolean flag) {
        try {
            // If opening fails, settingsStore is left null and the next line throws; the catch
            // below handles that.
            openSettingsStore();
            // The offset picks one byte from flagData: offset 0 writes 'T' for true, offset 1
            // writes 'F' for false.
            settingsStore.setRecord(recordNumber, flagData, flag ? 0 : 1, 1);
            closeSettingsStore();
        } catch (Exception ex) {
            // Deleting the store makes the next open recreate both records with their default
            // values.
            deleteSettingsStore();
        }
    }

    private static boolean readFlag(int recordNumber) {
        try {
            boolean flag = false;
            openSettingsStore();
            byte[] data = settingsStore.getRecord(recordNumber);
            if (data != null && data.length == 1) {
                // Only a single 'T' byte reads as true; a missing record, another byte or another
                // length gives false.
                flag = data[0] == flagData[0];
            }
            closeSettingsStore();

            return flag;
        } catch (Exception ex) {
            deleteSettingsStore();
            return false;
        }
    }

    // Opens the settings store and recreates it unless it holds exactly two flag records
    private static void openSettingsStore() {
        try {
            if (settingsStore == null) {
                settingsStore = RecordStore.openRecordStore("Settings", true);
            }
            int num = settingsStore.getNumRecords();
            if (num != 2) {
                if (num != 0) {
                    deleteSettingsStore();
                    settingsStore = RecordStore.openRecordStore("Settings", true);
                }

                // New flag records are seeded with flagData[0], so a freshly built store reads
                // true.
                settingsStore.addRecord(flagData, 0, 1);
                settingsStore.addRecord(flagData, 0, 1);
            }
        } catch (RecordStoreException ex) {
            deleteSettingsStore();
        }
    }

    private static void closeSettingsStore() {
        try {
            if (settingsStore != null) {
                settingsStore.closeRecordStore();
                // Nulling the field makes the next open call reopen the store by name.
                settingsStore = null;
            }
        } catch (RecordStoreException ex) {
        }
    }

    private static void deleteSettingsStore() {
        try {
            closeSettingsStore();
            RecordStore.deleteRecordStore("Settings");
        } catch (RecordStoreException ex) {
        }
        // The field is cleared even when the close or the delete throws.
        settingsStore = null;
    }

    public static boolean hasSaveGame() {
        try {
            openSaveStore();
            // Record 1 starts empty, so a size of 0 means no game has been saved.
            int size = saveStore.getRecordSize(1);
            closeSaveStore();
            return size > 0;
        } catch (Exception ex) {
            deleteSaveStore();
            return false;
        }
    }

    public static int readSaveGame(byte[] data) {
        try {
            openSaveStore();
            // Copies record 1 into data from offset 0 and returns its byte count; any failure
            // deletes the save store and returns 0.
            int size = saveStore.getRecord(1, data, 0);
            closeSaveStore();
            return size;
        } catch (Exception ex) {
            deleteSaveStore();
            return 0;
        }
    }

    // Returns false when the save could not be written; the previous save is kept.
    public static boolean writeSaveGame(byte[] data, int size) {
        try {
            openSaveStore();
            saveStore.setRecord(1, data, 0, size);
            closeSaveStore();
            return true;
        } catch (Exception ex) {
            // Unlike the read paths, a failed write only closes the store and does not delete it.
            closeSaveStore();
            return false;
        }
    }

    public static void resetSaveGame() {
        // After deletion, the next open adds a new empty record, so hasSaveGame returns false.
        deleteSaveStore();
    }

    // Opens the save store and recreates it unless it holds exactly one record
    private static void openSaveStore() {
        try {
            if (saveStore == null) {
                saveStore = RecordStore.openRecordStore("SaveGame", true);
            }
            int num = saveStore.getNumRecords();
            if (num != 1) {
                if (num != 0) {
                    deleteSaveStore();
                    saveStore = RecordStore.openRecordStore("SaveGame", true);
                }

                // Adds a zero-length placeholder record so that later calls can read or overwrite
                // record 1.
                saveStore.addRecord(null, 0, 0);
            }
        } catch (RecordStoreException ex) {
            deleteSaveStore();
        }
    }

    private static void closeSaveStore() {
        try {
            if (saveStore != null) {
                saveStore.closeRecordStore();
                saveStore = null;
            }
        } catch (RecordStoreException ex) {
        }
    }

    private static void deleteSaveStore() {
        try {
            closeSaveStore();
            RecordStore.deleteRecordStore("SaveGame");
        } catch (RecordStoreException ex) {
        }
        saveStore = null;
    }
}
