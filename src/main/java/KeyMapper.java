import javax.microedition.lcdui.Canvas;

public final class KeyMapper {

    // Maps device key codes to the game's internal key values
    public static int map(int key) {
        switch (key) {
            case -1:
            case Canvas.KEY_NUM2:
                return 2;   // up / 2

            case -2:
            case Canvas.KEY_NUM8:
                return 8;   // down / 8

            case -3:
            case Canvas.KEY_NUM4:
                return 4;   // left / 4

            case -4:
            case Canvas.KEY_NUM6:
                return 6;   // right / 6

            case -5:
            case Canvas.KEY_NUM5:
                return 5;   // select / 5

            case -6:
                return 10;  // left soft key

            case -7:
                return 11;  // right soft key

            case Canvas.KEY_STAR:
                return 7;   // *

            case Canvas.KEY_POUND:
                return 9;   // #

            case Canvas.KEY_NUM7:
                return 1;   // 7

            case Canvas.KEY_NUM9:
                return 3;   // 9

            default:
                return key;
        }
    }

}
