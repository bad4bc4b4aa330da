package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The save records of GameManager and RecordStoreUtil: defaults, stage byte, progress record and
 * the little-endian best value.
 */
public class SaveRecordsTest {
    private static byte[] record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("cangbai", false);
        byte[] data = store.getRecord(id);
        store.closeRecordStore();
        return data;
    }

    @Test
    public void missingStoreIsCreatedWithDefaults() throws Exception {
        Phone.start();
        GameManager.saveStage(4);
        RecordStoreUtil.deleteStore("cangbai");
        // Any accessor recreates the store: stage 0, the unlocked tower list, 30 progress bytes, best 0.
        assertArrayEquals(new byte[] { 0, 1, 2, 3, 5, -1, -1, 5 }, GameManager.readSaveData());
        assertEquals(4, RecordStore.openRecordStore("cangbai", false).getNumRecords());
        assertArrayEquals(new byte[] { 0 }, record(1));
        assertArrayEquals(new byte[30], record(3));
        assertArrayEquals(new byte[4], record(4));
        assertEquals(0, GameManager.readBestScore());
        // initSaveData also wipes what was there.
        GameManager.writeBestScore(9);
        GameManager.initSaveData();
        assertEquals(0, GameManager.readBestScore());
        assertEquals(0, GameManager.getStage());
    }

    @Test
    public void stageProgressAndBestKeepTheirRecords() throws Exception {
        Phone.start();
        GameManager.initSaveData();
        GameManager.saveStage(5);
        assertArrayEquals(new byte[] { 5 }, record(1));
        // -1 (as after a battle) makes getStage read the stored byte again.
        Phone.field(GameManager.class, "stage").setInt(null, -1);
        assertEquals(5, GameManager.getStage());

        byte[] progress = GameManager.readProgress();
        progress[5 * 3] = 1;
        progress[5 * 3 + 2] = 2;
        GameManager.writeProgress(progress);
        assertArrayEquals(progress, record(3));
        assertArrayEquals(new byte[] { 5 }, record(1));

        GameManager.writeBestScore(0x01020304);
        assertArrayEquals(new byte[] { 4, 3, 2, 1 }, record(4));
        assertEquals(0x01020304, GameManager.readBestScore());
        GameManager.writeBestScore(200);
        assertArrayEquals(new byte[] { (byte) 200, 0, 0, 0 }, record(4));
        assertEquals(200, GameManager.readBestScore());
        // A high bit in a later byte is no sign: 40000 is stored as 0x40 0x9C.
        GameManager.writeBestScore(40000);
        assertEquals(40000, GameManager.readBestScore());
        assertArrayEquals(new byte[] { 0, 1, 2, 3, 5, -1, -1, 5 }, record(2));
    }
}
