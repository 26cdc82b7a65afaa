package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An enemy in battle, drawn from its ActorTemplate and placed in its 1-based battle slot on the
 * right-facing side. The template must not be null: until packet 11/5 brings the real one
 * (MainCanvas sets it by id), a placeholder template is used.
 */
public final class EnemyUnit extends BattleUnit {
    public ActorTemplate template;
    /** Schools, indexes into the element names; -1 = none. */
    public int primaryElement = -1;
    public int secondaryElement = -1;

    public EnemyUnit(ActorTemplate template, int slot) {
        this.template = template;
        this.type = 1;
        this.battleSlot = (byte) slot;
        this.posX = slotX(slot);
        this.posY = slotY();
        setFrameSet(Player.actionFrames[0]);
    }

    /** Dead units draw the "die" sheet, as Player does; then the bars. */
    public void draw(Graphics g) {
        if (dead) {
            MainCanvas.dieSprite.drawFrame(g, frameId, posX, posY, 36);
        } else {
            template.drawPart(g, frameId, posX, posY, 36);
        }
        paint(g);
    }

    public short getWidth() {
        if (dead) {
            return (short) MainCanvas.dieSprite.getWidth(frameId);
        }
        return (short) template.getFrameWidth(frameId);
    }

    public short getHeight() {
        if (dead) {
            return (short) MainCanvas.dieSprite.getHeight(frameId);
        }
        return (short) template.getFrameHeight(frameId);
    }

    public short getSpriteWidth(int spriteType) {
        if (dead) {
            return (short) MainCanvas.dieSprite.getWidth(0);
        }
        return (short) template.getFrameWidth(0);
    }

    public short getSpriteHeight(int spriteType) {
        if (dead) {
            return (short) MainCanvas.dieSprite.getHeight(0);
        }
        return (short) template.getFrameHeight(0);
    }

    public short slotX(int slot) {
        return (short) ((MainCanvas.viewWidth - 168) / 2 + 53 - ((slot - 1) * 24));
    }

    public short slotY() {
        return (short) ((MainCanvas.viewHeight - 208) / 2 + 88 + (12 * (battleSlot - 1)));
    }

    public void setActionFrames(int section) {
        setFrameSetIndex(section, false);
    }

    public void setFrameSetIndex(int section, boolean force) {
        if (force || !dead) {
            setFrameSet(Player.actionFrames[section]);
        }
    }
}
