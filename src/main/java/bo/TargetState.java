/*
 * Lists the states a target reports and converts them to and from the one-byte codes 2, 3 and 6 to
 * 17. getValue and getState are inverses on those codes, so a state survives a round trip through
 * a frame or JSON. Any other byte, 4 and 5 included, decodes to HIDDEN. isShown groups the raised
 * states, and getLocalisedString gives Ukrainian display labels.
 */
package bo;

public enum TargetState {
    HIDDEN,
    HITTED,
    SHOWING,
    SHOWN,
    SHOWN_1,
    SHOWN_2,
    SHOWN_3,
    SHOWN_4,
    SHOWN_5,
    HIDING,
    SHOWING_TIMEOUT,
    HIDDING_TIMEOUT,
    DISABLED,
    LOW_BATARY;

    /**
     * Codes do not follow declaration order (HIDING is 14, SHOWING_TIMEOUT is 13), so ordinal()
     * cannot stand in for the code.
     */
    public byte getValue()
    {
        switch (this)
        {
            case HIDDEN: return 2;
            case HITTED: return 3;
            case SHOWING: return 6;
            case SHOWN: return 7;
            case SHOWN_1: return 8;
            case SHOWN_2: return 9;
            case SHOWN_3: return 10;
            case SHOWN_4: return 11;
            case SHOWN_5: return 12;
            case HIDING: return 14;
            case SHOWING_TIMEOUT: return 13;
            case HIDDING_TIMEOUT: return 15;
            case DISABLED: return 16;
            case LOW_BATARY: return 17;
            default: return  2;
        }
    }

    /**
     * Only SHOWN and the five numbered SHOWN_n variants count as raised; states that are moving,
     * timed out, disabled or low on battery return false.
     */
    public boolean isShown()
    {
        switch (this)
        {
            case HIDDEN: return false;
            case HITTED: return false;
            case SHOWING: return false;
            case SHOWN: return true;
            case SHOWN_1: return true;
            case SHOWN_2: return true;
            case SHOWN_3: return true;
            case SHOWN_4: return true;
            case SHOWN_5: return true;
            case HIDING: return false;
            case SHOWING_TIMEOUT: return false;
            case HIDDING_TIMEOUT: return false;
            case DISABLED: return false;
            case LOW_BATARY: return false;
            default: return  false;
        }
    }

    /**
     * Defaulting to HIDDEN makes a corrupt or unknown code read as a lowered target rather than
     * throwing.
     */
    public static TargetState getState(byte value) {
        switch (value) {
            case 2:
                return TargetState.HIDDEN;
            case 3:
                return TargetState.HITTED;
            case 6:
                return TargetState.SHOWING;
            case 7:
                return TargetState.SHOWN;
            case 8:
                return TargetState.SHOWN_1;
            case 9:
                return TargetState.SHOWN_2;
            case 10:
                return TargetState.SHOWN_3;
            case 11:
                return TargetState.SHOWN_4;
            case 12:
                return TargetState.SHOWN_5;
            case 13:
                return TargetState.SHOWING_TIMEOUT;
            case 14:
                return TargetState.HIDING;
            case 15:
                return TargetState.HIDDING_TIMEOUT;
            case 16:
                return TargetState.DISABLED;
            case 17:
                return TargetState.LOW_BATARY;
            default:
                return TargetState.HIDDEN;
        }
    }

    /**
     * SHOWN_1 to SHOWN_5 each add a qualifier to the raised label (light, infrared, cannon,
     * machine gun and test), so each variant stays distinguishable in the display.
     */
    public String getLocalisedString() {
        switch (this)
        {
            case HIDDEN: return "Опущена";
            case HITTED: return "Вражена";
            case SHOWING: return "Підіймається";
            case SHOWN: return "Піднята";
            case SHOWN_1: return "Піднята світлова";
            case SHOWN_2: return "Піднята інфрачервона";
            case SHOWN_3: return "Піднята гармата";
            case SHOWN_4: return "Піднята кулемет";
            case SHOWN_5: return "Піднята тест";
            case HIDING: return "Опускання";
            case SHOWING_TIMEOUT: return "Таймаут піднімання";
            case HIDDING_TIMEOUT: return "Таймаут опускання";
            case DISABLED: return "Відключена";
            case LOW_BATARY: return "Батарея розяджена";
            default: return "Опущена";
        }
    }
}
