/*
 * Holds the K-line request selection and the value types that IncomingMessages builds from the
 * K-line, DTC, digital and analog sections. selectRLI appends requests to a shared static list,
 * keeping duplicates, and getKlineReqs returns them as an array in insertion order. KDtcdData and
 * AnalogData decode their raw bytes once, in the constructor, into readable values that their
 * getters then return, while KRLIData and DigitalData only store what they are given.
 */
package belvanor.bluedash.SDK;

import java.util.ArrayList;
import java.util.List;

public class KLineEntities {

	/**
	 * Shared static selection: clearRliSelection empties it and getRliSelectionQty counts its
	 * entries.
	 */
	static List<KLineReq> rli_selected = new ArrayList<KLineReq>();
	
	static final byte STD_DIAG_SVC = 0x21;
	static final byte RLI_RPM = 0x30;
	static final byte RLI_BUTT = 0x34;
	static final byte RLI_FUELCONS = 0x39;
	
	/**
	 * Size of one DTC record, used by the DTC section parser to step through its payload.
	 */
	static final int STD_DTC_DATA_LNT = 3;
	static final int STD_RLI_REQ_LNT = 3;
	
    // implementation of k line request
	static class KLineReq {
		private byte diag_srvc;
		private byte rli;
		private int prty;

		public KLineReq(byte diag_srvc, byte rli, int prty) {
			this.diag_srvc = diag_srvc;
			this.rli = rli;
			this.prty = prty;
		}

		public byte getDiag_srvc() {
			return diag_srvc;
		}

		public byte getRli() {
			return rli;
		}

		public int getPrty() {
			return prty;
		}
	}

	static void selectRLI(byte diag_srvc, byte rli, int prty) {
		rli_selected.add(new KLineReq(diag_srvc, rli, prty));
	}

	static void clearRliSelection() {
		rli_selected.clear();
	}

	/**
	 * toArray fills a new array, so changing the returned array does not change the selection.
	 */
	public static KLineReq[] getKlineReqs() {
		return rli_selected.toArray(new KLineReq[]{});
	}

	public static int getRliSelectionQty() {
		return rli_selected.size();
	}
	
	public static boolean areThereRLISelected() {
		return !rli_selected.isEmpty();
	}
	
	public static class KRLIData {
		byte diag_srv;
		byte rli;
		byte[] value;
		long timestamp;

		public KRLIData(byte diag_srv, byte rli, byte[] value, long timestamp) {
			super();
			this.diag_srv = diag_srv;
			this.rli = rli;
			this.value = value;
			this.timestamp = timestamp;
		}

		public byte getDiag_srv() {
			return diag_srv;
		}

		public byte getRli() {
			return rli;
		}

		public byte[] getValue() {
			return value;
		}

		public long getTimestamp() {
			return timestamp;
		}
	}
	
	/**
	 * The code string and status are derived in the constructor; dtcValue starts as five '\0'
	 * chars.
	 */
	public static class KDtcdData {
		byte dtc_code1;
		byte dtc_code2;
		byte status;
		long timestamp;
		char[] dtcValue = new char[5];
		int statusValue;

		public KDtcdData(byte dtc_code1, byte dtc_code2, byte status,
				long timestamp) {
			super();
			this.dtc_code1 = dtc_code1;
			this.dtc_code2 = dtc_code2;
			this.status = status;
			computeValue();
			this.timestamp = timestamp;
		}

		/**
		 * Bits 15-14 of the 16-bit value pick the letter (00 P, 01 C, 10 B, 11 U), bits 13-12 the
		 * next digit from 0 to 3, and the three low nibbles the last three digits; for example,
		 * 0x4123 gives C0123. A nibble from 10 to 15 matches no loop pass, so that position stays
		 * '\0'.
		 */
		private void computeValue() {
			byte[] int16Value = new byte[2];
			int16Value[0] = dtc_code1;
			int16Value[1] = dtc_code2;

			int short_value = HexUtilities.toShort(int16Value);

			if ((short_value & 0xC000) == 0x0000) {
				dtcValue[0] = 'P';
			} else if ((short_value & 0xC000) == 0x4000) {
				dtcValue[0] = 'C';
			} else if ((short_value & 0xC000) == 0x8000) {
				dtcValue[0] = 'B';
			} else if ((short_value & 0xC000) == 0xC000) {
				dtcValue[0] = 'U';
			} else
				dtcValue[0] = 'U';
			if ((short_value & 0x3000) == 0x0000) {
				dtcValue[1] = '0';
			} else if ((short_value & 0x3000) == 0x1000) {
				dtcValue[1] = '1';
			} else if ((short_value & 0x3000) == 0x2000) {
				dtcValue[1] = '2';
			} else if ((short_value & 0x3000) == 0x3000) {
				dtcValue[1] = '3';
			}
			for (int i = 0; i < 10; i++) {
				if ((short_value & 0x0F00) == (i * 0x0100)) {
					dtcValue[2] = (char) ('0' + i);
				}
			}
			for (int i = 0; i < 10; i++) {
				if ((short_value & 0x00F0) == (i * 0x0010)) {
					dtcValue[3] = (char) ('0' + i);
				}
			}
			for (int i = 0; i < 10; i++) {
				if ((short_value & 0x000F) == (i)) {
					dtcValue[4] = (char) ('0' + i);
				}
			}
			// Bits 6 and 5 of status give a value from 0 to 3; for example, status 0x40 gives 2.
			// All four possible mask results are covered.
			byte byteStatusValue = (byte) (status & 0x60);
			if (byteStatusValue == 0x60) {
				statusValue = 3;
			} else if (byteStatusValue == 0x00) {
				statusValue = 0;
			} else if (byteStatusValue == 0x20) {
				statusValue = 1;
			} else if (byteStatusValue == 0x40) {
				statusValue = 2;
			}
		}

		public char[] getDtcValue() {
			return dtcValue;
		}

		public String getDtcValueAsString() {
			String dtcString = new String();
			dtcString = dtcString + dtcValue[0];
			dtcString = dtcString + dtcValue[1];
			dtcString = dtcString + dtcValue[2];
			dtcString = dtcString + dtcValue[3];
			dtcString = dtcString + dtcValue[4];
			return dtcString;
		}

		public int getStatusValue() {
			return statusValue;
		}

		public long getTimestamp() {
			return timestamp;
		}

	}
	
	public static class DigitalData {
		int arrows;
		long timestamp;

		/**
		 * The byte is widened with sign extension, so 0xFF is stored as -1.
		 */
		public DigitalData(byte arrows, long timestamp) {
			super();
			this.arrows = arrows;
			this.timestamp = timestamp;
		}

		public int getArrows() {
			return arrows;
		}

		public long getTimestamp() {
			return timestamp;
		}
	}
	
	public static class AnalogData {

		byte vBatt[] = new byte[2];
		byte fuel_lev[] = new byte[2];
		byte wheels_speed[] = new byte[2];
		byte spare[] = new byte[2];

		double VbattValue;
		double FuelLevelValue;
		double WheelsSpeedValue;
		double SpareValue;

		long timestamp;

		/**
		 * computeValues runs last, after every byte pair is stored.
		 */
		public AnalogData(byte vBatt1, byte vBatt2, byte fuel_lev1,
				byte fuel_lev2, byte wheels_speed1, byte wheels_speed2,
				byte spare1, byte spare2, long timestamp) {
			super();
			this.vBatt[0] = vBatt1;
			this.vBatt[1] = vBatt2;
			this.fuel_lev[0] = fuel_lev1;
			this.fuel_lev[1] = fuel_lev2;
			this.wheels_speed[0] = wheels_speed1;
			this.wheels_speed[1] = wheels_speed2;
			this.spare[0] = spare1;
			this.spare[1] = spare2;
			this.timestamp = timestamp;
			computeValues();
		}

		private void computeValues() {
			int result = 0;
			int i = 0;
			for (i = 0; i < vBatt.length; i++) {
				result = result * 256 + (vBatt[i] & 0xFF);
			}
			VbattValue = (result / 3640.0);
			FuelLevelValue = HexUtilities.toDouble(fuel_lev);
			WheelsSpeedValue = HexUtilities.toDouble(wheels_speed);
			SpareValue = HexUtilities.toDouble(spare);
		}

		public double getVbattValue() {
			return VbattValue;
		}

		public double getFuelLevelValue() {
			return FuelLevelValue;
		}

		public double getWheelsSpeedValue() {
			return WheelsSpeedValue;
		}

		public double getSpareValue() {
			return SpareValue;
		}

		public byte[] getvBatt() {
			return vBatt;
		}

		public byte[] getFuel_lev() {
			return fuel_lev;
		}

		public byte[] getWheels_speed() {
			return wheels_speed;
		}

		public byte[] getSpare() {
			return spare;
		}

		public long getTimestamp() {
			return timestamp;
		}
	}

}
