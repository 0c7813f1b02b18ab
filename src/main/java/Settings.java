import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The three flags and the two saved games, each kept as the first record of a record store. The
 * flags' store is the one the callers name ("DUNS"), one byte per key.
 */
class Settings {
  static final int GM_CONT = 0;
  static final int GM_LOAD = 1;
  static final int GM_SOUND = 2;
  private static final String FLAGS = "DUNS";
  private static final String QUICK_GAME = "DUNQ";
  private static final String SAVED_GAME = "DUNG";
  private static final int LAST_LEVEL = 5;

  /**
   * The stored flag, false while nothing is stored.
   */
  static boolean getValue(int key, StringBuffer name) {
    try {
      byte[] flags = read(name.toString());
      return flags != null && flags[key] != 0;
    }
    catch (RecordStoreException recordStoreException) {
      return false;
    }
  }

  static void setValue(int key, boolean value, StringBuffer name) throws RecordStoreException {
    byte[] flags = read(name.toString());
    if (flags == null) {
      flags = new byte[3];
    }
    flags[key] = (byte)(value ? 1 : 0);
    write(name.toString(), flags);
  }

  /**
   * The quick save is written at a level's exit, the normal one while a level is in play; then
   * GM_CONT or GM_LOAD is set. The last level's exit leaves no level to continue at.
   */
  static void storeGame(boolean quick, GameManager gm, View view) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(gm.gameLevel);
      out.writeByte(gm.status);
      out.writeInt(gm.HP);
      out.writeInt(gm.maxHP);
      out.writeInt(gm.iAtt);
      out.writeInt(gm.iDef);
      out.writeInt(gm.iDex);
      out.write(gm.invItem);
      out.writeByte(gm.xMap);
      out.writeByte(gm.yMap);
      out.writeByte(gm.direction);
      if (!quick) {
        out.write(view.mapOne);
        out.write(view.doorStatus);
        out.write(view.monsterX);
        out.write(view.monsterY);
        out.write(view.monsterHP);
        out.write(view.monsterDirec);
        out.write(view.monsterAction);
        out.write(view.monsterRec);
        for (int i = 0; i < View.MAP_WIDTH; ++i) {
          for (int j = 0; j < View.MAP_WIDTH; ++j) {
            out.writeByte(view.mapMonster[i][j] & View.MON_AND);
          }
          out.write(view.mapItem[i]);
        }
        out.write(view.itemType);
        out.write(view.itemX);
        out.write(view.itemY);
        out.write(view.secretFound);
        out.write(view.specType);
        out.write(view.specText);
        out.write(view.scrolls);
      }
      write(quick ? QUICK_GAME : SAVED_GAME, bytes.toByteArray());
      setValue(quick ? GM_CONT : GM_LOAD, !quick || gm.gameLevel < LAST_LEVEL, new StringBuffer(FLAGS));
    }
    catch (IOException iOException) {
    }
    catch (RecordStoreException recordStoreException) {
    }
  }

  /**
   * Restores the player's state; a quick save (status 6) goes on at the next level. With full,
   * after the map is loaded, also the level's state, on which createMap(true) builds.
   */
  static void getGame(boolean quick, GameManager gm, View view, boolean full) {
    try {
      byte[] data = read(quick ? QUICK_GAME : SAVED_GAME);
      if (data == null) {
        return;
      }
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      gm.gameLevel = in.readByte();
      gm.status = in.readByte();
      gm.HP = in.readInt();
      gm.maxHP = in.readInt();
      gm.iAtt = in.readInt();
      gm.iDef = in.readInt();
      gm.iDex = in.readInt();
      in.readFully(gm.invItem);
      gm.xMap = in.readByte();
      gm.yMap = in.readByte();
      gm.direction = in.readByte();
      if (gm.status == 6) {
        ++gm.gameLevel;
      }
      if (full) {
        in.readFully(view.mapOne);
        in.readFully(view.doorStatus);
        in.readFully(view.monsterX);
        in.readFully(view.monsterY);
        in.readFully(view.monsterHP);
        in.readFully(view.monsterDirec);
        in.readFully(view.monsterAction);
        in.readFully(view.monsterRec);
        for (int i = 0; i < View.MAP_WIDTH; ++i) {
          in.readFully(view.mapMonster[i]);
          in.readFully(view.mapItem[i]);
        }
        in.readFully(view.itemType);
        in.readFully(view.itemX);
        in.readFully(view.itemY);
        in.readFully(view.secretFound);
        in.readFully(view.specType);
        in.readFully(view.specText);
        in.readFully(view.scrolls);
      }
    }
    catch (IOException iOException) {
    }
    catch (RecordStoreException recordStoreException) {
    }
  }

  private static byte[] read(String name) throws RecordStoreException {
    RecordStore store = RecordStore.openRecordStore(name, true);
    try {
      return store.getNumRecords() == 0 ? null : store.getRecord(1);
    }
    finally {
      store.closeRecordStore();
    }
  }

  private static void write(String name, byte[] data) throws RecordStoreException {
    RecordStore store = RecordStore.openRecordStore(name, true);
    try {
      if (store.getNumRecords() == 0) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(1, data, 0, data.length);
      }
    }
    finally {
      store.closeRecordStore();
    }
  }
}
