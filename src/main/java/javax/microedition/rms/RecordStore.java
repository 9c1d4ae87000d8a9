package javax.microedition.rms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A record store kept in a file, so that it outlasts the program. The folder is the system
 * property j2em.records, by default .j2em in the user's home.
 */
public final class RecordStore {
	private final File file;
	private final List<byte[]> records = new ArrayList<>();

	private RecordStore(File file) {
		this.file = file;
	}

	/**
	 * Open a record store.
	 *
	 * @param name the store's name
	 * @param create whether a missing store is made
	 * @return the store
	 * @throws IOException where the store is missing and create is false, or cannot be read
	 */
	public static RecordStore openRecordStore(String name, boolean create) throws IOException {
		File folder = new File(System.getProperty("j2em.records",
				new File(System.getProperty("user.home"), ".j2em").getPath()));
		RecordStore store = new RecordStore(new File(folder, name + ".rms"));
		if (store.file.exists()) {
			try (DataInputStream in = new DataInputStream(new FileInputStream(store.file))) {
				for (int count = in.readInt(); count > 0; count--) {
					byte[] record = new byte[in.readInt()];
					in.readFully(record);
					store.records.add(record);
				}
			}
		} else if (!create) {
			throw new FileNotFoundException("No record store " + name);
		} else {
			folder.mkdirs();
			store.save();
		}
		return store;
	}

	/**
	 * @return the number of records
	 */
	public final int getNumRecords() {
		return records.size();
	}

	/**
	 * @param id the record's id, from 1
	 * @return a copy of the record
	 */
	public final byte[] getRecord(int id) {
		return records.get(id - 1).clone();
	}

	/**
	 * Add a record.
	 *
	 * @return its id
	 */
	public final int addRecord(byte[] data, int offset, int length) throws IOException {
		records.add(Arrays.copyOfRange(data, offset, offset + length));
		save();
		return records.size();
	}

	/**
	 * Replace the record with that id.
	 */
	public final void setRecord(int id, byte[] data, int offset, int length) throws IOException {
		records.set(id - 1, Arrays.copyOfRange(data, offset, offset + length));
		save();
	}

	private void save() throws IOException {
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.writeInt(records.size());
			for (byte[] record : records) {
				out.writeInt(record.length);
				out.write(record);
			}
		}
	}
}
