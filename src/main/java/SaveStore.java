/*
 * Stores byte arrays as records in a named device record store. Each call opens the store, does
 * one add, set or get, and closes it again, so no store stays open between calls. Store errors are
 * swallowed and show up only as a false or null result.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

//储存
public final class SaveStore {
   private RecordStore store;
   private String name;

   public SaveStore(String name) {
      this.name = name;
   }

   /**
    * If record is greater than the current record count, the data is appended, otherwise record id
    * record is overwritten. With 2 records, write(3, d) appends and write(2, d) replaces record 2.
    * The appended record takes whatever id addRecord assigns. The result is true only when the add
    * or set succeeded.
    */
   public final boolean write(int record, byte[] data) {
      boolean written = false;
      try {
         store = RecordStore.openRecordStore(name, true);
      } catch (RecordStoreException e) {
      }
      if (store == null) {
         return false;
      }
      try {
         if (store.getNumRecords() < record) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(record, data, 0, data.length);
         }
         written = true;
      } catch (RecordStoreException e) {
      }
      try {
         if (store != null) {
            store.closeRecordStore();
         }
      } catch (RecordStoreException e) {
         e.printStackTrace();
      }
      return written;
   }
   
   //载入
   public final byte[] read(int record) {
      int found = 0;
      try {
         // The store is not created here, so reading from a store that does not exist returns
         // null.
         store = RecordStore.openRecordStore(name, false);
      } catch (RecordStoreException e) {
      }
      if (store == null) {
         return null;
      }
      byte[] data = null;
      try {
         // Ids 1 to the record count are scanned, so a record outside that range gives null.
         for (int i = 1; i <= store.getNumRecords(); i++) {
            if (i == record) {
               data = store.getRecord(i);
               found = 1;
            }
         }

      } catch (RecordStoreException e) {
      }
      try {
         if (store != null) {
            store.closeRecordStore();
         }
      } catch (RecordStoreException e) {
         e.printStackTrace();
      }
      if (found != 0) {
         return data;
      } else {
         return null;
      }
   }
}
