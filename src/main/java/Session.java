import javax.microedition.rms.RecordStore;

/**
 * Keeps the opened stages in the record store, and clears held input as play is left.
 */
public final class Session {
    private static final String STORE_NAME = "Stages";

    /**
     * Restores the stages opened in earlier runs and selects the furthest of them.
     */
    public static void load() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                for (int stage = 0; stage < record.length && stage < Game.unlocked.length; stage++) {
                    Game.unlocked[stage] = Game.unlocked[stage] || record[stage] != 0;
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (int stage = 0; stage < Game.unlocked.length; stage++) {
            if (Game.unlocked[stage]) {
                Game.firstUnlocked = stage;
            }
        }
    }

    /**
     * Stores the opened stages and releases every held direction and fire key.
     */
    public static void reset() {
        GameCanvas.upKey = false;
        GameCanvas.downKey = false;
        GameCanvas.leftKey = false;
        GameCanvas.rightKey = false;
        GameCanvas.fireKey = false;
        GameLoop.moveTick = 0;
        byte[] record = new byte[Game.unlocked.length];
        for (int stage = 0; stage < record.length; stage++) {
            record[stage] = (byte) (Game.unlocked[stage] ? 1 : 0);
        }
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
