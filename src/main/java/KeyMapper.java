public final class KeyMapper {

    // Maps device key codes to the game's internal key values
    public static int map(int key) {
        switch (key) {
            case -1:
            case 50:
                return 2;   // up / 2

            case -2:
            case 56:
                return 8;   // down / 8

            case -3:
            case 52:
                return 4;   // left / 4

            case -4:
            case 54:
                return 6;   // right / 6

            case -5:
            case 53:
                return 5;   // select / 5

            case -6:
                return 10;  // left soft key

            case -7:
                return 11;  // right soft key

            case 42:
                return 7;   // *

            case 35:
                return 9;   // #

            case 55:
                return 1;   // 7

            case 57:
                return 3;   // 9

            default:
                return key;
        }
    }

}
