/*
 * Models one timed step of an exercise: start, duration, address, arrow direction and show type. A
 * step is parsed from and saved as a semicolon-separated line, edited through text and click
 * cycles, rendered as images and strings, and sorted by time. It is also turned into command bytes
 * by the request builder. An address of zero marks an empty step, and every display method returns
 * nothing for it.
 */
package bo;

import java.util.Comparator;

public class ExeAction {
	/**
	 * Both values are in seconds; setStart and setDuration convert minutes and seconds into them.
	 */
	public int start = 0;
	public int duration = 0;

	private int adr = 0;
	public int direction = 51;	//this is image index
								//	51-down
								//	52-up
								// 	63-right
								// 	65-left
	private int showType = 0;
	private int macL = 0;

	/**
	 * Expects exactly the six fields that save writes. Any other count keeps all defaults, while a
	 * non-numeric field throws NumberFormatException.
	 */
	public ExeAction(String str) {
		String[] strings = str.split(";");
		if (strings.length == 6) {
			start = Integer.valueOf(strings[0]);
			duration = Integer.valueOf(strings[1]);
			adr = Integer.valueOf(strings[2]);
			direction  = Integer.valueOf(strings[3]);
			showType  = Integer.valueOf(strings[4]);
			macL  = Integer.valueOf(strings[5]);
		}
	}

	public ExeAction(int start, int duration, int adr, int macL) {
		this.start = start;
		this.duration = duration;
		this.adr = adr;
		this.macL = macL;
		// Without macL the step defaults to the right arrow, otherwise to the up arrow.
		direction = macL == 0 ? 63 : 52;
	}

	public void setStart(String value) {
		// Any of the four separators splits minutes from seconds, so "5:30" or "5.30" gives
		// 5*60+30 = 330, and a plain "7" gives 420. Text that fails to parse leaves start
		// unchanged.
		String str = value.replace(":", ";").replace(",", ";").replace(".", ";").replace("-", ";");
		String strs[] = (str.contains(";") ? str.split(";") : new String[] {str});
		try {
			Integer t1 = -1;
			if (strs.length > 0)
				t1 = Integer.valueOf(strs[0]);
			Integer t2 = 0;
			if (strs.length == 2)
				t2 = Integer.valueOf(strs[1]);
			if (t1 >= 0)
				start = t1 * 60 + t2;
		} catch (NumberFormatException e) { }
	}

	public void setDuration(String value) {
		String str = value.replace(":", ";").replace(",", ";").replace(".", ";").replace("-", ";");
		String strs[] = (str.contains(";") ? str.split(";") : new String[] {str});
		try {
			Integer t1 = -1;
			if (strs.length > 0)
				t1 = Integer.valueOf(strs[0]);
			Integer t2 = 0;
			if (strs.length == 2)
				t2 = Integer.valueOf(strs[1]);
			if (t1 >= 0)
				duration = t1 * 60 + t2;
		} catch (NumberFormatException e) { }
	}

	public String getStringStart() {
		if (adr == 0)
			return "";
		int minutes = start / 60;
		int seconds = start % 60;
		// 330 prints as "05.30", a form that setStart reads back.
		return String.format("%02d.%02d", minutes, seconds);
	}

	public String getStringDuration() {
		if (adr==0)
			return "";
		if (macL == 0)
			return "";
		int minutes = duration / 60;
		int seconds = duration % 60;
		return String.format("%02d.%02d", minutes, seconds);
	}

	public String getStringAdr() {
		if (adr==0)
			return "";
		// With macL the raw address follows "A"; otherwise the address plus one follows "P", so
		// adr 3 shows as "P 4".
		return String.format("%s %d", (macL != 0 ? "A" : "P"), (macL != 0 ? adr : adr+1));
	}

	public String save() {
		return String.format("%d;%d;%d;%d;%d;%d", start, duration, adr, direction, showType, macL);
	}

	/**
	 * Orders by start, then duration, then address, so steps that differ only in direction or show
	 * type compare equal.
	 */
	public static Comparator<ExeAction> TimeComparator = (ExeAction a1, ExeAction a2) -> {
		if (a1.start < a2.start) return -1;
		if (a1.start > a2.start) return 1;

		if (a1.duration < a2.duration) return -1;
		if (a1.duration > a2.duration) return 1;

		if (a1.adr < a2.adr) return -1;
		if (a1.adr > a2.adr) return 1;

		return 0;
	};

	public String[] getImages() {
		if (adr==0)
			return new String[0];
		String directionName = "";
		switch (direction) {
			case 51://Down
				directionName = "downArrow";
				break;
			case 52://Up
				directionName = "upArrow";
				break;
			case 63://Right
				directionName = "rightArrow";
				break;
			case 65://Left
				directionName = "leftArrow";
				break;
		}
		if (macL == 0 || direction != 52)
			return new String[] {directionName};

		// showType holds a 128 flag on top of a show number; removing the flag leaves the index
		// used in the image name.
		int sIndex = (showType>=128) ? showType-128 : showType;
		String showIndexName = "show"+sIndex;
		// Any flagged value is at least 128 and always picks the hit counter, while unflagged
		// values 0 to 4 pick until-hit.
		String fireTypeName = (showType >= 32) ? "upHitsCounter" : "upUntilHit";
		return new String[] {directionName, showIndexName, fireTypeName};
	}

	/**
	 * Index 0 reverses the arrow on its axis. Index 1 cycles the show number 0 to 4 and keeps the
	 * flag, so 132 becomes 128. Index 2 toggles the flag.
	 */
	public void changeFor(int index) {
		switch (index) {
			case 0:
				switch (direction) {
					case 51:
						direction = 52;
						break;
					case 52:
						direction = 51;
						break;
					case 63:
						direction = 65;
						break;
					case 65:
						direction = 63;
						break;
				}
				break;
			case 1:
				int k = (showType>=128) ? showType-128 : showType;
				k++;
				if (k>4)
					k = 0;
				showType = (showType>=128) ? k+128 : k;
				break;
			case 2:
				showType = (showType>=128) ? showType-128 : showType+128;
				break;
		}
	}

	public byte[] getCommand() {
		switch (direction) {
			case 51://Down
				return (macL == 0) ? LLRequestBuilder.setHiding((byte) 0, (byte) adr)
									: LLRequestBuilder.setHiding((byte) adr, (byte) 0);
			case 52://Up
				// The flag is removed and the remainder goes through FireMode.getMode, where 0 and
				// unknown values give OFF.
				int k = (showType>=128) ? showType-128 : showType;
				return (macL == 0) ? LLRequestBuilder.setTargetMode(	(byte) -1,
																		(byte) adr,
																		FireMode.getMode((byte)k),
																		duration)
									: LLRequestBuilder.setTargetMode(	(byte) adr,
																		(byte) 0,
																		FireMode.getMode((byte)k),
																		duration);
			case 63://Right
				return LLRequestBuilder.setMoveTruck(	(byte) -1,
														(byte) adr,
														MoveType.RIGHT_UP);
			case 65://Left
				return LLRequestBuilder.setMoveTruck(	(byte) -1,
														(byte) adr,
														MoveType.LEFT_UP);
		}
		return new byte[0];
	}
}
