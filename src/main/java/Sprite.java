/*
 * Animates one sprite on a SpriteFont sheet from a 24.8 fixed-point position. frameTick picks the
 * mode: 0 or more plays animation animId frame by frame, a negative value with animId 0 or more
 * draws animId as a frame image, and otherwise frameIndex draws a single cell. paint and getBounds
 * make the same mode choice, while update and updateWithLoop advance only the animated mode.
 */
import javax.microedition.lcdui.Graphics;

final class Sprite {
    int posX;
    int posY;
    SpriteFont sheet;
    int animId;
    int frameIndex;
    int frameTick;
    /**
     * Filled in place by getBounds, so callers get this same array back each time.
     */
    int[] bounds;

    Sprite() {
        bounds = new int[4];
    }

    Sprite(SpriteFont sheet) {
        posX = 0;
        posY = 0;
        this.sheet = sheet;
        bounds = new int[4];
    }

    final void setSheet(SpriteFont sheet) {
        this.sheet = sheet;
        animId = 0;
        frameIndex = 0;
        frameTick = 0;
    }

    final void setAnimation(int anim) {
        if (anim < 0 || anim >= sheet.animStart.length - 1) {
            return;
        }
        // Requesting the running animation keeps its current frame, so it can be set every tick
        // without restarting.
        if (anim == animId) {
            return;
        }
        animId = anim;
        frameIndex = 0;
        frameTick = 0;
    }

    final boolean isAnimationEnd() {
        if (frameIndex != sheet.getAnimFrameCount(animId) - 1) {
            return false;
        }
        int frameTime;
        if ((frameTime = sheet.getAnimFrameTime(animId, frameIndex)) == 0) {
            return true;
        }
        // The last frame counts as finished once its tick reaches the frame's time value minus
        // one; a value of 0 means it has already ended.
        if (frameTick < frameTime - 1) {
            return false;
        }
        return true;
    }

    final void paint(Graphics graphics) {
        if (sheet == null) {
            return;
        }
        int px, py;
        // Fixed-point 1280 becomes pixel 5.
        px = toPixelX(posX);
        py = toPixelY(posY);
        if (frameTick >= 0) {
            sheet.drawAnimStep(graphics, animId, frameIndex, px, py, 0, 0, 0);
        } else if (animId >= 0) {
            sheet.drawFrameImage(graphics, animId, px, py, 0);
        } else if (frameIndex >= 0) {
            sheet.drawCell(graphics, frameIndex, px, py, 0, 0, 0);
        }
    }

    final void update() {
        if (sheet == null) {
            return;
        } else if (frameTick < 0) {
            return;
        }
        int frameTime;
        // A time value of 0 freezes the animation on this frame; otherwise it is the number of
        // ticks the frame is shown.
        if ((frameTime = sheet.getAnimFrameTime(animId, frameIndex)) == 0) {
            return;
        }
        frameTick++;
        // With a time of 3, tick counts 1 and 2 return here and 3 advances the frame, so it shows
        // for three calls; the last frame wraps to 0.
        if (frameTime > frameTick) {
            return;
        }
        frameTick = 0;
        if (++frameIndex >= sheet.getAnimFrameCount(animId)) {
            frameIndex = 0;
        }
    }

    final void updateWithLoop(int loopAnim) {
        if (sheet == null) {
            return;
        } else if (frameTick < 0) {
            return;
        }
        int frameTime;
        if ((frameTime = sheet.getAnimFrameTime(animId, frameIndex)) == 0) {
            return;
        }
        frameTick++;
        if (frameTime > frameTick) {
            return;
        }
        frameTick = 0;
        if (++frameIndex >= sheet.getAnimFrameCount(animId)) {
            frameIndex = 0;
            // If loopAnim is the current or an invalid animation, setAnimation changes nothing and
            // the animation restarts from frame 0.
            setAnimation(loopAnim);
        }
    }

    final int[] getBounds() {
        if (sheet == null) {
            return bounds;
        }
        if (frameTick >= 0) {
            // Gets the stored fixed-point position, not the pixel values paint passes.
            sheet.computeAnimStepBox(bounds, animId, frameIndex, posX, posY, 0, 0, 0);
        } else if (animId >= 0) {
            sheet.computeRect(bounds, animId, posX, posY, 0);
        } else if (frameIndex >= 0) {
            sheet.computeFrameBox(bounds, frameIndex, posX, posY, 0, 0, 0);
        }
        return bounds;
    }

    // Positions are stored in 24.8 fixed point.
    static final int toPixelX(int fixedX) {
        // The arithmetic shift rounds toward minus infinity, so -1 stays -1.
        return fixedX >> 8;
    }

    static final int toPixelY(int fixedY) {
        return fixedY >> 8;
    }
}
