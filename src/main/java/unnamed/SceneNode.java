/*
 * Queued scene effects are built through the static factories, each filling only the fields its
 * kind reads, and are then run through draw, which paints for some kinds and changes the target
 * BattleUnit for others. phase is the frame or step counter that draw reads, while layer, anchorX,
 * anchorY, dx and dy are only set in this class and never read here. Kind 7 reads action, level,
 * mode and value, which no factory here sets, so they must be filled in before draw runs on such a
 * node.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Each node is one queued scene effect; kind picks how draw reads the other fields: 0 draws a
 * lightSprite frame, 2 calls setActionFrames, 3 draws text, 5 changes hp and mp, 6 applies or
 * removes a stat, 7 records a stat change in the target's effects.
 */
public final class SceneNode {
    public byte kind;
    public Object target;
    /**
     * Holds frame indices for kinds 0 and 2, indexed by phase; kinds 3 and 5 to 7 get fixed zero
     * arrays from the constructor.
     */
    public byte[] effects;
    public int layer;
    public SkillTemplate action;
    /**
     * Stack count subtracted per stat row when a kind 7 node removes an effect.
     */
    public int value;
    public int level;
    /**
     * For kind 7, 0 applies or replaces the action at level, and any other value removes it.
     */
    public int mode;
    /**
     * RGB fill and text colour for kind 3; for kind 6 a signed skill id.
     */
    public int colour;
    public int x;
    public int y;
    public int anchorX;
    public int anchorY;
    /**
     * Per-frame step toward the anchor, set by createAnimation and createText.
     */
    public int dx;
    public int dy;
    public int phase = 0;
    public byte flags = 0;
    private int width;
    private int height;
    /**
     * Largest frame width and height among the animation's lightSprite frames, found in
     * createAnimation.
     */
    private int maxWidth;
    private int maxHeight;
    private byte alignX;
    private byte alignY;
    private int hpChange;
    private int mpChange;
    private int status;
    /**
     * Stored by createAnimation; draw does not read it.
     */
    public boolean frozen;

    public SceneNode(byte kind) {
        this.kind = kind;
        // Kind 3 gets thirteen zero bytes and kinds 5 to 7 a single zero byte; kinds 0 and 2 leave
        // effects null until a factory assigns the frame array.
        switch (kind) {
            case 0:
                return;
            case 2:
                return;
            case 3:
                effects = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                return;
            case 5:
            case 6:
            case 7:
                effects = new byte[]{0};
                break;
            default:
                break;
        }
    }

    /**
     * Only kinds 0 and 3 paint. Kinds 2, 5, 6 and 7 change the target BattleUnit, and each call to
     * draw repeats that change.
     */
    public final void draw(Graphics graphics) {
        switch (kind) {
            case 0:
                {
                    // Centres the widest frame on the given width, then shifts to the chosen edge:
                    // with width 40, maxWidth 20 and x 100, drawX is 110, and alignX 2 makes it
                    // 130 with a RIGHT anchor. An alignX other than 1, 2 or 4 adds no horizontal
                    // anchor bit.
                    int drawX = x + (width - maxWidth) / 2;
                    int drawY = y;
                    int anchor = 0;
                    if (alignX == 1) {
                        anchor = Graphics.LEFT;
                    } else if (alignX == 2) {
                        anchor = Graphics.RIGHT;
                        drawX += maxWidth;
                    } else if (alignX == 4) {
                        anchor = Graphics.HCENTER;
                        drawX += maxWidth / 2;
                    }
                    // alignY 16 lifts the frame by its height with a TOP anchor, 32 keeps y as the
                    // bottom edge, and 64 lifts it by half the height with VCENTER.
                    if (alignY == 16) {
                        anchor |= Graphics.TOP;
                        drawY -= height;
                    } else if (alignY == 32) {
                        anchor |= Graphics.BOTTOM;
                    } else if (alignY == 64) {
                        anchor |= Graphics.VCENTER;
                        drawY -= height / 2;
                    }
                    // phase must stay below the frame array length, or the lookup throws.
                    MainCanvas.lightSprite.drawFrame(graphics, effects[phase], drawX, drawY, anchor);
                    return;
                }
            // Sets the target's action frames from the entry at the current phase; target must be
            // a BattleUnit.
            case 2:
                {
                    ((BattleUnit) target).setActionFrames(effects[phase]);
                    return;
                }
            case 3:
                {
                    String text = (String) target;
                    // Phase 0 only fills a backing rectangle that is one iconSprites frame 31 wide
                    // per character and one frame high; the text itself appears from phase 1.
                    if (phase < 1) {
                        graphics.setColor(colour);
                        graphics.fillRect(x, y, text.length() * MainCanvas.iconSprites.getFrameWidth(31),
                                MainCanvas.iconSprites.getFrameHeight(31));
                        return;
                    }
                    // This one string is drawn with drawText at anchor 20, TOP with LEFT, instead
                    // of being wrapped.
                    if (text.equals("躲闪")) {
                        MainCanvas.drawText(graphics, "躲闪", x, y, 20, colour);
                        return;
                    }
                    // Phases 1 to 6 pass 3 to drawWrapped, and later phases pass 4.
                    if (phase <= 6) {
                        Display2.drawWrapped(text, graphics, x, y, 3, 20, colour);
                        return;
                    }
                    Display2.drawWrapped(text, graphics, x, y, 4, 20, colour);
                    return;
                }
            case 5:
                {
                    BattleUnit unit;
                    // A null target makes the node do nothing.
                    if ((unit = (BattleUnit) target) != null) {
                        // hpChange and mpChange are added, with negative values lowering. hp is
                        // clamped to 0..getStat(13) and mp to 0..getStat(14); for example hp 30
                        // with hpChange -50 ends at 0.
                        if (hpChange != 0) {
                            unit.currentHp += hpChange;
                            if (unit.currentHp > unit.getStat(13)) {
                                unit.currentHp = unit.getStat(13);
                            }
                            if (unit.currentHp < 0) {
                                unit.currentHp = 0;
                            }
                        }
                        if (mpChange != 0) {
                            unit.currentMp += mpChange;
                            if (unit.currentMp > unit.getStat(14)) {
                                unit.currentMp = unit.getStat(14);
                            }
                            if (unit.currentMp < 0) {
                                unit.currentMp = 0;
                            }
                        }
                        // reset runs only when a living target reaches 0 hp, so it never runs
                        // twice. The revive below comes after it, so status 2 wins even when this
                        // change emptied hp.
                        if (!unit.dead && unit.currentHp == 0) {
                            unit.reset();
                        }
                        // status 2 revives the target
                        if (status == 2) {
                            unit.dead = false;
                            unit.visible = true;
                            unit.setFrameSetIndex(0, true);
                        }
                        // Zero or negative coordinates keep the unit where it is; positive ones
                        // are cast to short and move it.
                        if (x > 0) {
                            unit.posX = (short) x;
                        }
                        if (y > 0) {
                            unit.posY = (short) y;
                            return;
                        }
                    }
                    break;
                }
            case 6:
                {
                    BattleUnit unit = (BattleUnit) target;
                    // a negative colour value removes the action's effect, a positive one applies it
                    if (colour < 0) {
                        // Colour -12 removes the skill with id 12; colour 0 takes the add branch
                        // with id 0.
                        unit.removeSkill(SkillTemplate.get(-colour));
                        return;
                    }
                    unit.addSkill(SkillTemplate.get(colour));
                    return;
                }
            case 7:
                {
                    BattleUnit unit = (BattleUnit) target;
                    // Finds the first effects entry whose id matches the action. entry keeps the
                    // last element examined, but it is read only on removal after a match, when it
                    // holds the matched id and level pair.
                    int index = -1;
                    int[] entry = null;
                    for (int i = 0; i < unit.effects.size(); i++) {
                        if ((entry = (int[]) unit.effects.elementAt(i))[0] == action.id) {
                            index = i;
                            break;
                        }
                    }
                    // Applying replaces an existing entry's level rather than adding a second
                    // entry for the same id.
                    if (mode == 0) {
                        if (index == -1) {
                            unit.effects.addElement(new int[]{action.id, level});
                        } else {
                            unit.effects.setElementAt(new int[]{action.id, level}, index);
                        }
                    } else if (index != -1) {
                        unit.effects.removeElementAt(index);
                    }
                    // With locked 1 the list still changes, but hp and mp are left alone. A removal that
                    // finds no entry changes nothing.
                    if (unit.locked != 1 && (mode == 0 || index != -1)) {
                        short[][] statEffects;
                        if (mode == 0) {
                            // Applying takes the rows for the new level; removing takes those for
                            // the level stored in the entry being removed.
                            statEffects = SkillTemplate.getLevelEffects(action, level);
                        } else {
                            statEffects = SkillTemplate.getLevelEffects(action, entry[1]);
                        }
                        for (int i = 0; i < statEffects.length; i++) {
                            // Only rows of type 0 with operation 0, stat 23 or 24 and extra 0
                            // change anything; every other row is skipped.
                            switch (statEffects[i][0]) {
                                case 0:
                                    {
                                        short amount = statEffects[i][2];
                                        short operation = statEffects[i][3];
                                        short stat = statEffects[i][1];
                                        short extra = statEffects[i][4];
                                        switch (operation) {
                                            case 0:
                                                {
                                                    if (stat != 23 && stat != 24 || extra != 0) {
                                                        continue;
                                                    }
                                                    // When applying, the count comes from the unit's
                                                    // slot for this action: if the decoded item[1] is
                                                    // below bonus[1], the count becomes item[1] plus
                                                    // one, and otherwise it is 1. For item[1] 2 and
                                                    // bonus[1] 5 the count is 3.
                                                    int count = 1;
                                                    if (mode == 0) {
                                                        int[] slot = unit.findSlot(action.id, level);
                                                        int[] item = BattleUnit.decodeValue(unit.slotValues[slot[0]][slot[1]]);
                                                        int[] bonus = BattleUnit.decodeSlot(unit.slotKeys[slot[0]][slot[1]]);
                                                        if (item[1] < bonus[1]) {
                                                            count = ++item[1];
                                                        }
                                                    } else {
                                                        count = value;
                                                    }
                                                    // Stat 23 moves currentHp and stat 24 moves
                                                    // currentMp. Applying adds amount times count and
                                                    // removing subtracts it, with no clamping, so amount
                                                    // 10 and count 3 give plus or minus 30.
                                                    if (stat == 23) {
                                                        if (mode == 0) {
                                                            unit.currentHp += amount * count;
                                                            continue;
                                                        }
                                                        unit.currentHp -= amount * count;
                                                        continue;
                                                    }
                                                    if (stat == 24) {
                                                        if (mode == 0) {
                                                            unit.currentMp += amount * count;
                                                            continue;
                                                        }
                                                        unit.currentMp -= amount * count;
                                                    }
                                                    continue;
                                                }
                                            default:
                                                continue;
                                        }
                                    }
                                default:
                                    break;
                            }
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Builds a kind 0 animation node from lightSprite frame indices.
     */
    public static SceneNode createAnimation(byte[] frames, int layer, BattleUnit owner, int x, int y, int anchorX,
            int anchorY, int width, int height, byte alignX, byte alignY, boolean frozen) {
        SceneNode node = new SceneNode((byte) 0);
        node.effects = frames;
        node.layer = layer;
        node.x = x;
        node.y = y;
        node.alignX = alignX;
        node.alignY = alignY;
        node.width = width;
        node.height = height;
        node.target = owner;
        node.frozen = frozen;
        // With an anchor, dx and dy split the distance to it evenly over the frames, truncated
        // toward zero: x 100, anchorX 40 and 5 frames give dx -12. frames must then be non-empty.
        if (anchorX != 0 || anchorY != 0) {
            node.anchorX = anchorX;
            node.anchorY = anchorY;
            int distanceX = -(node.x - node.anchorX);
            int distanceY = -(node.y - node.anchorY);
            node.dx = distanceX / node.effects.length;
            node.dy = distanceY / node.effects.length;
        }
        // Both start at 0 and grow to the largest frame sizes; draw centres on maxWidth.
        node.maxWidth = 0;
        node.maxHeight = 0;
        for (int i = 0; i < frames.length; i++) {
            if (MainCanvas.lightSprite.getWidth(frames[i]) > node.maxWidth) {
                node.maxWidth = MainCanvas.lightSprite.getWidth(frames[i]);
            }
            if (MainCanvas.lightSprite.getHeight(frames[i]) > node.maxHeight) {
                node.maxHeight = MainCanvas.lightSprite.getHeight(frames[i]);
            }
        }
        return node;
    }

    /**
     * Builds a kind 5 node; hpChange and mpChange are signed deltas, and status 2 revives.
     */
    public static SceneNode createMotion(Object target, int layer, int hpChange, int mpChange, int status, int x,
            int y) {
        SceneNode node = new SceneNode((byte) 5);
        node.layer = layer;
        node.target = target;
        node.hpChange = hpChange;
        node.mpChange = mpChange;
        node.status = status;
        node.x = x;
        node.y = y;
        return node;
    }

    /**
     * Builds a kind 2 node that feeds the target the frame index for the current phase.
     */
    public static SceneNode createPose(Object target, int layer, byte[] effects) {
        SceneNode node = new SceneNode((byte) 2);
        node.effects = effects;
        node.target = target;
        node.layer = layer;
        return node;
    }

    /**
     * Builds a kind 3 text node; a non-zero anchor also sets a fixed step of -2 on both axes.
     */
    public static SceneNode createText(String text, int layer, int x, int y, int anchorX, int anchorY,
            int colour) {
        SceneNode node = new SceneNode((byte) 3);
        node.target = text;
        node.layer = layer;
        node.x = x;
        node.y = y;
        node.colour = colour;
        if (anchorX != 0 || anchorY != 0) {
            node.anchorX = anchorX;
            node.anchorY = anchorY;
            node.dx = -2;
            node.dy = -2;
        }
        return node;
    }

    public static SceneNode createNumber(int amount, int layer, int type, BattleUnit target, boolean critical,
            SkillTemplate action) {
        // type 1 always uses damageColors[5]. Negative amounts from a kind-0 action with flags[0]
        // in 9..13 use tierColors[0..4], and other negative amounts use damageColors[2]. Critical
        // hits use [1] and the rest use [3].
        int colour;
        if (type == 1) {
            colour = BattleUnit.damageColors[5];
        } else if (amount < 0) {
            if (action != null && action.kind == 0) {
                int tier;
                if ((tier = action.flags[0] - 9) >= 0 && tier <= 4) {
                    colour = SkillTemplate.tierColors[tier];
                } else {
                    colour = BattleUnit.damageColors[2];
                }
            } else {
                colour = BattleUnit.damageColors[2];
            }
        } else if (critical) {
            colour = BattleUnit.damageColors[1];
        } else {
            colour = BattleUnit.damageColors[3];
        }
        // The text starts at the target's horizontal centre and top edge, and its anchor sits 24
        // left of the target and 25 above its top: posX 100 and width 32 give x 116 and anchorX
        // 76.
        return createText(String.valueOf(amount), layer, target.posX + target.getWidth() / 2,
                target.posY - target.getHeight(), target.posX - 24, target.posY - target.getHeight() - 25, colour);
    }
}
