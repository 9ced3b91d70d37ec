/*
 * Maps a truck's states to single-byte codes and back, and to Ukrainian display labels. getValue
 * and getState are inverse tables for each state except STOP, which has no code of its own.
 * isMoving reports only the four directional travel states as moving. There are two label methods:
 * a full text, and a shorter one for table cells.
 */
package bo;

public enum TruckState {
    RIGHT_POSITION,
    LEFT_POSITION,
    STOP,
    MANUAL_STOP,
    MOVING_RIGHT_DOWN,
    MOVING_LEFT_DOWN,
    MOVING_RIGHT_UP,
    MOVING_LEFT_UP,
    MOVING_RIGHT_TIMEOUT,
    MOVING_LEFT_TIMEOUT;


    /**
     * Returns the byte code for this state, the same numbers that getState matches.
     */
    public byte getValue() {
        switch (this) {
            case MANUAL_STOP:
                return 4;
            case RIGHT_POSITION:
                return 2;
            case LEFT_POSITION:
                return 3;
            case MOVING_RIGHT_DOWN:
                return 8;
            case MOVING_LEFT_DOWN:
                return 9;
            case MOVING_RIGHT_UP:
                // As signed bytes, -120 and -119 are 0x88 and 0x89, which are the down codes 8 and
                // 9 with the top bit set.
                return -120;
            case MOVING_LEFT_UP:
                return -119;
            case MOVING_RIGHT_TIMEOUT:
                return 5;
            case MOVING_LEFT_TIMEOUT:
                return 6;


            // Only STOP reaches this default, so it shares code 4 with MANUAL_STOP. As a result,
            // getState(getValue()) on STOP returns MANUAL_STOP instead of STOP.
            default:
                return 4;
        }
    }

    public boolean isMoving() {
        switch (this) {


            // The default falls through into the MANUAL_STOP branch. STOP, both positions and both
            // timeout states therefore all count as not moving.
            default:
            case MANUAL_STOP:
                return false;
            case MOVING_RIGHT_DOWN:
                return true;
            case MOVING_LEFT_DOWN:
                return true;
            case MOVING_RIGHT_UP:
                return true;
            case MOVING_LEFT_UP:
                return true;


        }
    }

    /**
     * Decodes a received byte by matching it exactly against the codes that getValue produces.
     */
    public static TruckState getState(byte value) {
        switch (value) {
            case 2:
                return RIGHT_POSITION;
            case 3:
                return LEFT_POSITION;
            case 4:
                return MANUAL_STOP;
            case 5:
                return MOVING_RIGHT_TIMEOUT;
            case 6:
                return MOVING_LEFT_TIMEOUT;
            case 8:
                return MOVING_RIGHT_DOWN;
            case 9:
                return MOVING_LEFT_DOWN;
            case -120:
                return MOVING_RIGHT_UP;
            case -119:
                return MOVING_LEFT_UP;


            // Any byte without a case, such as 0, 1 or 7, comes back as STOP rather than throwing
            // an error.
            default:
                return STOP;
        }
    }


    public String getLocalisedString() {
        switch (this) {
            case MANUAL_STOP:
                return "Зупинений оператором";
            case RIGHT_POSITION:
                return "Стїть з права";
            case LEFT_POSITION:
                return "Стоїть з ліва";
            case MOVING_RIGHT_DOWN:
                return "Рух в право з опущеною мішенью";
            case MOVING_LEFT_DOWN:
                return "Рух в ліво з опущеною мішенью";
            case MOVING_RIGHT_UP:
                return "Рух в право з піднятою мішенью";
            case MOVING_LEFT_UP:
                return "Рух в ліво з піднятою мішенью";
            case MOVING_RIGHT_TIMEOUT:
                return "Таймаут руху в право";
            case MOVING_LEFT_TIMEOUT:
                return "Таймайт руху в ліво";


            default:
                return "Зупинений";
        }
    }

    /**
     * Up and down travel in the same direction share one label here. Only the full-text method
     * tells them apart.
     */
    public String getLocalisedStringForTable() {
        switch (this) {
            case MANUAL_STOP:
                return "Зуп. оператором";
            case RIGHT_POSITION:
                return "Стїть з права";
            case LEFT_POSITION:
                return "Стоїть з ліва";
            case MOVING_RIGHT_DOWN:
                return "Рух в право";
            case MOVING_LEFT_DOWN:
                return "Рух в ліво";
            case MOVING_RIGHT_UP:
                return "Рух в право";
            case MOVING_LEFT_UP:
                return "Рух в ліво";
            case MOVING_RIGHT_TIMEOUT:
                return "Таймайт право";
            case MOVING_LEFT_TIMEOUT:
                return "Таймайт ліво";


            default:
                return "Зупинений";
        }
    }

}
