/*
 * Wraps one MIDP RecordStore opened by name; text records are written with writeUTF and read back
 * with readUTF. Every operation catches all exceptions, prints a message and returns -1, 0 or null
 * instead of throwing. Failed writes also close the store. openStore must run first; if it fails
 * the store is null and later calls just end in their catch blocks.
 */
package mmae.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class RecordStoreManager {
	
	private RecordStore store;
	private String storeName;

	/**
	 * Static and independent of any open instance; a failure is only printed.
	 */
	public static void deleteStore(String deletingStore) {
		try {
			RecordStore.deleteRecordStore(deletingStore);
		} catch (Exception e) {
			System.out.println(deletingStore + " - " + e.getMessage());
		}
	}

	public void openStore(String name) {
		storeName = name;
		try {
			// Passing true creates the store when it does not exist yet.
			store = RecordStore.openRecordStore(storeName, true);
		} catch (RecordStoreException e) {
			store = null;
			System.out.println("open " + storeName + " error:" + e.getMessage());
		}
	}

	public void closeStore() {
		try {
			// A store that is already closed is ignored silently; other errors are printed,
			// including a null store.
			store.closeRecordStore();
		} catch (RecordStoreNotOpenException e1) {
			// 不予理睬
		} catch (Exception e2) {
			System.out.println("close " + storeName + " error:" + e2.getMessage());
		}
	}

	public int getRecordCount() {
		int count = 0;
		try {
			count = store.getNumRecords();
		} catch (Exception e) {
			System.out.println("getNumRecord error:" + e.getMessage());
		}
		return count;
	}

	public int addByteRecord(byte[] b) {
		try {
			// Returns the new record ID. On any failure, including a null array, the store is
			// closed and -1 returned, so it must be reopened before further use.
			return store.addRecord(b, 0, b.length);
		} catch (Exception e) {
			closeStore();
			System.out.println("Engine Error:addByteRecord");
			return -1;
		}
	}

	public int addStringRecord(String text) {		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			// writeUTF writes a 2-byte length and then the encoded characters, so "abc" becomes 5
			// bytes. A null text throws and is treated as a failure.
			dos.writeUTF(text);

			byte[] bi = baos.toByteArray();
			return store.addRecord(bi, 0, bi.length);
		} catch (Exception e) {
			closeStore();
			System.out.println("Engine Error:addRecord");
			return -1;
		}
	}

	public byte[] getRecordBytes(int id) {
		try {
			return store.getRecord(id);
		} catch (Exception e) {
			System.out.println("Engine Error:getRecord");
			return null;
		}
	}

	public String getRecordString(int id) {
		String text = null;
		try {
			byte[] bytes = store.getRecord(id);

			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			DataInputStream dis = new DataInputStream(bais);

			// Only the first UTF string in the record is read. A missing ID or undecodable bytes
			// give null.
			text = dis.readUTF();
		} catch (Exception e) {
			System.out.println("Engine Error:getRecord");
		}
		return text;
	}

	public int setRecordString(int id, String text) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeUTF(text);

			byte[] bi = baos.toByteArray();
			store.setRecord(id, bi, 0, bi.length);
			// Returns 1 on success and -1 on failure.
			return 1;
		} catch (Exception e) {
			closeStore();
			System.out.println("Engine Error:setRecord");
			return -1;
		}
	}

}
