import javax.microedition.lcdui.Graphics;

public final class FloatingText {
    private static byte KIND_DAMAGE = 0;
    private static byte KIND_HEAL = 1;
    public static byte KIND_TEXT = 2;
    private LevelLoader owner;
    public byte state;
    private byte remaining;
    private byte totalSteps;
    private int value;
    private int digitCount;
    private int kind;
    private String text;
    private short slot;
    private int offsetY;
    private int startX;
    private int path;
    private int pathOffset;
    private short step;
    private short position;
    private int pathLength;
    private AnimationPlayer grid;

    public FloatingText(LevelLoader owner) {
        this.owner = owner;
        this.state = 0;
        this.grid = this.owner.tileBuffer;
    }

    public final void startNumber(int slot, int number, int kind) {
        this.state = 1;
        this.slot = (short) slot;
        this.kind = kind;
        this.offsetY = 0;
        if (kind == KIND_DAMAGE || kind == KIND_HEAL) {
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

    public final void startText(int slot, String text, int kind) {
        this.state = 1;
        this.slot = (short) slot;
        this.kind = kind;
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

    public final void startPath(short kind, int action, int x, int y) {
        this.state = 2;
        this.kind = 160;
        this.slot = -1;
        this.path = this.grid.resourceIndex((short) 160);
        this.pathOffset = this.grid.actionIndex(this.path, action);
        this.pathLength = this.grid.actionFrameCount(this.path, this.pathOffset);
        this.step = 0;
        this.position = 0;
        this.startX = x;
        this.offsetY = y;
    }

    public final void update() {
        if (this.state == 1) {
            if (this.remaining == 0) {
                this.state = 0;
            } else {
                if (this.kind == KIND_TEXT) {
                    this.offsetY -= 3;
                } else {
                    this.offsetY -= 16 >> this.totalSteps - this.remaining;
                }

                --this.remaining;
            }
        } else if (this.state == 2) {
            ++this.step;
            this.position = this.grid.findFrame(this.path, this.pathOffset, this.step);
            if (this.position >= this.pathLength - 1) {
                this.state = 0;
                this.step = 0;
                this.position = 0;
            }
        }
    }

    public final void draw(Graphics g, int camX, int camY) {
        if (this.state == 1) {
            if (this.kind != KIND_DAMAGE && this.kind != KIND_HEAL) {
                if (this.kind == KIND_TEXT) {
                    g.setClip(0, 0, 360, 360);
                    RenderUtil.drawOutlinedString(
                     g, this.text, 
                     this.owner.objects[this.slot].posX - camX, 
                     this.owner.objects[this.slot].posY - camY - this.owner.objects[this.slot].timer
                      - 2 + this.offsetY, 17, 16777215, 0
                    );
                }
            } else if (ImageBank.images[BattleScreen.damageDigitsImage] == null) {
                g.setClip(0, 0, 360, 360);
                g.setColor(16711680);
                g.drawString(
                 String.valueOf(this.value), 
                 this.owner.objects[this.slot].posX - camX, 
                 this.owner.objects[this.slot].posY - camY - this.owner.objects[this.slot].timer
                  - 2 + this.offsetY, 33
                );
            } else if (this.value >= 0) {
                if (this.kind == KIND_DAMAGE) {
                    RenderUtil.drawNumber(
                     g, BattleScreen.damageDigitsImage, this.value, 
                     this.owner.objects[this.slot].posX - camX 
                      - (ImageBank.images[BattleScreen.damageDigitsImage].getWidth() / 10 * this.digitCount >> 1), 
                     this.owner.objects[this.slot].posY - camY - this.owner.objects[this.slot].timer
                      - 2 + this.offsetY, 
                     ImageBank.images[BattleScreen.damageDigitsImage].getWidth() / 10, 0, 0, this.digitCount
                    );
                } else {
                    RenderUtil.drawNumber(
                     g, BattleScreen.healDigitsImage, this.value, 
                     this.owner.objects[this.slot].posX - camX 
                      - (ImageBank.images[BattleScreen.healDigitsImage].getWidth() / 10 * this.digitCount >> 1), 
                     this.owner.objects[this.slot].posY - camY - this.owner.objects[this.slot].timer
                      - 2 + this.offsetY, 
                     ImageBank.images[BattleScreen.healDigitsImage].getWidth() / 10, 0, 0, this.digitCount
                    );
                }
            }
        } else if (this.state == 2) {
            this.grid.drawFrame(g, this.startX - camX, this.offsetY - camY, this.path, this.pathOffset, this.position);
        }
    }
}
