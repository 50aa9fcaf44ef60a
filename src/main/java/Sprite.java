import javax.microedition.lcdui.Graphics;

public final class Sprite {

    public byte kind;
    public short posX;
    public short posY;
    public short lastX;
    public short lastY;
    public short baseX;
    public short baseY;
    public byte lastFrame;
    public byte state;
    public byte animId;
    public byte dir;
    public short step;
    public long timestamp;
    public boolean finished;

    public Sprite(int AVATA, int sheet, int seq, int x, int y, int lastframe) {
        initialize(AVATA, sheet, seq, x, y, lastframe);
    }

    public final void resetTimer() {
        timestamp = System.currentTimeMillis();
        finished = false;
    }

    public final void finish() {
        finished = true;
    }

    public final void setFrame(int seq, int x, int y) {
        state = (byte) seq;
        step = (byte) 0;
        boolean loop = false;
        byte flags = SpriteCache.seqFlags[animId][seq];
        if ((flags & 0x20) != 0) {
            loop = true;
        }
        posX = (short) (x + SpriteCache.seqOrigins[animId][seq << 1]);
        posY = (short) (y + SpriteCache.seqOrigins[animId][(seq << 1) + 1]);
        if (SpriteCache.seqLength[animId][seq] > 0) {
            if (loop) {
                // start at the last frame, accumulating all deltas
                dir = -1;
                for (int i = 0; i < SpriteCache.seqLength[animId][seq]; i++) {
                    posX += SpriteCache.seqDeltas[animId][seq][i][0];
                    posY += SpriteCache.seqDeltas[animId][seq][i][1];
                }
                lastFrame = (byte) (SpriteCache.seqLength[animId][seq] - 1);
            } else {
                dir = 1;
                lastFrame = (byte) 0;
                posX += SpriteCache.seqDeltas[animId][seq][0][0];
                posY += SpriteCache.seqDeltas[animId][seq][0][1];
            }
        }
        lastX = posX;
        lastY = posY;
        baseX = posX;
        baseY = posY;
    }

    private void initialize(int AVATA, int sheet, int frame, int x, int y, int flags) {
        animId = (byte) sheet;
        finished = true;
        step = 0;
        kind = (byte) flags;
        posX = (short) x;
        posY = (short) y;
        setFrame(frame, posX, posY);
    }

    private final void exportState() {
        SpriteCache.startX = lastX;
        SpriteCache.startY = lastY;
        SpriteCache.currentX = posX;
        SpriteCache.currentY = posY;
        SpriteCache.originX = baseX;
        SpriteCache.originY = baseY;
        SpriteCache.currentFrame = lastFrame;
        SpriteCache.sequenceIndex = state;
        SpriteCache.activeSheet = animId;
        SpriteCache.frameStartTime = timestamp;
        SpriteCache.direction = dir;
        SpriteCache.wrapCount = step;
        SpriteCache.animationDone = finished;
    }

    private final void importState() {
        lastX = SpriteCache.startX;
        lastY = SpriteCache.startY;
        posX = SpriteCache.currentX;
        posY = SpriteCache.currentY;
        baseX = SpriteCache.originX;
        baseY = SpriteCache.originY;
        lastFrame = SpriteCache.currentFrame;
        timestamp = SpriteCache.frameStartTime;
        dir = SpriteCache.direction;
        step = SpriteCache.wrapCount;
        finished = SpriteCache.animationDone;
    }

    public final void update() {
        exportState();
        SpriteCache.updateAnimation();
        importState();
    }

    public final void paint(Graphics g) {
        SpriteCache.drawSequenceFrame(animId, state, lastFrame, posX, posY, g);
    }

}
