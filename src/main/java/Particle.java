import javax.microedition.lcdui.Graphics;

/**
 * One spark of the daily result screen. Spawned at a point, it rises for a few frames while its
 * animation slot on sprites[1] plays, then is ready to be spawned again.
 */
final class Particle {
    private final int flags;
    private final int slot;
    boolean ready = true;
    private int x;
    private int y;
    private int rise;
    private int life;

    // kind 0..3 mirrors the spark: bit 0 horizontally, bit 1 vertically.
    Particle(int kind, int slot) {
        this.flags = kind;
        this.slot = slot;
    }

    void spawn(int x, int y, boolean big) {
        this.x = x;
        this.y = y;
        // A big spark rises 2 px a frame for 12 frames (24 px). A small one rises 1 px for 8
        // frames (8 px).
        rise = big ? 2 : 1;
        life = big ? 12 : 8;
        ready = false;
    }

    void update() {
        // A ready particle neither moves nor draws until spawn is called again.
        if (ready) {
            return;
        }
        y -= rise;
        if (--life <= 0) {
            ready = true;
        }
    }

    void draw(Graphics g) {
        if (!ready) {
            GameCanvas.sprites[1].paintAnimationSlot(g, slot, x, y, flags, 0, 0);
        }
    }
}
