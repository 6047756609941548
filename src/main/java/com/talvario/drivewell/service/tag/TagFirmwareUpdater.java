/*
 * Performs an over-the-air firmware update of a tag over Bluetooth LE GATT.
 * discoverOtafuCharacteristics must run first to find the update service and its characteristics,
 * then uploadFirmware runs a fixed sequence: size check, splitting into 20-byte chunks, prepare, a
 * local checksum check against the server value, length, data and a final verification. Each
 * command is written to the control characteristic through tagAccess, and the first byte of the
 * reply is interpreted by handleResponse, which also records the status text read by getStatus.
 * The chunks, the running checksum and the progress counters are shared between these steps and
 * reset at the start of each upload.
 */
package com.talvario.drivewell.service.tag;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.service.CLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

@TargetApi(18)
public class TagFirmwareUpdater {

	private final TagSynchronousAccess tagAccess;

	private static final String OTAFU_SERVICE_UUID = "9e5d1e47-5c13-43a0-8635-82ad38a1386f";
	private static final String OTAFU_CONTROL_CHAR_UUID = "e3dd50bf-f7a7-4e99-838e-570a086c666b";
	private static final String OTAFU_DATA_CHAR_UUID = "92e86c7a-d961-4091-b74f-2409e72efe36";
	private static final String OTAFU_DATA_CHAR_UUID1 = "92e86c7a-d961-4091-b74f-2409e72efe37";
	private static final String OTAFU_DATA_CHAR_UUID2 = "92e86c7a-d961-4091-b74f-2409e72efe38";
	private static final String OTAFU_DATA_CHAR_UUID3 = "92e86c7a-d961-4091-b74f-2409e72efe39";

	/**
	 * The control characteristic carries every command and its reply; the data characteristics
	 * only carry image chunks.
	 */
	private BluetoothGattCharacteristic controlCharacteristic;
	private BluetoothGattCharacteristic dataCharacteristic;
	/**
	 * Whether dataCharacteristic1 exists decides which transfer mode sendData uses.
	 */
	private BluetoothGattCharacteristic dataCharacteristic1;
	private BluetoothGattCharacteristic dataCharacteristic2;
	private BluetoothGattCharacteristic dataCharacteristic3;

	@SuppressWarnings("unused")
	private Context context;

	private String status;
	private long imageLength = 0;

	/**
	 * Holds the whole-image checksum computed in verifyCrc, which sendVerification later sends, so
	 * verifyCrc must run before it.
	 */
	private OtaCrc16Calculator crc = new OtaCrc16Calculator();
	private byte[][] chunks;
	private int chunkCount;

	private int chunksSent; // for progress
	private int progressPercent;
	/**
	 * Checked after each chunk write in sendData; when it is true the transfer stops.
	 */
	private boolean aborted;

	public TagFirmwareUpdater(TagSynchronousAccess tagAccess) {
		this.tagAccess = tagAccess;
	}

	/**
	 * Only the service, the control characteristic and the first data characteristic are required;
	 * the three extra data characteristics may be absent.
	 */
	public boolean discoverOtafuCharacteristics(BluetoothGatt gatt) { // returns false on fatal error
		BluetoothGattService s = gatt.getService(UUID.fromString(OTAFU_SERVICE_UUID));
		if (s == null) {
			CLog.e("OTAFUManager", "Can't find OTAFU service");
			return false;
		}

		controlCharacteristic = s.getCharacteristic(UUID.fromString(OTAFU_CONTROL_CHAR_UUID));
		if (controlCharacteristic == null) {
			CLog.e("OTAFUManager", "Can't find OTAFU Control characteristic");
			return false;
		}

		dataCharacteristic = s.getCharacteristic(UUID.fromString(OTAFU_DATA_CHAR_UUID));
		if (dataCharacteristic == null) {
			CLog.e("OTAFUManager", "Can't find OTAFU Data characteristic");
			return false;
		}

		// the following char IDs might be null, that's ok
		dataCharacteristic1 = s.getCharacteristic(UUID.fromString(OTAFU_DATA_CHAR_UUID1));
		dataCharacteristic2 = s.getCharacteristic(UUID.fromString(OTAFU_DATA_CHAR_UUID2));
		dataCharacteristic3 = s.getCharacteristic(UUID.fromString(OTAFU_DATA_CHAR_UUID3));

		chunkCount = 0;
		chunksSent = 0;
		aborted = false;

		return true;
	}

	/*
	 * Returns true on success.
     */
	public boolean uploadFirmware(byte[] image, byte[] crc, byte[] cmac, BluetoothGatt gatt) {
		// Each step below runs only if all previous ones succeeded, and the first failure sets a
		// status. A failed verification keeps the status that handleResponse already set.
		chunkCount = 0;
		chunksSent = 0;
		aborted = false;
		try {
			setStatus("Connecting");
			enableNotifications(gatt);

			if (!isImageSizeValid(image)) {
				setStatus("Invalid image");
				CLog.e("OTAFUManager", "firmware check failed");
			} else if (!splitIntoChunks(image)) {
				setStatus("Invalid image");
				CLog.e("OTAFUManager", "failed to load firmware");
			} else if (!sendPrepare()) {
				setStatus("Unable to connect");
				CLog.e("OTAFUManager", "failed to send prepare");
			} else if (!verifyCrc(crc)) {
				setStatus("Invalid image");
				CLog.e("OTAFUManager", "failed to calculate CRC");
			} else if (!sendLength()) {
				setStatus("Unable to connect");
				CLog.e("OTAFUManager", "failed to send length");
			} else if (!sendData()) {
				setStatus("Send failed");
				CLog.e("OTAFUManager", "failed to send data");
			} else if (!sendVerification(cmac)) {
				CLog.e("OTAFUManager", "failed to send verification");
			} else {
				setStatus("Success");
				CLog.i("OTAFUManager", "OTAFU Successful.");
				return true;
			}
		} catch (Exception e) {
			// Any exception from a step ends the upload with false and leaves whatever status was
			// last set.
			CLog.e("OTAFUManager", e.getMessage() + e.getStackTrace());
		}
		context = null;
		return false;
	}

	public synchronized void setStatus(String text) {
		status = text;
	}
	/**
	 * Example: 250 of 503 chunks sent gives (250*100)/503 = 49 percent; integer division
	 * truncates.
	 */
	private synchronized void updateProgress() {
		if (chunkCount > 0)
			progressPercent = (chunksSent*100)/chunkCount;
		else
			progressPercent = 0;
	}

	public synchronized String getStatus() {
		return status;
	}

	/**
	 * Enables local notifications for the control characteristic, the one every command reply is
	 * awaited on.
	 */
	private void enableNotifications(final BluetoothGatt gatt) {
		gatt.setCharacteristicNotification(controlCharacteristic,true);
	}

	// Splits the image into 20-byte chunks; the last one may be shorter.
	private boolean splitIntoChunks(byte[] image) {
		boolean status = true;
		imageLength = image.length;
		chunkCount = (int) (imageLength /20);
		if (imageLength % 20 == 0)
			chunks = new byte[chunkCount][20];
		else {
			chunkCount++;
			chunks = new byte[chunkCount][20];
			chunks[(int)(imageLength /20)] = new byte[(int)(imageLength %20)];
		}

		for (int i=0; i<chunks.length; i++)
			for (int j=0; j<20; j++) {
				int idx = i*20+j;
				// Stops copying at the image end, which only happens inside the shorter last
				// chunk.
				if (idx>= imageLength)
					break;
				chunks[i][j] = image[idx];
			}
		CLog.i("OTAFUManager", "Length=" + imageLength + " CCount=" + chunkCount + " last=" + chunks[chunkCount-1].length);
		return status;
	}

	private boolean isImageSizeValid(byte[] image) {
		// Accepts 10,001 through 199,999 bytes; null is rejected here before any chunking.
		return (image != null) && (image.length > 10000) && (image.length < 200000);
	}

	protected final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Each byte becomes two uppercase hex digits, high nibble first; 0x3C becomes "3C".
	 */
	private static String toHex(byte[] bytes) {
		char[] buf = new char[bytes.length * 2];
		for (int i = 0; i != bytes.length; ++i) {
			int x = (int) bytes[i] & 0xff;
			buf[2 * i] = HEX_DIGITS[x >>> 4];
			buf[2 * i + 1] = HEX_DIGITS[x & 0xf];
		}
		return new String(buf);
	}

	private boolean verifyCrc(byte[] serverCrc) {
		crc.reset();
		// Feeds every chunk in order into the checksum, so the result covers the whole image
		// exactly as it will be sent.
		for (int i=0; i<chunks.length; i++)
			if (!crc.update(chunks[i]))
				return false;

		// A missing server checksum is logged but does not stop the upload.
		if (null != serverCrc) {
			if (!Arrays.equals(crc.getResult(), serverCrc)) {
				CLog.e("OTAFUManager", "Calculated CRC does not match server CRC: " + toHex(crc.getResult()) + " " + toHex(serverCrc).toString());
				return false;
			}
		} else
			CLog.e("OTAFUManager", "No CRC from server.");

		return true;
	}

	private boolean sendPrepare() { // returns false on fatal error
		try {
			CLog.i("OTAFUManager", "Sending Prepare");
			// Command 0x01 is sent as a single byte.
			byte[] bytes = { 0x01 };
			byte[] result = tagAccess.writeAndWaitForNotification(controlCharacteristic, bytes, TagSynchronousAccess.WriteMode.Authenticated);
			return handleResponse(result);
		} catch (Exception e) {
			CLog.e("OTAFUManager", "Error in sendPrepare: " + e.getMessage());
		}
		return false;
	}

	private boolean sendLength() { // returns false on fatal error
		try {
			CLog.i("OTAFUManager", "Sending Length");
			// The four bytes are command 0x02, then the image length low byte first over three
			// bytes; 100,000 (0x0186A0) is sent as 02 A0 86 01. The byte order setting has no
			// effect because each byte is put individually.
			final ByteBuffer buf = ByteBuffer.allocate(4);
			buf.order(ByteOrder.LITTLE_ENDIAN);
			buf.put((byte) 0x02);
			buf.put((byte) (imageLength&0xFF));
			buf.put((byte) ((imageLength>>8)&0xFF));
			buf.put((byte) ((imageLength>>16)&0xFF));
			byte[] result = tagAccess.writeAndWaitForNotification(controlCharacteristic, buf.array(), TagSynchronousAccess.WriteMode.Authenticated);
			return handleResponse(result);
		} catch (Exception e) {
			CLog.e("OTAFUManager", "Error in sendLength: " + e.getMessage());
		}
		return false;
	}

	private boolean sendVerification(byte[] cmac) { // returns false on fatal error
		try {
			CLog.i("OTAFUManager", "Sending Verification, cmac " + (cmac != null ? "not null" : "null"));
			final ByteBuffer buf;
			// buf.array() sends the whole backing array, so the allocation fixes the message
			// length: 1 command byte and 4 checksum bytes, plus 8 bytes when a cmac is given.
			if (cmac != null)
				buf = ByteBuffer.allocate(13);
			else
				buf = ByteBuffer.allocate(5);
			buf.put((byte) 0x03);
			buf.put(crc.getResult());
			if (cmac != null)
				buf.put(cmac);
			byte[] result = tagAccess.writeAndWaitForNotification(controlCharacteristic, buf.array(), TagSynchronousAccess.WriteMode.Authenticated);
			boolean ret = handleResponse(result);
			if (!ret) {
				CLog.e("OTAFUManager", "CRC failure: " + StringUtils.getHex(buf.array()) + " cmac=" + StringUtils.getHex(cmac));
			}
			return ret;
		} catch (Exception e) {
			CLog.e("OTAFUManager", "Error in sendVerification: " + e.getMessage());
		}
		return false;
	}

	private boolean sendData() { // returns false on fatal error
		boolean writeResult, chunkCrcEnabled=true;
		int chunkCrcFailureCount=0, sgIndex, i=0;
		byte[] ret;
		ByteBuffer buf;
		boolean newin, sawResponse = false;

		try {
			CLog.i("OTAFUManager", "Sending Data");
			setStatus("Sending");
			OtaCrc16Calculator crca = new OtaCrc16Calculator();
			// Without the extra data characteristics, every chunk is written to dataCharacteristic
			// one at a time with no acknowledgement. With them, chunks go in groups of up to
			// three, each group followed by a checksum check on the control characteristic.
			newin = dataCharacteristic1 != null;
			while (i<chunks.length) {
				updateProgress();

				if (!newin) {
					chunksSent++;
					writeResult = tagAccess.write(dataCharacteristic, chunks[i], TagSynchronousAccess.WriteMode.Unencrypted);
					CLog.i("OTAFUManager", "Sending chunk " + i + " got " + writeResult);
					i++;
					if (!writeResult || aborted) {
						CLog.w("OTAFUManager", "Aborting OTA.");
						return false;
					}
				} else {
					// sgIndex remembers where the group started, so a failed group can be resent
					// from its first chunk.
					sgIndex = i;
					OtaCrc16Calculator c = new OtaCrc16Calculator();
					int j = 0;
					if (i < chunks.length) {
						chunksSent++;
						j++;
						c.update(chunks[i]);
						crca.update(chunks[i]);
						writeResult = tagAccess.write(dataCharacteristic1, chunks[i], TagSynchronousAccess.WriteMode.Unencrypted);
						CLog.i("OTAFUManager", "Sending chunk " + i + "/" + chunks.length + " got " + writeResult);
						i++;
						if (!writeResult || aborted) {
							CLog.w("OTAFUManager", "Aborting OTA.");
							return false;
						}
					}
					if (i < chunks.length) {
						chunksSent++;
						j++;
						c.update(chunks[i]);
						crca.update(chunks[i]);
						writeResult = tagAccess.write(dataCharacteristic2, chunks[i], TagSynchronousAccess.WriteMode.Unencrypted);
						i++;
						if (!writeResult || aborted) {
							CLog.w("OTAFUManager", "Aborting OTA.");
							return false;
						}
					}
					if (i < chunks.length) {
						chunksSent++;
						j++;
						c.update(chunks[i]);
						crca.update(chunks[i]);
						writeResult = tagAccess.write(dataCharacteristic3, chunks[i], TagSynchronousAccess.WriteMode.Unencrypted);
						i++;
						if (!writeResult || aborted) {
							CLog.w("OTAFUManager", "Aborting OTA.");
							return false;
						}
					}

					if (chunkCrcEnabled) {
						// The 10-byte check message holds 0x08, the number of chunks in the group,
						// the group's start index as a little-endian int, and the group checksum.
						buf = ByteBuffer.allocate(10);
						buf.order(ByteOrder.LITTLE_ENDIAN);
						buf.put((byte) 0x08);
						buf.put((byte) j);
						buf.putInt(sgIndex);
						buf.put(c.getResult());
						ret = tagAccess.writeAndWaitForNotification(controlCharacteristic, buf.array(), TagSynchronousAccess.WriteMode.Authenticated);

						if (ret == null)
							return false; // error writing

						// Code 0x00 accepts the group and resets the count of consecutive
						// failures.
						if (ret[0] == 0x00) {
							chunkCrcFailureCount = 0; // success
						} else if (ret[0] == 0x07) { // CRC failure
							chunkCrcFailureCount++;
							// A fourth consecutive failure ends the upload; the reply code is
							// rewritten to 0x0b so handleResponse reports the "Pending image"
							// status.
							if (chunkCrcFailureCount > 3) {
								CLog.i("OTAFUManager", "3 CRC failures - aborting");
								ret[0] = 0x0b;        // "pending image"
								handleResponse(ret);
								return false;        // fail upgrade
							} else {
								CLog.i("OTAFUManager", "Chunk failed, retry");
								// Rewinding i makes the next loop pass resend the same group.
								i = sgIndex;
							}
						} else if (!sawResponse && ret[0] == 0x02) {    // fast mode not supported
							CLog.i("OTAFUManager", "Detected fastmode without chunk crc");
							chunkCrcEnabled = false;
						} else {
							handleResponse(ret);
							return false;
						}
					}
					// With checks off, each pass sends up to three chunks on characteristics 1 to
					// 3 and one more on dataCharacteristic, so four chunks per pass.
					if (!chunkCrcEnabled) { // we just transitioned or it's already set to false.
						if (i < chunks.length) {
							chunksSent++;
							writeResult = tagAccess.write(dataCharacteristic, chunks[i], TagSynchronousAccess.WriteMode.Unencrypted);
							i++;
							if (!writeResult || aborted) {
								CLog.w("OTAFUManager", "Aborting OTA.");
								return false;
							}
						}
					}
					sawResponse = true;
				}
			}
			CLog.i("OTAFUManager", "final cksum = " + toHex(crca.getResult()));
			return true;
		}
		catch(Exception e)
		{
			CLog.e("OTAFUManager", "Error in sendData: " + e.getMessage());
		}
		return false;
	}

	/**
	 * Returns true only for reply code 0x00. Any other code sets a status text, with unlisted
	 * codes shown as "Unknown". A null or empty reply returns false without changing the status.
	 */
	private boolean handleResponse(byte[] response) {
		if (response != null && response.length > 0) {
			String message="Unknown";
			switch (response[0]) {
				case 0:
					message = "OK";
					break;
				case 1:
					message = "Unsupported command";
					break;
				case 2:
					message = "Illegal state";
					break;
				case 4:
					message = "Invalid image";
					break;
				case 5:
					message = "Invalid image size";
					break;
				case 6:
					message = "More data";
					break;
				case 7:
					message = "CRC failure";
					break;
				case 8:
					message = "Missing version stamp";
					break;
				case 9:
					message = "Wrong hardware version";
					break;
				case 10:
					message = "Would downgrade";
					break;
				case 11:
					message = "Pending image";
					break;
			}

			if (response[0]==0x00) {
				CLog.i("OTAFUManager", "Response OK from tag OTA");
				return true;
			}

			message = "Response from tag OTA: " + message;
			// The progress value is recomputed so it matches the point where the error status was
			// set.
			updateProgress();
			setStatus(message);
			CLog.e("OTAFUManager", message + " (" + response[0] + ")");
		}
		return false;
	}

}
