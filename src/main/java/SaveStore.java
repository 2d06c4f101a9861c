import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

//储存
public final class SaveStore {
   private RecordStore store;
   private String name;

   public SaveStore(String name) {
      this.name = name;
   }

   public final boolean write(int record, byte[] data) {
      boolean flag = false;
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
         flag = true;
      } catch (RecordStoreException e) {
      }
      try {
         if (store != null) {
            store.closeRecordStore();
         }
      } catch (RecordStoreException e) {
         e.printStackTrace();
      }
      return flag;
   }
   
   //载入
   public final byte[] read(int record) {
      int j = 0;
      try {
         store = RecordStore.openRecordStore(name, false);
      } catch (RecordStoreException e) {
      }
      if (store == null) {
         return null;
      }
      byte[] abyte = null;
      try {
         for (int i = 1; i <= store.getNumRecords(); i++) {
            if (i == record) {
               abyte = store.getRecord(i);
               j = 1;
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
      if (j != 0) {
         return abyte;
      } else {
         return null;
      }
   }
}
