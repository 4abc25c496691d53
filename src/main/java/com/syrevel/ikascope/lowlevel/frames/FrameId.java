/*
 * Decodes and carries the 40-byte identity frame a device sends in polling mode. The frame holds a
 * two-byte header, a fixed 14-character tag, single-byte Wi-Fi mode, client count and four version
 * numbers, the station and access-point MAC addresses and a six-byte serial. fromData validates
 * and parses a raw frame, returning null when it does not match, and Host_WS.from then reads the
 * getters to build a host. Equality and hashing use only the serial, and the Parcelable members
 * copy every field in a fixed order.
 */
package com.syrevel.ikascope.lowlevel.frames;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.syrevel.ikascope.helper.StringHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * It represents the low level frame WS to WS polling mode about the Frame ID
 */
public class FrameId implements Parcelable
{
	private static final String TAG = "FrameId";

	/**
	 * Wi-Fi mode as coded on the wire: 2 for AP, 1 for STATION. The value field is the wire code,
	 * not the ordinal.
	 */
	public enum WifiMode_t
	{
		AP(2),
		STATION(1);

		private int value;

		WifiMode_t(int value)
		{
			this.value = value;
		}

		/**
		 * Searches linearly for the constant whose wire code equals code; an unknown code such as
		 * 0 falls back to AP rather than failing.
		 */
		public static WifiMode_t get(int code)
		{
			int j = 0;
			while (j < WifiMode_t.values().length)
			{
				if (WifiMode_t.values()[j].value == code)
				{
					return WifiMode_t.values()[j];
				}

				j++;
			}

			return WifiMode_t.AP;
		}
	}

	private WifiMode_t wifiMode;
	private short clientsNumber;
	private short versionWifi;
	private short versionBootloaderFPGA;
	private short versionNormalDomainFPGA;
	private short versionHardware;
	private String hardwareAddressSTA;
	private String hardwareAddressAP;
	private long serialNumber;

	/**
	 * Total frame size: 2 header + 14 tag + 6 single-byte fields + 2 × 6 MAC bytes + 6 serial
	 * bytes = 40.
	 */
	public static int LENGTH()
	{
		return 40;
	}

	public FrameId()
	{
		this.wifiMode = WifiMode_t.AP;
		this.clientsNumber = 0;
		this.versionWifi = 0;
		this.versionBootloaderFPGA = 0;
		this.versionNormalDomainFPGA = 0;
		this.versionHardware = 0;
		this.hardwareAddressSTA = "";
		this.hardwareAddressAP = "";
		this.serialNumber = 0L;
	}

	public WifiMode_t getWifiMode()
	{
		return this.wifiMode;
	}
	public void setWifiMode(WifiMode_t aWifiMode)
	{
		this.wifiMode = aWifiMode;
	}

	/**
	 * The byte widens to int with its sign, so a code above 127 becomes negative, matches no
	 * constant and yields AP.
	 */
	public void setWifiMode(byte aWifiMode)
	{
		this.wifiMode = WifiMode_t.get(aWifiMode);
	}

	public short getClientsNumber()
	{
		return this.clientsNumber;
	}
	public void setClientsNumber(short aClientsNumber)
	{
		this.clientsNumber = aClientsNumber;
	}

	public short version_wifi()
	{
		return this.versionWifi;
	}
	public void setVersionWifi(short aVersionWifi)
	{
		this.versionWifi = aVersionWifi;
	}

	public short getVersionBootloaderFPGA()
	{
		return this.versionBootloaderFPGA;
	}
	public void setVersionBootloaderFPGA(short aVersionBootloaderFPGA)
	{
		this.versionBootloaderFPGA = aVersionBootloaderFPGA;
	}

	public short version_normal_domain_fpga()
	{
		return this.versionNormalDomainFPGA;
	}
	public void setVersionNormalDomainFPGA(short aVersionNormalDomainFPGA)
	{
		this.versionNormalDomainFPGA = aVersionNormalDomainFPGA;
	}

	public short getVersionHardware()
	{
		return this.versionHardware;
	}
	public void setVersionHardware(short aVersionHardware)
	{
		this.versionHardware = aVersionHardware;
	}

	public long serial_number()
	{
		return this.serialNumber;
	}
	public void setSerialNumber(long aSerialNumber)
	{
		this.serialNumber = aSerialNumber;
	}

	public String getHardwareAddressSTA()
	{
		return this.hardwareAddressSTA;
	}
	public void setHardwareAddressSTA(String aHardwareAddresSta)
	{
		this.hardwareAddressSTA = aHardwareAddresSta;
	}

	public String getHardwareAddressAP()
	{
		return this.hardwareAddressAP;
	}
	public void setHardwareAddressAP(String aHardwareAddresAP)
	{
		this.hardwareAddressAP = aHardwareAddresAP;
	}

	/**
	 * Puts up to three serial digits after WS: 123456789 gives WS123, and a short serial such as 7
	 * gives WS7 instead of failing.
	 */
	public String type_name()
	{
		String serial = String.valueOf(this.serial_number());
		return String.format("WS%1$s", serial.subSequence(0, Math.min(3, serial.length())));
	}

	/**
	 * Returns a filled FrameId only when aFrame is exactly LENGTH bytes, starts with 0xFF 0x03 and
	 * carries the expected tag, and null otherwise. A null array throws NullPointerException,
	 * which is not caught.
	 */
	@Nullable
	public static FrameId fromData(byte[] aFrame)
	{
		FrameId result = null;

		try
		{
			if (aFrame.length == LENGTH())
			{
				byte[] txtBuffer = new byte[14];
				System.arraycopy(aFrame, 2, txtBuffer, 0, 14);
				// Decodes bytes 2 to 15 with the platform default charset for comparison with the
				// tag.
				String versionBaseStr = new String(txtBuffer);

				if (aFrame[0] == (byte) 0xFF && aFrame[1] == (byte) 0x03 && versionBaseStr.equals("IKASCOPE_WS200"))
				{
					FrameId frameId = new FrameId();

					// Fields start at index 16, right after the header and tag. Each read advances
					// posFrame, which leaves it at 34 before the serial.
					short posFrame = 16;
					{
						frameId.setWifiMode(aFrame[posFrame++]);
						// Casting a byte to short sign-extends, so raw 0xC8 is stored as -56, not
						// 200.
						frameId.setClientsNumber((short) aFrame[posFrame++]);
						frameId.setVersionWifi((short) aFrame[posFrame++]);
						frameId.setVersionBootloaderFPGA((short) aFrame[posFrame++]);
						frameId.setVersionNormalDomainFPGA((short) aFrame[posFrame++]);
						frameId.setVersionHardware((short) aFrame[posFrame++]);

						// One six-byte buffer serves both MAC addresses: the station copy is
						// converted to a string before the access-point bytes overwrite it.
						byte[] addressBuffer = new byte[6];
						System.arraycopy(aFrame, posFrame, addressBuffer, 0, 6);
						frameId.setHardwareAddressSTA(StringHelper.macAddressFromByte(addressBuffer));
						posFrame += 6;

						System.arraycopy(aFrame, posFrame, addressBuffer, 0, 6);
						frameId.setHardwareAddressAP(StringHelper.macAddressFromByte(addressBuffer));
						posFrame += 6;
					}

					// Bytes 34 to 39 are copied in reverse into slots 7 down to 2, so the frame
					// holds the serial little-endian; slots 0 and 1 are then zeroed, which keeps
					// only the low six bytes.
					int idx = 7;
					byte[] serialNumberBuffer = new byte[8];
					// The bound is written as 34 + 6 rather than derived from posFrame, so it must
					// move with any change to the field layout.
					for (int i = posFrame; i < 34 + 6; ++i)
					{
						serialNumberBuffer[idx--] = aFrame[i];
					}

					serialNumberBuffer[1] = 0;
					serialNumberBuffer[0] = 0;

					// Example: if bytes 34 to 39 are 01 02 03 04 05 06, the buffer becomes 00 00
					// 06 05 04 03 02 01 and reads big-endian as 0x060504030201. The result is
					// never negative and at most 2^48 - 1.
					ByteBuffer buffer = ByteBuffer.wrap(serialNumberBuffer);
					buffer.order(ByteOrder.BIG_ENDIAN);

					frameId.setSerialNumber(buffer.getLong());
					result = frameId;
				}
			}
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
		}

		// Null when the length, header or tag check fails, or when an index outside the array was
		// caught above.
		return result;
	}

	@Override
	public String toString()
	{
		return "FrameId{" +
				"wifiMode=" + wifiMode +
				", clientsNumber=" + clientsNumber +
				", versionWifi=" + versionWifi +
				", versionBootloaderFPGA=" + versionBootloaderFPGA +
				", versionNormalDomainFPGA=" + versionNormalDomainFPGA +
				", versionHardware=" + versionHardware +
				", serialNumber=" + serialNumber +
				", hardwareAddressSTA='" + hardwareAddressSTA + '\'' +
				", hardwareAddressAP='" + hardwareAddressAP + '\'' +
				'}';
	}

	/**
	 * Identity is the serial alone, matching hashCode, which folds its high and low 32 bits as
	 * Long.hashCode does.
	 */
	@Override
	public boolean equals(Object aOther)
	{
		if (this == aOther)
		{
			return true;
		}
		if (aOther == null || getClass() != aOther.getClass())
		{
			return false;
		}

		FrameId frameId = (FrameId) aOther;
		return serialNumber == frameId.serialNumber;

	}

	@Override
	public int hashCode()
	{
		return (int) (serialNumber ^ (serialNumber >>> 32));
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public static final Creator<FrameId> CREATOR = new Creator<FrameId>()
	{
		@Override
		public FrameId createFromParcel(Parcel aIn)
		{
			return new FrameId(aIn);
		}

		@Override
		public FrameId[] newArray(int aSize)
		{
			return new FrameId[aSize];
		}
	};

	/**
	 * Mirrors writeToParcel field by field, reading the serial before the two MAC strings; both
	 * methods must change together.
	 */
	protected FrameId(Parcel aIn)
	{
		// The Wi-Fi mode travels as its ordinal, not its wire code, so the order in which the
		// constants are declared matters.
		this.wifiMode = WifiMode_t.values()[aIn.readInt()];
		this.clientsNumber = (Short) aIn.readValue(Short.class.getClassLoader());
		this.versionWifi = (Short) aIn.readValue(Short.class.getClassLoader());
		this.versionBootloaderFPGA = (Short) aIn.readValue(Short.class.getClassLoader());
		this.versionNormalDomainFPGA = (Short) aIn.readValue(Short.class.getClassLoader());
		this.versionHardware = (Short) aIn.readValue(Short.class.getClassLoader());
		this.serialNumber = aIn.readLong();
		this.hardwareAddressSTA = aIn.readString();
		this.hardwareAddressAP = aIn.readString();
	}

	@Override
	public void writeToParcel(Parcel aDest, int aFlags)
	{
		aDest.writeInt(this.wifiMode.ordinal());
		aDest.writeValue(this.clientsNumber);
		aDest.writeValue(this.versionWifi);
		aDest.writeValue(this.versionBootloaderFPGA);
		aDest.writeValue(this.versionNormalDomainFPGA);
		aDest.writeValue(this.versionHardware);
		aDest.writeLong(this.serialNumber);
		aDest.writeString(this.hardwareAddressSTA);
		aDest.writeString(this.hardwareAddressAP);
	}
}
