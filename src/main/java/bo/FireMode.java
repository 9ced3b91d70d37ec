/*
 * Lists fire modes, each with two byte encodings and a localised label, and converts between mode,
 * byte and label in both directions.
 */
package bo;

public enum FireMode {
		OFF(),
		LIGHT_LAMP(),
		UV_LAMP(),
		CANNON(),
		MACHINE_GUN(),
		TEST();

		/**
		 * Single-target codes are 1 to 5, and the other form is the same code times 16, so CANNON
		 * is 3 or 48; OFF is 0 in both.
		 */
		public byte getValue(boolean singleTarget) {
			switch (this) {
				case LIGHT_LAMP:
					return singleTarget ? (byte)1 : (byte)16;
				case UV_LAMP:
					return singleTarget ? (byte)2 : (byte)32;
				case CANNON:
					return singleTarget ? (byte)3 : (byte)48;
				case MACHINE_GUN:
					return singleTarget ? (byte)4 : (byte)64;
				case TEST:
					return singleTarget ? (byte)5 : (byte)80;
				default:
					return 0;
			}
		}

		/**
		 * Accepts either encoding, so getMode(getValue(b)) returns the same mode for both flags;
		 * any other byte gives OFF.
		 */
		public static FireMode getMode(byte value) {
			switch (value) {
				case 1:
				case 16:
					return LIGHT_LAMP;
				case 2:
				case 32:
					return UV_LAMP;
				case 3:
				case 48:
					return CANNON;
				case 4:
				case 64:
					return MACHINE_GUN;
				case 5:
				case 80:
					return TEST;
				default:
					return OFF;
			}
		}

		public String getLocalisedString() {
			switch (this) {
				case LIGHT_LAMP: return "Світлова";
				case UV_LAMP: return "Інфрачервона";
				case CANNON: return "Гармата";
				case MACHINE_GUN: return "Кулемет";
				case TEST: return "TEST";
				default: return "Вимкнена";
			}
		}
		/**
		 * Reverses getLocalisedString: unmatched text gives OFF, and a null string throws
		 * NullPointerException.
		 */
		public static FireMode getModeFromLocalisedString(String str) {
			switch (str) {
				case "Світлова": return LIGHT_LAMP;
				case "Інфрачервона": return UV_LAMP;
				case "Гармата": return CANNON;
				case "Кулемет": return MACHINE_GUN;
				case "TEST": return TEST;
				default: return OFF;
			}
		}

		public static FireMode[] getAllModes() {
			return new FireMode[] { OFF, LIGHT_LAMP, UV_LAMP, CANNON, MACHINE_GUN, TEST };
		}

		@Override
		public String toString(){return getLocalisedString();}
	}
