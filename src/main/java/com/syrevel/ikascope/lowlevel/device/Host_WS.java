/*
 * Models one instrument host as the app sees it: Wi-Fi mode, connected client count, four firmware
 * or hardware version numbers plus a frame version, vendor, serial number, station and
 * access-point MAC strings, IP address and SSID. The static from method fills a new instance from
 * a parsed FrameId, the frame version and the sender's address, and derives the SSID from the
 * serial. set copies one host into another, and clone gives a shallow copy. The Parcelable members
 * move a host between Android components in a fixed field order. Equality and hashing use only the
 * serial number.
 */
package com.syrevel.ikascope.lowlevel.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.syrevel.ikascope.lowlevel.frames.FrameId;

import java.net.InetAddress;

public class Host_WS implements Parcelable, Cloneable
{
	/**
	 * Link mode reported for the host; reset and the no-argument constructor leave it at SOFTAP.
	 */
	public enum Type_t
	{
		STATION,
		SOFTAP
	}

	private Type_t mode;
	private short clientsNumber;
	private short versionWifi;
	private short versionBootloaderFPGA;
	private short versionNormalDomainFPGA;
	private short versionFrame;
	private short versionHardware;
	private String vendor;
	private long serialNumber;

	private String hardwareAddressSTA;
	private String hardwareAddressAP;
	private InetAddress ipAddress;
	private String ssid;

	public Host_WS()
	{
		this.reset();
	}

	/**
	 * Used by from so the address survives: reset runs first and clears ipAddress, then the
	 * argument is stored.
	 */
	public Host_WS(InetAddress aIpAddress)
	{
		this.reset();
		this.ipAddress = aIpAddress;
	}

	/**
	 * Restores defaults: SOFTAP, all counts, versions and the serial at zero, empty strings and a
	 * null IP address. Both public constructors call it, so string getters return empty strings,
	 * not null, until a setter or set replaces them.
	 */
	public void reset()
	{
		this.mode = Type_t.SOFTAP;
		this.clientsNumber = 0;
		this.versionWifi = 0;
		this.versionBootloaderFPGA = 0;
		this.versionNormalDomainFPGA = 0;
		this.versionFrame = 0;
		this.versionHardware = 0;
		this.serialNumber = 0L;
		this.vendor = "";

		this.hardwareAddressSTA = "";
		this.hardwareAddressAP = "";
		this.ipAddress = null;
		this.ssid = "";
	}

	/**
	 * Copies all thirteen fields from host, sharing its String and InetAddress references rather
	 * than duplicating them. A null host is ignored and leaves this instance as it was.
	 */
	public void set(Host_WS host)
	{
		if (host != null)
		{
			this.mode = host.mode;
			this.clientsNumber = host.clientsNumber;
			this.versionWifi = host.versionWifi;
			this.versionBootloaderFPGA = host.versionBootloaderFPGA;
			this.versionNormalDomainFPGA = host.versionNormalDomainFPGA;
			this.versionFrame = host.versionFrame;
			this.versionHardware = host.versionHardware;
			this.serialNumber = host.serialNumber;
			this.vendor = host.vendor;
			this.hardwareAddressSTA = host.hardwareAddressSTA;
			this.hardwareAddressAP = host.hardwareAddressAP;
			this.ipAddress = host.ipAddress;
			this.ssid = host.ssid;
		}
	}

	public Type_t mode()
	{
		return this.mode;
	}

	public void setMode(Type_t aMode)
	{
		this.mode = aMode;
	}

	public short clients_number()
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

	public short version_bootloader_fpga()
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

	public short version_frame()
	{
		return this.versionFrame;
	}

	public void setVersionFrame(short aVersionFrame)
	{
		this.versionFrame = aVersionFrame;
	}

	public short version_hardware()
	{
		return this.versionHardware;
	}

	public void setVersionHardware(short aVersionHardware)
	{
		this.versionHardware = aVersionHardware;
	}

	public String vendor()
	{
		return this.vendor;
	}

	public void setVendor(String aVendor)
	{
		this.vendor = aVendor;
	}

	public long serial_number()
	{
		return this.serialNumber;
	}

	public void setSerialNumber(long aSerialNumber)
	{
		this.serialNumber = aSerialNumber;
	}

	public String hardware_address_sta()
	{
		return this.hardwareAddressSTA;
	}

	public void setHardwareAddressSTA(String aHardwareAddresSTA)
	{
		this.hardwareAddressSTA = aHardwareAddresSTA;
	}

	public String hardware_address_ap()
	{
		return this.hardwareAddressAP;
	}

	public void setHardwareAddressAP(String aHardwareAddresAP)
	{
		this.hardwareAddressAP = aHardwareAddresAP;
	}

	public InetAddress ip_address()
	{
		return this.ipAddress;
	}

	public void setIpAddress(InetAddress aIpAddress)
	{
		this.ipAddress = aIpAddress;
	}

	public String ssid()
	{
		return this.ssid;
	}

	public void set_ssid(String aSsid)
	{
		this.ssid = aSsid;
	}

	/**
	 * Builds WS plus the first three characters of the decimal serial, e.g. serial 123456789 gives
	 * WS123; requires a serial of at least three decimal digits.
	 */
	public String type_name()
	{
		return String.format("WS%1$s", String.valueOf(this.serial_number()).substring(0, 3));
	}

	public String version_name()
	{
		return String.format("%1$s.%2$s.%3$s.%4$s",
				this.version_hardware(),
				this.version_wifi(),
				this.version_bootloader_fpga(),
				this.version_normal_domain_fpga());
	}

	/**
	 * Creates a host at aIpAddress from a parsed identity frame. Every version, count, MAC string
	 * and the serial come from frameId, the frame version from aVersionFrame, and the vendor is a
	 * fixed string.
	 */
	public static Host_WS from(FrameId frameId, short aVersionFrame, InetAddress aIpAddress)
	{
		Host_WS result = new Host_WS(aIpAddress);

		// Translates the frame's WifiMode_t into Type_t: AP becomes SOFTAP, STATION stays STATION.
		switch (frameId.getWifiMode())
		{
			case AP:
				result.mode = Type_t.SOFTAP;
				break;

			case STATION:
				result.mode = Type_t.STATION;
				break;
		}

		result.setClientsNumber(frameId.getClientsNumber());
		result.setVersionWifi(frameId.version_wifi());
		result.setVersionBootloaderFPGA(frameId.getVersionBootloaderFPGA());
		result.setVersionNormalDomainFPGA(frameId.version_normal_domain_fpga());
		result.setVersionHardware(frameId.getVersionHardware());
		result.setVersionFrame(aVersionFrame);
		result.setVendor("Ikalogic");
		result.setSerialNumber(frameId.serial_number());
		result.setHardwareAddressSTA(frameId.getHardwareAddressSTA());
		result.setHardwareAddressAP(frameId.getHardwareAddressAP());

		// The SSID is IKASCOPE-, the frame's type name, a dash and the last five serial digits:
		// serial 123456789 gives IKASCOPE-WS123-56789. The serial needs at least five decimal
		// digits for this substring.
		String serialNumberString = String.valueOf(frameId.serial_number());

		result.set_ssid(String.format("IKASCOPE-%1$s-%2$s",
				frameId.type_name(),
				serialNumberString.substring(serialNumberString.length() - 5)));

		return result;
	}

	//
	// Java Objects Methods
	//

	@Override
	public String toString()
	{
		return "Host_WS{" +
				"mode=" + mode +
				", clientsNumber=" + clientsNumber +
				", versionWifi=" + versionWifi +
				", versionBootloaderFPGA=" + versionBootloaderFPGA +
				", versionNormalDomainFPGA=" + versionNormalDomainFPGA +
				", versionFrame=" + versionFrame +
				", versionHardware=" + versionHardware +
				", vendor='" + vendor + '\'' +
				", serialNumber=" + serialNumber +
				", hardwareAddressSTA='" + hardwareAddressSTA + '\'' +
				", hardwareAddressAP='" + hardwareAddressAP + '\'' +
				", ipAddress=" + ipAddress +
				", ssid='" + ssid + '\'' +
				'}';
	}

	/**
	 * Two hosts are equal when their serials match, whatever their address, mode or versions.
	 * hashCode folds the same field, so the pair stays consistent for hash collections.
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

		Host_WS other = (Host_WS) aOther;
		return this.serialNumber == other.serialNumber;
	}

	@Override
	public int hashCode()
	{
		return (int) (this.serialNumber ^ (this.serialNumber >>> 32));
	}

	/**
	 * Object.clone makes a shallow field-by-field copy. Because the class implements Cloneable,
	 * this call does not raise the exception, though callers must still declare or catch it.
	 */
	@Override
	public Host_WS clone() throws CloneNotSupportedException
	{
		return (Host_WS) super.clone();
	}

	//
	// Implements Parcelable
	//

	@Override
	public int describeContents()
	{
		return 0;
	}

	public static final Creator<Host_WS> CREATOR = new Creator<Host_WS>()
	{
		@Override
		public Host_WS createFromParcel(Parcel aIn)
		{
			return new Host_WS(aIn);
		}

		@Override
		public Host_WS[] newArray(int aSize)
		{
			return new Host_WS[aSize];
		}
	};

	/**
	 * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
	 * a field must change both methods together, or later values are read from the wrong slots.
	 */
	protected Host_WS(Parcel aIn)
	{
		// Mode is stored as its ordinal, so reordering the Type_t constants would change how
		// existing parcels decode.
		this.mode = Type_t.values()[aIn.readInt()];
		// Each short travels boxed through writeValue and is unboxed back here.
		this.clientsNumber = (Short) aIn.readValue(Short.class.getClassLoader());
		this.versionWifi = (Short) aIn.readValue(Short.class.getClassLoader());
		this.versionBootloaderFPGA = (Short) aIn.readValue(Short.class.getClassLoader());
		this.versionNormalDomainFPGA = (Short) aIn.readValue(Short.class.getClassLoader());
		this.versionFrame = (Short) aIn.readValue(Short.class.getClassLoader());
		this.versionHardware = (Short) aIn.readValue(Short.class.getClassLoader());
		this.vendor = aIn.readString();
		this.serialNumber = aIn.readLong();
		this.hardwareAddressSTA = aIn.readString();
		this.hardwareAddressAP = aIn.readString();

		// The address is carried as a Serializable; a null address, as left by reset, is written
		// and read back as null.
		this.ipAddress = (InetAddress) aIn.readSerializable();

		this.ssid = aIn.readString();
	}

	@Override
	public void writeToParcel(Parcel aDest, int aFlags)
	{
		aDest.writeInt(this.mode.ordinal());
		aDest.writeValue(this.clientsNumber);
		aDest.writeValue(this.versionWifi);
		aDest.writeValue(this.versionBootloaderFPGA);
		aDest.writeValue(this.versionNormalDomainFPGA);
		aDest.writeValue(this.versionFrame);
		aDest.writeValue(this.versionHardware);
		aDest.writeString(this.vendor);
		aDest.writeLong(this.serialNumber);
		aDest.writeString(this.hardwareAddressSTA);
		aDest.writeString(this.hardwareAddressAP);
		aDest.writeSerializable(this.ipAddress);
		aDest.writeString(this.ssid);
	}
}
