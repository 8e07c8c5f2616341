/**
 * A body's kind id and size: sizeCode() >> 12 is a circle's radius in px.
 */
public final class BodyDescriptor {

    private int kind;
    private int sizeCode;

    BodyDescriptor(int kind, int sizeCode) {
        this.kind = kind;
        // 0 for polygons; a 12 px circle has 12 << 12 = 49152.
        this.sizeCode = sizeCode;
    }

    public int kind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public int sizeCode() {
        return sizeCode;
    }
}
