/*
 * Animated sprite whose frame data lives in SpriteCache tables indexed by animId and sequence.
 * setSequence places it from the sequence origin and per-frame deltas; update copies its fields
 * into SpriteCache's static fields, lets updateAnimation advance them, and copies the results
 * back; paint draws the current frame. Because the state passes through shared statics, updates of
 * different sprites must not overlap.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {

    public byte layer;
    public short posX;
    public short posY;
    public short lastX;
    public short lastY;
    public short baseX;
    public short baseY;
    public byte currentFrame;
    public byte sequence;
    public byte animId;
    public byte dir;
    public short wrapCount;
    public long timestamp;
    public boolean finished;

    public Sprite(int unused, int sheet, int seq, int x, int y, int layer) {
        initialize(unused, sheet, seq, x, y, layer);
    }

    public final void resetTimer() {
        timestamp = System.currentTimeMillis();
        finished = false;
    }

    public final void finish() {
        finished = true;
    }

    /**
     * Positions are sums into shorts, so results must stay within -32768 to 32767.
     */
    public final void setSequence(int seq, int x, int y) {
        sequence = (byte) seq;
        wrapCount = 0;
        boolean reversed = false;
        byte flags = SpriteCache.seqFlags[animId][seq];
        if ((flags & 0x20) != 0) {
            reversed = true;
        }
        // Origins are stored as interleaved x,y pairs: sequence 2 reads indices 4 and 5.
        posX = (short) (x + SpriteCache.seqOrigins[animId][seq << 1]);
        posY = (short) (y + SpriteCache.seqOrigins[animId][(seq << 1) + 1]);
        if (SpriteCache.seqLength[animId][seq] > 0) {
            if (reversed) {
                // start at the last frame, accumulating all deltas
                dir = -1;
                for (int i = 0; i < SpriteCache.seqLength[animId][seq]; i++) {
                    posX += SpriteCache.seqDeltas[animId][seq][i][0];
                    posY += SpriteCache.seqDeltas[animId][seq][i][1];
                }
                currentFrame = (byte) (SpriteCache.seqLength[animId][seq] - 1);
            } else {
                dir = 1;
                currentFrame = 0;
                posX += SpriteCache.seqDeltas[animId][seq][0][0];
                posY += SpriteCache.seqDeltas[animId][seq][0][1];
            }
        }
        // All three position pairs start equal, giving updateAnimation a common reference.
        lastX = posX;
        lastY = posY;
        baseX = posX;
        baseY = posY;
    }

    private void initialize(int unused, int sheet, int seq, int x, int y, int layer) {
        animId = (byte) sheet;
        // A new sprite starts finished, so it stays still until resetTimer clears the flag.
        finished = true;
        wrapCount = 0;
        this.layer = (byte) layer;
        posX = (short) x;
        posY = (short) y;
        setSequence(seq, posX, posY);
    }

    private final void exportState() {
        SpriteCache.startX = lastX;
        SpriteCache.startY = lastY;
        SpriteCache.currentX = posX;
        SpriteCache.currentY = posY;
        SpriteCache.originX = baseX;
        SpriteCache.originY = baseY;
        SpriteCache.currentFrame = currentFrame;
        SpriteCache.sequenceIndex = sequence;
        SpriteCache.activeSheet = animId;
        SpriteCache.frameStartTime = timestamp;
        SpriteCache.direction = dir;
        SpriteCache.wrapCount = wrapCount;
        SpriteCache.animationDone = finished;
    }

    /**
     * sequence and animId are exported but not read back, so updateAnimation cannot change them.
     */
    private final void importState() {
        lastX = SpriteCache.startX;
        lastY = SpriteCache.startY;
        posX = SpriteCache.currentX;
        posY = SpriteCache.currentY;
        baseX = SpriteCache.originX;
        baseY = SpriteCache.originY;
        currentFrame = SpriteCache.currentFrame;
        timestamp = SpriteCache.frameStartTime;
        dir = SpriteCache.direction;
        wrapCount = SpriteCache.wrapCount;
        finished = SpriteCache.animationDone;
    }

    public final void update() {
        exportState();
        SpriteCache.updateAnimation();
        importState();
    }

    public final void paint(Graphics g) {
        SpriteCache.drawSequenceFrame(animId, sequence, currentFrame, posX, posY, g);
    }

}
