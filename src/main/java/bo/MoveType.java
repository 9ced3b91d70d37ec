/*
 * Maps five movement commands to the one-byte codes 0x09 to 0x0D and back, so getValue and getType
 * are inverses on those codes.
 */
package bo;

public enum MoveType {
    RIGHT_UP,
    RIGHT_DOWN,
    LEFT_UP,
    LEFT_DOWN,
    STOP;

    public byte getValue() {
        switch (this) {
            case RIGHT_UP:
                return 0x09;
            case RIGHT_DOWN:
                return 0x0A;
            case LEFT_UP:
                return 0x0B;
            case LEFT_DOWN:
                return 0x0C;
            default:
                return 0x0D;
        }
    }

    /**
     * Any byte outside 0x09 to 0x0C, unknown values included, decodes to STOP, the same result as
     * 0x0D.
     */
    public static MoveType getType(byte value) {
        switch (value) {
            case 0x09:
                return RIGHT_UP;
            case 0x0A:
                return RIGHT_DOWN;
            case 0x0B:
                return LEFT_UP;
            case 0x0C:
                return LEFT_DOWN;
            default:
                return STOP;
        }
    }

}
