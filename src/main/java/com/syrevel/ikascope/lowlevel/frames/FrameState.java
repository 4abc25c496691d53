/*
 * Decodes and carries the 11-byte state frame. It holds a 0xFF 0x02 header, one byte each for
 * signal strength, charging-state code, battery health, temperature and percentage, then battery
 * voltage and current as 16-bit little-endian values. fromData returns a filled instance or null,
 * the getters expose the decoded numbers, and the Parcelable members copy them between components.
 * Equality and hashing compare every field.
 */
package com.syrevel.ikascope.lowlevel.frames;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

/**
 * It represents the low level frame WS to WS polling mode about the WS state:
 * <ul>
 * <li>Rssi value</li>
 * <li>Charging state</li>
 * <li>Battery health</li>
 * <li>Battery temperature</li>
 * <li>Battery percentage</li>
 * <li>Battery voltage</li>
 * <li>Battery current</li>
 * </ul>
 */
public class FrameState implements Parcelable
{
	/**
	 * 2 header bytes + 5 single-byte fields + 2 two-byte values = 11.
	 */
	public static int LENGTH()
	{
		return 11;
	}

	/**
	 * Wire codes 0 to 3 equal the ordinals, which lets set_charging_state(byte) and the parcel
	 * code index values() directly.
	 */
	public enum ChargingState_t
	{
		DISCHARGING(0),
		CHARGING(1),
		FULL(2),
		ERROR(3);

		private int value;

		ChargingState_t(int value)
		{
			this.value = value;
		}

		/**
		 * Returns the same text as the constant's name.
		 */
		@Override
		public String toString()
		{
			String result = "";
			switch (this)
			{
				case DISCHARGING:
					result = "DISCHARGING";
					break;

				case CHARGING:
					result = "CHARGING";
					break;

				case FULL:
					result = "FULL";
					break;

				case ERROR:
					result = "ERROR";
					break;
			}
			return result;
		}

		/**
		 * Searches by wire code; an unknown code, e.g. 7 or a negative byte, maps to ERROR instead
		 * of throwing.
		 */
		public static ChargingState_t get(byte code)
		{
			int j = 0;
			while (j < ChargingState_t.values().length)
			{
				if (ChargingState_t.values()[j].value == code)
				{
					return ChargingState_t.values()[j];
				}

				j++;
			}

			return ChargingState_t.ERROR;
		}
	}

	private short _rssi;
	private ChargingState_t chargingState;
	private short batteryHealth;
	private short batteryTemperature;
	private short batteryPercentage;
	private int batteryVoltage;
	private int batteryCurrent;

	public FrameState()
	{
		_rssi = 0;
		chargingState = ChargingState_t.DISCHARGING;
		batteryHealth = 0;
		batteryTemperature = 0;
		batteryPercentage = 0;
		batteryVoltage = 0;
		batteryCurrent = 0;
	}

	/**
	 * Returns null unless the array is exactly LENGTH bytes and begins with 0xFF 0x02; a null
	 * array throws NullPointerException.
	 */
	@Nullable
	public static FrameState fromData(byte[] aFrameState)
	{
		FrameState result = null;
		if (aFrameState.length == LENGTH())
		{
			if (aFrameState[0] == (byte) 0xFF && aFrameState[1] == (byte) 0x02)
			{
				result = new FrameState();

				// Single bytes are sign-extended into shorts: raw 0xC4 becomes -60, and any value
				// above 127 turns negative.
				result.set_rssi((short) aFrameState[2]);
				result.set_charging_state(ChargingState_t.get(aFrameState[3]));
				result.set_battery_health((short) aFrameState[4]);
				result.set_battery_temperature((short) aFrameState[5]);
				result.set_battery_percentage((short) aFrameState[6]);

				// The value is little-endian, with the low byte at 7 and the high byte at 8. The
				// 0xFF00 mask strips the sign bits that shifting a negative byte brings in, so the
				// result is 0 to 65535; bytes 0x10, 0x0E give 0x0E10 = 3600.
				int mt = (aFrameState[7] & 0xFF) | ((aFrameState[8] << 8) & 0xFF00);
				result.set_battery_voltage(mt);

				// Current uses the same unsigned little-endian decoding from bytes 9 and 10, so it
				// never comes out negative.
				mt = (aFrameState[9] & 0xFF) | ((aFrameState[10] << 8) & 0xFF00);
				result.set_battery_current(mt);
			}
		}
		return result;
	}

	public short rssi()
	{
		return _rssi;
	}
	public void set_rssi(short aRssi)
	{
		_rssi = aRssi;
	}

	public ChargingState_t getChargingState()
	{
		return chargingState;
	}
	public void set_charging_state(ChargingState_t aChargingState)
	{
		chargingState = aChargingState;
	}
	/**
	 * Indexes values() by the raw byte, so only 0 to 3 are accepted; unlike ChargingState_t.get,
	 * any other value throws ArrayIndexOutOfBoundsException.
	 */
	public void set_charging_state(byte aChargingState)
	{
		chargingState = ChargingState_t.values()[aChargingState];
	}

	public short getBatteryHealth()
	{
		return batteryHealth;
	}
	public void set_battery_health(short aBatteryHealth)
	{
		batteryHealth = aBatteryHealth;
	}

	public short battery_temperature()
	{
		return batteryTemperature;
	}
	public void set_battery_temperature(short aBatteryTemperature)
	{
		batteryTemperature = aBatteryTemperature;
	}

	public short getBatteryPercentage()
	{
		return batteryPercentage;
	}
	public void set_battery_percentage(short aBatteryPercentage)
	{
		batteryPercentage = aBatteryPercentage;
	}

	public int getBatteryVoltage()
	{
		return batteryVoltage;
	}
	public void set_battery_voltage(int aBatteryVoltage)
	{
		batteryVoltage = aBatteryVoltage;
	}

	public int getBatteryCurrent()
	{
		return batteryCurrent;
	}
	public void set_battery_current(int aBatteryCurrent)
	{
		batteryCurrent = aBatteryCurrent;
	}

	//
	// object methods
	//

	@Override
	public String toString()
	{
		return "FrameState["
				+ "Rssi: " + _rssi + " dBm; "
				+ "Charging state: " + chargingState + "; "
				+ "Battery health: " + batteryHealth + "%; "
				+ "Battery temperature: " + batteryTemperature + " °C; "
				+ "Battery percentage: " + batteryPercentage + " %; "
				+ "Battery voltage: " + batteryVoltage + " mV; "
				+ "Battery current: " + batteryCurrent + " mA]";
	}

	/**
	 * Equal only when all seven fields match.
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
		FrameState that = (FrameState) aOther;
		if (_rssi != that._rssi)
		{
			return false;
		}
		if (batteryHealth != that.batteryHealth)
		{
			return false;
		}
		if (batteryTemperature != that.batteryTemperature)
		{
			return false;
		}
		if (batteryPercentage != that.batteryPercentage)
		{
			return false;
		}
		if (batteryVoltage != that.batteryVoltage)
		{
			return false;
		}
		if (batteryCurrent != that.batteryCurrent)
		{
			return false;
		}
		return chargingState == that.chargingState;

	}

	/**
	 * Combines all seven fields with the usual 31 multiplier; int overflow just wraps.
	 */
	@Override
	public int hashCode()
	{
		int result = _rssi;
		result = 31 * result + chargingState.hashCode();
		result = 31 * result + batteryHealth;
		result = 31 * result + batteryTemperature;
		result = 31 * result + batteryPercentage;
		result = 31 * result + batteryVoltage;
		result = 31 * result + batteryCurrent;
		return result;
	}

	//
	// Implements Parcelable
	//

	@Override
	public int describeContents()
	{
		return 0;
	}

	public static final Creator<FrameState> CREATOR = new Creator<FrameState>()
	{
		@Override
		public FrameState createFromParcel(Parcel aIn)
		{
			return new FrameState(aIn);
		}

		@Override
		public FrameState[] newArray(int aSize)
		{
			return new FrameState[aSize];
		}
	};

	/**
	 * Reads in writeToParcel's order; the four short fields travel as single bytes and are
	 * sign-extended back.
	 */
	protected FrameState(Parcel aIn)
	{
		this._rssi = aIn.readByte();
		this.chargingState = ChargingState_t.values()[aIn.readInt()];
		this.batteryHealth = aIn.readByte();
		this.batteryTemperature = aIn.readByte();
		this.batteryPercentage = aIn.readByte();
		this.batteryVoltage = aIn.readInt();
		this.batteryCurrent = aIn.readInt();
	}

	@Override
	public void writeToParcel(Parcel aDest, int aFlags)
	{
		// Narrowing to byte keeps only the low 8 bits. Values from fromData round-trip exactly,
		// but a setter value outside -128 to 127 comes back changed, e.g. 200 returns as -56.
		aDest.writeByte((byte) this._rssi);
		aDest.writeInt(this.chargingState.ordinal());
		aDest.writeByte((byte) this.batteryHealth);
		aDest.writeByte((byte) this.batteryTemperature);
		aDest.writeByte((byte) this.batteryPercentage);
		aDest.writeInt(this.batteryVoltage);
		aDest.writeInt(this.batteryCurrent);
	}
}
