/*
 * Parses a five-byte version frame into a device family and a frame version, and passes the result
 * through an Android Parcel. fromData checks the length and a 0xFF 0xFF header, builds the family
 * from bytes 2 and 3 and takes the version from byte 4, returning null on any mismatch.
 * writeToParcel and the protected Parcel constructor both keep family before version, and CREATOR
 * rebuilds instances through that constructor.
 */
package com.syrevel.ikascope.lowlevel.frames;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

public class FrameVersion implements Parcelable {

	@Override
	public int describeContents() {
		return 0;
	}

	private int family = 0;
	private short version = 0;

	public FrameVersion() {
		family = 0;
		version = 0;
	}

	@Nullable
	public static FrameVersion fromData(byte[] data) {
		try {
			if (data.length != LENGTH())
				return null;
			if (data[0] != (byte) 0xFF)
				return null;
			if (data[1] != (byte) 0xFF)
				return null;
			FrameVersion fdi = new FrameVersion();
			// Byte 2 is the low byte and byte 3 the high one, and the 0xFF00 mask drops sign
			// extension, so bytes 0x34, 0x12 give 0x1234 (4660).
			fdi.setDeviceFamily((data[1 + 1] & 0xFF) | (data[1 + 1 + 1] << 8 & 0xFF00));
			// The byte is sign-extended, so 0x80 reads as -128.
			fdi.setFrameVersion((short) data[1 + 1 + 1 + 1]);
			return fdi;
		} catch (ArrayIndexOutOfBoundsException ex) {
			return null;
		}
	}

	public int getDeviceFamily() {
		return family;
	}

	public void setDeviceFamily(int family) {
		this.family = family;
	}

	public short getFrameVersion() {
		return version;
	}

	public void setFrameVersion(short version) {
		this.version = version;
	}

	/**
	 * The family and the version go through a parcel, in that order.
	 */
	protected FrameVersion(Parcel in) {
		family = in.readInt();
		// The version was written as an int, so it is read as one and narrowed back to a short.
		version = (short) in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(family);
		dest.writeInt(version);
	}

	public static int LENGTH() {
		return 5;
	}

	public static final Creator<FrameVersion> CREATOR = new Creator<FrameVersion>() {
		@Override
		public FrameVersion createFromParcel(Parcel in) {
			return new FrameVersion(in);
		}

		@Override
		public FrameVersion[] newArray(int size) {
			return new FrameVersion[size];
		}
	};

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("FrameVersion{");
		sb.append("family=").append(family);
		sb.append(", version=").append(version);
		sb.append('}');
		return sb.toString();
	}
}
