/*
 * Parses a Wi-Fi listing frame into its SSID names and the position of the current one, and passes
 * the result through a Parcel. fromData needs at least four bytes and a 0xFF 0x1A header. Byte 2
 * holds the current position, byte 3 holds the SSID count, and 32-byte name slots follow from
 * offset 4. The Parcel constructor reads the list, then the position, then the flag, in the same
 * order writeToParcel writes them.
 */
package com.syrevel.ikascope.lowlevel.frames;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.syrevel.ikascope.helper.ByteHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class FrameWifiInfo implements Parcelable {

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Stays null until fromData finds a non-zero count or a caller sets it.
	 */
	private ArrayList<String> ssid;
	private int currentSsid;
	private boolean currentSsidExists;

	public FrameWifiInfo() {
	}

	@Nullable
	public static FrameWifiInfo fromData(byte[] data) {
		if (data.length >= 4)
			if (data[0] == (byte) 0xFF && data[1] == (byte) 0x1A) {
				FrameWifiInfo wi = new FrameWifiInfo();
				wi.set_current_ssid_pos(data[2] & 0xFF);
				// A position byte of 255 marks that no SSID is current.
				wi.set_current_ssid_exists(wi.current_ssid_pos() != 255);
				short i = 4;
				int count = ByteHelper.toUint8(data[3]);
				// With a count of zero the list is never set, so ssid_list() returns null rather
				// than an empty list.
				if (count > 0) {
					ArrayList<String> list = new ArrayList<>();
					for (int j = 0; j < count; j++) {
						// A count that runs past the data gives null.
						if (i >= data.length)
							return null;
						try {
							// Each slot is 32 bytes from offset 4; the last is cut to what
							// remains, and trim() strips the NUL padding.
							list.add(new String(data, i, Math.min(33 - 1, data.length - i), "UTF-8").trim());
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						// Example: 50 bytes with a count of 2 give a 32-byte slot at offset 4 and
						// a 14-byte slot at offset 36. A count of 3 would put the third slot at
						// 68, past the end, and return null.
						i += 33 - 1;
					}
					wi.set_ssid_list(list);
				}
				return wi;
			}
		return null;
	}

	public ArrayList<String> ssid_list() {
		return ssid;
	}

	public void set_ssid_list(ArrayList<String> ssid) {
		this.ssid = ssid;
	}

	public int current_ssid_pos() {
		return currentSsid;
	}

	public void set_current_ssid_pos(int currentSsid) {
		this.currentSsid = currentSsid;
	}

	public boolean current_ssid_exists() {
		return currentSsidExists;
	}

	public void set_current_ssid_exists(boolean currentSsidExists) {
		this.currentSsidExists = currentSsidExists;
	}

	public static final Creator<FrameWifiInfo> CREATOR = new Creator<FrameWifiInfo>() {
		@Override
		public FrameWifiInfo createFromParcel(Parcel in) {
			return new FrameWifiInfo(in);
		}

		@Override
		public FrameWifiInfo[] newArray(int size) {
			return new FrameWifiInfo[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringList(ssid);
		dest.writeInt(currentSsid);
		dest.writeByte((byte) (currentSsidExists ? 1 : 0));
	}

	protected FrameWifiInfo(Parcel in) {
		ssid = in.createStringArrayList();
		currentSsid = in.readInt();
		currentSsidExists = in.readByte() != 0;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("FrameWifiInfo{");
		sb.append("ssid=").append(ssid);
		sb.append(", currentSsid=").append(currentSsid);
		sb.append(", currentSsidExists=").append(currentSsidExists);
		sb.append('}');
		return sb.toString();
	}
}
