/*
 * Drives a floating effect owned by a World: either a number or caption rising above a unit, or a
 * one-shot sprite animation at a fixed world point. A start or show call arms it by setting type
 * to 1 or 2. Update advances it once per tick and sets type back to 0 when done. Paint draws the
 * current state relative to the camera. Captions and numbers find their unit through slot as an
 * index into the owner's unit array, so that index must stay valid while type is 1.
 */
import javax.microedition.lcdui.Graphics;

public final class FloatingText {
    private static byte KIND_DAMAGE = 0;
    private static byte KIND_CRITICAL = 1;
    public static byte KIND_TEXT = 2;
    private World owner;
    /**
     * 0 means idle, 1 a rising number or caption tied to a unit slot, and 2 a sprite animation.
     */
    public byte type;
    /**
     * Ticks left; counts down from totalSteps, and the difference between the two sets the
     * shrinking rise for numbers.
     */
    private byte remaining;
    private byte totalSteps;
    private int value;
    private int digitCount;
    private int kind;
    private String text;
    private short slot;
    /**
     * Vertical offset added to the unit's draw position; for type 2 it holds the absolute world y
     * instead.
     */
    private int offsetY;
    private int startX;
    private int resourceIndex;
    private int actionIndex;
    private short frame;
    private short frameIndex;
    private int frameCount;
    private SpriteSet spriteSet;

    public FloatingText(World owner) {
        this.owner = owner;
        this.type = 0;
        this.spriteSet = this.owner.spriteSet;
    }

    /**
     * Arms a rising number. The loop counts decimal digits: 345 becomes 34, then 3, and stops at 3
     * digits, while 0 or any negative value counts as 1 digit.
     */
    public final void start(int slot, int number, int kind) {
        this.type = 1;
        this.slot = (short) slot;
        this.kind = kind;
        this.offsetY = 0;
        if (kind == KIND_DAMAGE || kind == KIND_CRITICAL) {
            this.value = number;
            this.totalSteps = 6;
            for (this.digitCount = 1; number / 10 > 0; ++this.digitCount) {
                number /= 10;
            }
        } else {
            this.totalSteps = 6;
        }

        this.remaining = this.totalSteps;
    }

    public final void show(int slot, String text, int kind) {
        this.type = 1;
        this.slot = (short) slot;
        this.kind = kind;
        // Captions start 10 pixels lower than numbers and rise 3 pixels on each of 14 ticks,
        // ending 32 pixels above the unit's anchor.
        this.offsetY = 10;
        if (kind == KIND_TEXT) {
            this.text = text;
            this.totalSteps = 14;
            this.digitCount = 1;
        } else {
            this.totalSteps = 6;
        }

        this.remaining = this.totalSteps;
    }

    public final void start(short kind, int action, int x, int y) {
        this.type = 2;
        // The kind argument is not read; resource 160 is always played, and only the action and
        // position come from the arguments.
        this.kind = 160;
        this.slot = -1;
        this.resourceIndex = this.spriteSet.resourceIndex((short) 160);
        this.actionIndex = this.spriteSet.actionIndex(this.resourceIndex, action);
        this.frameCount = this.spriteSet.actionFrameCount(this.resourceIndex, this.actionIndex);
        this.frame = 0;
        this.frameIndex = 0;
        this.startX = x;
        this.offsetY = y;
    }

    public final void update() {
        if (this.type == 1) {
            if (this.remaining == 0) {
                this.type = 0;
            } else {
                if (this.kind == KIND_TEXT) {
                    this.offsetY -= 3;
                } else {
                    // Halves the rise each tick: with 6 steps the moves are 16, 8, 4, 2, 1 and 0
                    // pixels, 31 in total, so the number slows as it climbs.
                    this.offsetY -= 16 >> this.totalSteps - this.remaining;
                }

                --this.remaining;
            }
        } else if (this.type == 2) {
            ++this.frame;
            this.frameIndex = this.spriteSet.findFrame(this.resourceIndex, this.actionIndex, this.frame);
            // Ends once the looked-up frame index reaches the action's last index, and clears the
            // counters for the next start.
            if (this.frameIndex >= this.frameCount - 1) {
                this.type = 0;
                this.frame = 0;
                this.frameIndex = 0;
            }
        }
    }

    public final void paint(Graphics g, int camX, int camY) {
        if (this.type == 1) {
            if (this.kind != KIND_DAMAGE && this.kind != KIND_CRITICAL) {
                if (this.kind == KIND_TEXT) {
                    // Resets the clip to a 176 by 220 area, then draws white text centred on the
                    // unit and lifted by the unit's timer value.
                    g.setClip(0, 0, 176, 220);
                    Hud.drawText(
                     g, this.text, 
                     this.owner.units[this.slot].x - camX, 
                     this.owner.units[this.slot].y - camY - this.owner.units[this.slot].timer
                      - 2 + this.offsetY, Graphics.TOP | Graphics.HCENTER, 16777215, 0
                    );
                }
            } else if (Images.images[BattleScreen.damageDigitsImage] == null) {
                // Without the digit strip image, falls back to a red system-font string of the
                // value.
                g.setClip(0, 0, 176, 220);
                g.setColor(16711680);
                g.drawString(
                 String.valueOf(this.value), 
                 this.owner.units[this.slot].x - camX, 
                 this.owner.units[this.slot].y - camY - this.owner.units[this.slot].timer
                  - 2 + this.offsetY, Graphics.BOTTOM | Graphics.HCENTER
                );
            } else if (this.value >= 0) {
                // Reached only for values of zero or more. Each glyph is a tenth of the strip
                // width, and x shifts left by half the number's width to centre it: a 70 pixel
                // strip with 3 digits gives 7 pixel glyphs and a 10 pixel shift.
                if (this.kind == KIND_DAMAGE) {
                    Hud.drawNumber(
                     g, BattleScreen.damageDigitsImage, this.value, 
                     this.owner.units[this.slot].x - camX 
                      - (Images.images[BattleScreen.damageDigitsImage].getWidth() / 10 * this.digitCount >> 1), 
                     this.owner.units[this.slot].y - camY - this.owner.units[this.slot].timer
                      - 2 + this.offsetY, 
                     Images.images[BattleScreen.damageDigitsImage].getWidth() / 10, 0, 0, this.digitCount
                    );
                } else {
                    Hud.drawNumber(
                     g, BattleScreen.damageDigitsImage, this.value, 
                     this.owner.units[this.slot].x - camX 
                      - (Images.images[BattleScreen.damageDigitsImage].getWidth() / 10 * this.digitCount >> 1), 
                     this.owner.units[this.slot].y - camY - this.owner.units[this.slot].timer
                      - 2 + this.offsetY, 
                     Images.images[BattleScreen.damageDigitsImage].getWidth() / 10, 0, 0, this.digitCount
                    );
                }
            }
        } else if (this.type == 2) {
            // Type 2 draws at its stored world point and does not follow any unit.
            this.spriteSet.drawFrame(g, this.startX - camX, this.offsetY - camY, this.resourceIndex, this.actionIndex, this.frameIndex);
        }
    }
}
