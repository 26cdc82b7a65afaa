/*
 * Runs one turn-based battle. update() is a per-frame state machine over the state field, and
 * paint() draws the units, the HUD and the menu or panel for the current state; paint also
 * advances effect playback. The player's turn starts at the command wheel (states 0 and 1), may
 * pass through the skill or item list (6 or 7), is checked for seals, cost and targeting in state
 * 2, and may pass through a target picker (11, 12 or 14) before reaching state 3. State 3 either
 * resolves the round locally with resolveRound in mode 0 or sends it with sendPacket and waits in
 * state 10. State 5 turns actionQueue into timed SceneNodes with buildEffectQueue, paint plays
 * them in state 4 until effectQueue is empty and hands back to 5, and 5 then checks the result to
 * start the next turn or open the result screen. setState keeps previousState, which the message
 * state 111 returns to.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleView {
   /**
    * Handed to MainCanvas.backScreen when key 11 opens the chat screen, so that screen has this
    * battle's screen to come back to.
    */
   public Display2 parentScreen;
   /**
    * Reused scratch buffer for the "current/max" texts in paint. Each use clears it with
    * setLength(0) first, so no earlier text leaks into a label.
    */
   private StringBuffer textBuffer = new StringBuffer();
   /**
    * Command code carried from the menus into states 2 and 3: 1 attack, 2 pass, 3 escape, 4 item.
    * A skill is the skill-list row plus 100. In state 6 the same field is the highlighted row,
    * without the 100.
    */
   private int selection;
   /**
    * Skill-list row of the last skill that passed state 2. Opening the skill list starts on it
    * again, and the repeat key (12) rebuilds selection from it.
    */
   private int savedSelection;
   /**
    * True once a skill has been confirmed and false after a plain attack. The repeat key reads it
    * to choose between repeating an attack and repeating the saved skill.
    */
   private boolean skillMode;
   /**
    * Highlighted row of the item list. loadItems keeps it while it is still inside the new list,
    * so reopening the list returns to the same row.
    */
   private int itemIndex;
   /**
    * Highlighted unit in the target states. In state 17 it counts enemies first and then players.
    * The group codes -101 (all allies) and -102 (all enemies) are stored here when a skill hits a
    * whole side.
    */
   private int cursor = 0;
   /**
    * Side code passed with each target: 1 for the player side, 2 for the enemy side, matching what
    * setTarget and player.setTarget expect.
    */
   private int actionType;
   /**
    * Set by the repeat key so that state 2 runs only its checks and then goes straight to state 3
    * without target picking. When a check fails with it set, the message returns to state 0
    * instead of the skill list.
    */
   private boolean pendingConfirm = false;
   /**
    * Last target recorded through setTarget. The repeat key reads this field and the two below it
    * to aim at the same unit or group again.
    */
   private BattleUnit currentTarget;
   private int targetIndex;
   private int targetType;
   /**
    * Parallel arrays: skillNames[i] is the shown label and skillIndexes[i] the row of
    * MainCanvas.player.passiveSkills it came from. Both are rebuilt each time the skill list
    * opens.
    */
   private String[] skillNames;
   private int[] skillIndexes;
   /**
    * Same pairing for the item list: itemIndexes[i] is the position in MainCanvas.player.bag that
    * itemNames[i] describes.
    */
   private String[] itemNames;
   private int[] itemIndexes;
   /**
    * Text for the message state 111. Paint wraps it to the screen width, and it is cleared when a
    * key dismisses the message.
    */
   private String message;
   /**
    * BattleActions for the current round. resolveRound fills it in mode 0; buildEffectQueue turns
    * it into effects and empties it.
    */
   public Vector actionQueue = new Vector();
   /**
    * Timed SceneNodes for playback. Each node's layer is the tick it starts on, and its flags go
    * from 0 (waiting) to 1 (playing) to 2 (finished and removed).
    */
   private Vector effectQueue = new Vector();
   /**
    * Playback clock, reset to 0 by buildEffectQueue and advanced once per paint while state is 4.
    */
   private int effectTick;
   /**
    * Every unit ordered by posY, rebuilt on each paint so that lower units are drawn later and
    * appear in front.
    */
   private BattleUnit[] sortedSprites;
   public Vector playerUnits;
   public Vector enemyUnits;
   /**
    * 0 makes the client resolve rounds itself and keeps each enemy's index equal to its list
    * position. Any other value sends the chosen command with sendPacket and waits for the outcome.
    */
   public int mode;
   /**
    * Shared switch that shows enemy element details, picks the request id and the enemy target
    * encoding in state 3, and turns off the overworld monster handling after a battle.
    */
   public static boolean showEnemyDetails;
   /**
    * Round counter. It is raised each time state 5 finds actionQueue empty and is sent with every
    * command in the non-zero modes.
    */
   public short rounds;
   /**
    * Outcome code as getBattleResult returns it: 0 while fighting, 1 win, 2 or 3 when the player
    * is disabled or sealed. Any non-zero value ends the battle in state 5.
    */
   public byte battleResult;
   private String[] menuLabels;
   /**
    * Current step of the state machine in update and paint; see setState for how previousState
    * follows it.
    */
   public int state;
   private int previousState;
   /**
    * Row of menuLabels under the wheel's highlight. It starts at 2, the centre attack button, and
    * it keeps its value between turns because state 0 does not reset it.
    */
   private int menuIndex = 2;
   /**
    * The description panel of the skill and item lists appears once idleTicks, summed from frame
    * times in milliseconds, passes 1000.
    */
   private boolean hintVisible = false;
   private int idleTicks = 0;
   /**
    * Index into MainCanvas.monsters of the field monster that this battle is with. State 5 uses it
    * to deactivate that monster and start its respawn countdown after a win.
    */
   public int actorIndex;
   /**
    * Inspect-mode navigation. subState -1 is off, 0 is choosing a unit and 1 or more is browsing
    * that unit's entries. subCursor runs over subCount entries: element slots, buff icons and the
    * charge.
    */
   private int subCursor = 0;
   private int subCount = 0;
   private int subState = -1;
   private Image[] icons = new Image[2];
   private int[] iconIds = new int[2];
   /**
    * How far the inspect panel has slid in from the right edge. A cursor move sets it back to 0 so
    * the panel slides in again for the new unit.
    */
   private int scrollOffset;
   /**
    * Single generator shared by every strike roll.
    */
   private static Random random = new Random();

   /**
    * Draws one frame and also moves the battle on. The first switch re-checks the target cursor,
    * which can change it, every unit is drawn in depth order with its effects, and the state's
    * overlay, the HUD and the command wheel or lists follow. In state 4 it advances effect
    * playback and returns to state 5 when nothing is left, so playback only progresses while paint
    * is being called.
    */
   public final void paint(Graphics g) {
      g.setFont(Display2.font);
      boolean showMenu = false;
      boolean showTarget = false;
      boolean showItem = false;
      BattleUnit selUnit = null;
      short markerX;
      int markerY;
      switch(this.state) {
      case 1:
         showMenu = true;
         break;
      case 11:
         // The target pickers re-check the cursor with direction 0 every frame. A unit that was
         // disabled since the last frame is skipped, and the first usable one from index 0 is
         // taken instead.
         this.cursor = this.findNextUnit(this.playerUnits, this.cursor, false, (byte)0);
         // findNextUnit hands back -1 only when asked to keep a cursor that is exactly -1. The
         // retry from index 0 then finds a real unit, so elementAt never sees -1. The group codes
         // -101 and -102 do not hit this, because a direction-0 search already restarts from 0 for
         // them.
         if(this.cursor == -1) {
            this.cursor = this.findNextUnit(this.playerUnits, 0, false, (byte)0);
         }

         selUnit = (BattleUnit)this.playerUnits.elementAt(this.cursor);
         markerX = selUnit.posX;
         markerY = selUnit.posY - 8;
         MainCanvas.iconSprites.drawPart(g, 46, markerX, markerY, 20);
         break;
      case 12:
         // State 12 passes allowDown true, so disabled allies stay selectable here, unlike in
         // states 11 and 14.
         this.cursor = this.findNextUnit(this.playerUnits, this.cursor, true, (byte)0);
         if(this.cursor == -1) {
            this.cursor = this.findNextUnit(this.playerUnits, 0, true, (byte)0);
         }

         selUnit = (BattleUnit)this.playerUnits.elementAt(this.cursor);
         markerX = selUnit.posX;
         markerY = selUnit.posY - 8;
         MainCanvas.iconSprites.drawPart(g, 46, markerX, markerY, 20);
         break;
      case 14:
         this.cursor = this.findNextUnit(this.enemyUnits, this.cursor, false, (byte)0);
         if(this.cursor == -1) {
            this.cursor = this.findNextUnit(this.enemyUnits, 0, false, (byte)0);
         }

         selUnit = (BattleUnit)this.enemyUnits.elementAt(this.cursor);
         markerX = selUnit.posX;
         markerY = selUnit.posY - 8;
         MainCanvas.iconSprites.drawPart(g, 46, markerX, markerY, 20);
         break;
      case 17:
         // The inspect cursor lists enemies first: with 3 enemies, cursor 2 is enemyUnits[2] and
         // cursor 4 is playerUnits[1].
         if(this.cursor >= this.enemyUnits.size()) {
            selUnit = (BattleUnit)this.playerUnits.elementAt(this.cursor - this.enemyUnits.size());
            markerX = selUnit.posX;
            markerY = selUnit.posY - 8;
            MainCanvas.iconSprites.drawPart(g, 46, markerX, markerY, 20);
         } else {
            selUnit = (BattleUnit)this.enemyUnits.elementAt(this.cursor);
            markerX = selUnit.posX;
            markerY = selUnit.posY - 8;
            MainCanvas.iconSprites.drawPart(g, 46, markerX, markerY, 20);
         }
         break;
      default:
         break;
      }

      // Player units first and then enemies, in one array, so that the sort below can interleave
      // them by height.
      BattleUnit[] sortedSprites = new BattleUnit[this.playerUnits.size() + this.enemyUnits.size()];
      this.playerUnits.copyInto(sortedSprites);
      BattleUnit[] enemies = new BattleUnit[this.enemyUnits.size()];
      this.enemyUnits.copyInto(enemies);
      System.arraycopy(enemies, 0, sortedSprites, this.playerUnits.size(), enemies.length);
      this.sortedSprites = sortedSprites;

      // sort by y so that units further down are drawn on top
      for(int i = 0; i < this.sortedSprites.length; ++i) {
         // Each pass swaps any later unit with a smaller posY into position i, so after pass i the
         // slot holds the smallest remaining posY.
         for(int j = i; j < this.sortedSprites.length; ++j) {
            if(this.sortedSprites[i].posY > this.sortedSprites[j].posY) {
               BattleUnit swap = this.sortedSprites[i];
               this.sortedSprites[i] = this.sortedSprites[j];
               this.sortedSprites[j] = swap;
            }
         }
      }

      // A unit's playing kind-0 effects are drawn before the unit itself, so the unit covers them.
      for(int i = 0; i < this.sortedSprites.length; ++i) {
         if(this.sortedSprites[i] instanceof Player) {
            Player playerUnit = (Player)this.sortedSprites[i];
            Vector effects = this.collectEffects(playerUnit);

            for(int j = 0; j < effects.size(); ++j) {
               SceneNode fx = (SceneNode)effects.elementAt(j);
               fx.draw(g);
            }

            // While the command wheel is open, the player's own unit gets the arrow and the
            // bobbing marker to show whose turn it is.
            if(this.state == 1 && playerUnit == MainCanvas.player) {
               short unitX = ((BattleUnit)playerUnit).posX;
               int unitY = ((BattleUnit)playerUnit).posY - 8;
               MainCanvas.iconSprites.drawPart(g, 46, unitX, unitY, 20);
               drawMarker(g, playerUnit);
            }

            playerUnit.draw(g, (short)0, (short)0);
         } else {
            EnemyUnit enemyUnit = (EnemyUnit)this.sortedSprites[i];
            Vector effects = this.collectEffects(enemyUnit);

            for(int j = 0; j < effects.size(); ++j) {
               SceneNode fx = (SceneNode)effects.elementAt(j);
               fx.draw(g);
            }

            enemyUnit.draw(g);
         }
      }

      switch(this.state) {
      case 6:
         showTarget = true;
         break;
      case 7:
         showItem = true;
         break;
      case 10:
         DialogBox.show(g, -1, -1, new String[]{"请稍候..."}, null, null, 0);
         break;
      case 11:
      case 12:
      case 14:
      case 17: {
         // Shared info panel for the target pickers and inspect mode: element slots, name and
         // level, hp and mp bars, and the buff row under the panel.
         drawMarker(g, selUnit);
         // Two text lines plus 2 px of border.
         int panelHeight = (Display2.lineHeight << 1) + 2;
         int iconWidth = 0;
         int charWidth = Display2.charWidth;
         int[] elementCodes = getElementCodes(selUnit);
         boolean showElements = true;
         // Players always get the element column. Enemies get it only when showEnemyDetails is on
         // and they have a primary element; otherwise the column and its width are left out.
         if(selUnit instanceof Player) {
            iconWidth = Display2.font.stringWidth("说") << 1;
         } else {
            EnemyUnit enemy = (EnemyUnit)selUnit;
            if(showEnemyDetails && enemy.primaryElement != -1) {
               iconWidth = Display2.font.stringWidth("说") << 1;
            } else {
               showElements = false;
            }
         }

         // Width is 6 px of border, plus the element column two glyphs wide, plus the wider of the
         // name and level texts, plus 40 px for the bars. With a 24 px element column and a 48 px
         // name that gives 6+24+48+40 = 118.
         int panelWidth = 6 + iconWidth;
         int nameWidth;
         if(Display2.font.stringWidth(selUnit.displayName) > Display2.font.stringWidth("级" + selUnit.level)) {
            nameWidth = Display2.font.stringWidth(selUnit.displayName);
         } else {
            nameWidth = Display2.font.stringWidth("LV" + selUnit.level);
         }

         panelWidth += nameWidth;
         panelWidth += 40;
         int panelY = MainCanvas.iconSprites.getFrameHeight(0) + 10;
         int panelX;
         // the panel slides in from the right edge
         if(this.scrollOffset < panelWidth) {
            // For a 118 px panel, scrollOffset 0, 40 and 80 place it at viewWidth, viewWidth-40
            // and viewWidth-80. Once it reaches 120 the panel settles at viewWidth-118.
            panelX = MainCanvas.viewWidth - this.scrollOffset;
            this.scrollOffset += 40;
         } else {
            panelX = MainCanvas.viewWidth - panelWidth;
         }

         g.setColor(16373143);
         g.fillRect(panelX, panelY, panelWidth, panelHeight);
         MainCanvas.iconSprites.drawPart(g, 9, panelX, panelY, 20);
         MainCanvas.iconSprites.drawPart(g, 50, panelX, panelY + panelHeight, 36);
         g.setColor(5191176);
         g.drawLine(panelX + MainCanvas.iconSprites.getFrameWidth(9), panelY, MainCanvas.viewWidth, panelY);
         g.drawLine(panelX + MainCanvas.iconSprites.getFrameWidth(9), panelY + 2, MainCanvas.viewWidth, panelY + 2);
         g.drawLine(panelX + MainCanvas.iconSprites.getFrameWidth(9), panelY + panelHeight - 1, MainCanvas.viewWidth, panelY + panelHeight - 1);
         g.drawLine(panelX + MainCanvas.iconSprites.getFrameWidth(9), panelY + panelHeight - 3, MainCanvas.viewWidth, panelY + panelHeight - 3);
         // The two vertical lines are the left border and run between the top and bottom corner
         // pieces of frame 9.
         g.drawLine(panelX, panelY + MainCanvas.iconSprites.getFrameHeight(9), panelX, panelY + panelHeight - MainCanvas.iconSprites.getFrameHeight(9));
         g.drawLine(panelX + 2, panelY + MainCanvas.iconSprites.getFrameHeight(9), panelX + 2, panelY + panelHeight - MainCanvas.iconSprites.getFrameHeight(9));
         g.setColor(16435315);
         g.drawLine(panelX + MainCanvas.iconSprites.getFrameWidth(9), panelY + 3, MainCanvas.viewWidth, panelY + 3);
         int textX = panelX + 3;
         int textY = panelY + 2;
         // Each element name is drawn four times one pixel off-centre in the outline colour, then
         // once in black. 57 and 58 are the "none" codes from getElementCodes, and subtracting
         // 1 or 29 undoes its encoding.
         if(showElements) {
            if(elementCodes[0] == 57) {
               g.setColor(16776960);
               g.drawString("无", panelX + 3 - 1, panelY + 3, 20);
               g.drawString("无", panelX + 3 + 1, panelY + 3, 20);
               g.drawString("无", panelX + 3, panelY + 3 - 1, 20);
               g.drawString("无", panelX + 3, panelY + 3 + 1, 20);
               g.setColor(0);
               g.drawString("无", panelX + 3, panelY + 3, 20);
            } else {
               g.setColor(16776960);
               g.drawString(Display2.elementNames[elementCodes[0] - 1], panelX + 3 - 1, panelY + 3, 20);
               g.drawString(Display2.elementNames[elementCodes[0] - 1], panelX + 3 + 1, panelY + 3, 20);
               g.drawString(Display2.elementNames[elementCodes[0] - 1], panelX + 3, panelY + 3 - 1, 20);
               g.drawString(Display2.elementNames[elementCodes[0] - 1], panelX + 3, panelY + 3 + 1, 20);
               g.setColor(0);
               g.drawString(Display2.elementNames[elementCodes[0] - 1], panelX + 3, panelY + 3, 20);
            }

            if(elementCodes[1] == 58) {
               g.setColor(16776960);
               g.drawString("无", panelX + 3 + charWidth - 1, panelY + Display2.lineHeight, 17);
               g.drawString("无", panelX + 3 + charWidth + 1, panelY + Display2.lineHeight, 17);
               g.drawString("无", panelX + 3 + charWidth, panelY + Display2.lineHeight - 1, 17);
               g.drawString("无", panelX + 3 + charWidth, panelY + Display2.lineHeight + 1, 17);
               g.setColor(0);
               g.drawString("无", panelX + 3 + charWidth, panelY + Display2.lineHeight, 17);
            } else {
               g.setColor(16776960);
               g.drawString(Display2.elementNames[elementCodes[1] - 29], panelX + 3 + charWidth - 1, panelY + Display2.lineHeight, 17);
               g.drawString(Display2.elementNames[elementCodes[1] - 29], panelX + 3 + charWidth + 1, panelY + Display2.lineHeight, 17);
               g.drawString(Display2.elementNames[elementCodes[1] - 29], panelX + 3 + charWidth, panelY + Display2.lineHeight - 1, 17);
               g.drawString(Display2.elementNames[elementCodes[1] - 29], panelX + 3 + charWidth, panelY + Display2.lineHeight + 1, 17);
               g.setColor(0);
               g.drawString(Display2.elementNames[elementCodes[1] - 29], panelX + 3 + charWidth, panelY + Display2.lineHeight, 17);
            }

            textX += iconWidth;
         }

         g.setColor(0);
         g.drawString(selUnit.displayName, textX + nameWidth / 2, textY, 17);
         g.drawString(selUnit.level + "级", textX + nameWidth / 2, textY + Display2.lineHeight - 3, 17);
         int barX = textX + nameWidth;
         // Negative hp or mp is shown as 0 in the text and the bar.
         int hp = selUnit.currentHp > 0?selUnit.currentHp:0;
         int maxHp = selUnit.getStat(13);
         int mp = selUnit.currentMp > 0?selUnit.currentMp:0;
         int maxMp = selUnit.getStat(14);
         this.textBuffer.setLength(0);
         this.textBuffer.append(hp).append("/").append(maxHp);
         // Centres the text over the middle of the 40 px bar (barX+20). Each glyph is taken as the
         // height of numTemplate frame 24 plus 1 px: 7 glyphs of 5 px start 21 px left of the
         // centre.
         Display2.drawLabel(this.textBuffer.toString(), g, barX + 20 - this.textBuffer.length() * (MainCanvas.numTemplate.getFrameHeight(24) + 1) / 2, textY + Display2.lineHeight - 9, 1, 36);
         drawProgressBar(g, barX, textY + Display2.lineHeight - 7, 40, 3, hp, maxHp, 16729156, 16364724, 13833239);
         this.textBuffer.setLength(0);
         this.textBuffer.append(mp).append("/").append(maxMp);
         Display2.drawLabel(this.textBuffer.toString(), g, barX + 20 - this.textBuffer.length() * (MainCanvas.numTemplate.getFrameHeight(24) + 1) / 2, textY + (Display2.lineHeight << 1) - 12, 1, 36);
         drawProgressBar(g, barX, textY + (Display2.lineHeight << 1) - 10, 40, 3, mp, maxMp, 4885503, 12178172, 7022580);
         // The buff row is right-aligned, 10 px per entry for subCount entries, ending 8 px from
         // the right edge.
         int iconsX = MainCanvas.viewWidth - this.subCount * 10 - 8;
         drawSkillIcons(g, iconsX, textY + panelHeight, selUnit, 0);
         // Entry details show only after a unit has been confirmed in inspect mode (subState 1 or
         // more). A unit with nothing to browse never gets past subState 0, so no hint is drawn
         // for it.
         if(this.state == 17 && this.subState > 0) {
            Player playerUnit = null;
            EnemyUnit enemyUnit = null;
            if(selUnit instanceof Player) {
               playerUnit = (Player)selUnit;
            } else if(showEnemyDetails && selUnit instanceof EnemyUnit) {
               enemyUnit = (EnemyUnit)selUnit;
            }

            int pointerX;
            int pointerY;
            String hint;
            if(showElements) {
               // With element slots shown, subCursor 0 and 1 are the two elements. From 2 on it
               // indexes the buff icons, first partition then second, and the last entry is the
               // charge when charge is above 0.
               if(this.subCursor == 0) {
                  pointerX = panelX + 3 + charWidth / 2;
                  pointerY = panelY + 3 + Display2.lineHeight / 2;
                  hint = null;
                  // Slot 0 shows the player's first equipIds entry, or the enemy's primary
                  // element. With a -1 there, the hint stays null and only the pointer is drawn.
                  if(playerUnit != null && playerUnit.equipIds[0] != -1) {
                     hint = Display2.elementNames[playerUnit.equipIds[0]] + ":" + Display2.elementDescriptions[playerUnit.equipIds[0]];
                  }

                  if(enemyUnit != null && enemyUnit.primaryElement != -1) {
                     hint = Display2.elementNames[enemyUnit.primaryElement] + ":" + Display2.elementDescriptions[enemyUnit.primaryElement];
                  }
               } else if(this.subCursor == 1) {
                  pointerX = panelX + 3 + charWidth * 3 / 2;
                  pointerY = panelY + 3 + Display2.lineHeight * 3 / 2;
                  if(selUnit instanceof Player) {
                     playerUnit = (Player)selUnit;
                  } else if(showEnemyDetails && selUnit instanceof EnemyUnit) {
                     enemyUnit = (EnemyUnit)selUnit;
                  }

                  hint = null;
                  if(playerUnit != null && playerUnit.accessoryIds[0] != -1) {
                     hint = Display2.elementNames[playerUnit.accessoryIds[0]] + ":" + Display2.elementDescriptions[playerUnit.accessoryIds[0]];
                  }

                  if(enemyUnit != null && enemyUnit.secondaryElement != -1) {
                     hint = Display2.elementNames[enemyUnit.secondaryElement] + ":" + Display2.elementDescriptions[enemyUnit.secondaryElement];
                  }
               } else if(selUnit.charge > 0 && this.subCursor == this.subCount - 1) {
                  hint = "集气：" + selUnit.charge + "点。";
                  // The pointer sits above the icon: element slots take no room in the icon row,
                  // so subCursor is shifted back by 2 before the 10 px step.
                  pointerX = iconsX + (this.subCursor - 2) * 10 - 8;
                  pointerY = textY + panelHeight + 5;
               } else {
                  pointerX = iconsX + (this.subCursor - 2) * 10 - 8;
                  pointerY = textY + panelHeight + 5;
                  int[][] effects = selUnit.partitionEffects();
                  int skillId;
                  // This tests whether subCursor-2 runs past the first partition. With 3
                  // first-partition effects, subCursor 2 to 4 read effects[0][0..2] and subCursor
                  // 5 reads effects[1][0].
                  if(this.subCursor - 1 > effects[0].length) {
                     skillId = effects[1][this.subCursor - effects[0].length - 2];
                  } else {
                     skillId = effects[0][this.subCursor - 2];
                  }

                  SkillTemplate skill = SkillTemplate.get(skillId);
                  int effectValue = selUnit.getEffectValue(skill.id);
                  hint = skill.name + ":" + skill.describe(effectValue);
               }
            } else if(selUnit.charge > 0 && this.subCursor == this.subCount - 1) {
               hint = "集气：" + selUnit.charge + "点。";
               pointerX = iconsX + this.subCursor * 10 - 8;
               pointerY = textY + panelHeight + 5;
            } else {
               pointerX = iconsX + this.subCursor * 10 - 8;
               pointerY = textY + panelHeight + 5;
               int[][] effects = selUnit.partitionEffects();
               int skillId;
               // Without element slots subCursor indexes the icons directly. With 3
               // first-partition effects, subCursor 3 reads effects[1][0].
               if(this.subCursor + 1 > effects[0].length) {
                  skillId = effects[1][this.subCursor - effects[0].length];
               } else {
                  skillId = effects[0][this.subCursor];
               }

               SkillTemplate skill = SkillTemplate.get(skillId);
               int effectValue = selUnit.getEffectValue(skill.id);
               hint = skill.name + ":" + skill.describe(effectValue);
            }

            if(hint != null) {
               // Hint box 10 glyphs wide and 4 lines tall, centred under the panel. Display2.page
               // chooses which part of a long description is shown.
               Display2.drawBox(g, MainCanvas.viewWidth / 2 - 10 * charWidth / 2 - 3, textY + panelHeight + 13, 10 * charWidth + 3, 4 * Display2.lineHeight + 15, true, (byte)3);
               Display2.drawWrappedText(g, hint, 4, 10, MainCanvas.viewWidth / 2 - 10 * charWidth / 2 + 3, textY + panelHeight + 15, 0, Display2.page, 20, MainCanvas.viewWidth - 15);
            }

            MainCanvas.uiSprites.drawFrame(g, 0, pointerX, pointerY, 40);
         }
         break;
      }
      case 111:
         DialogBox.show(g, -1, -1, MainCanvas.wrapText(this.message, MainCanvas.viewWidth, Display2.font), null, null, 4);
         break;
      default:
         break;
      }

      Player player = MainCanvas.player;
      // The HUD with portrait, level, elements, buffs and bars is hidden while effects play in
      // state 4.
      if(this.state != 4) {
         int[] playerCodes = getElementCodes(player);
         // Portrait frame chosen by the player's gender, drawn inside the corner frame 0 placed
         // over it.
         if(MainCanvas.player.gender == 1) {
            MainCanvas.iconSprites.drawPart(g, 45, 3, 4, 20);
         } else {
            MainCanvas.iconSprites.drawPart(g, 8, 3, 4, 20);
         }

         MainCanvas.iconSprites.drawPart(g, 0, 0, 0, 20);
         // Shifts the level 2 px left per digit around x=7: level 5 is drawn at 5, level 12 at 3.
         Display2.drawLabel(String.valueOf(MainCanvas.player.level), g, 7 - (String.valueOf(MainCanvas.player.level).length() << 1), 30, 1, 20);
         g.setColor(5191176);
         g.drawLine(MainCanvas.iconSprites.getFrameWidth(0), 0, MainCanvas.viewWidth - MainCanvas.iconSprites.getFrameWidth(1), 0);
         g.drawLine(MainCanvas.iconSprites.getFrameWidth(0), 3, MainCanvas.viewWidth - MainCanvas.iconSprites.getFrameWidth(1), 3);
         g.setColor(15519879);
         g.drawLine(MainCanvas.iconSprites.getFrameWidth(0), 1, MainCanvas.viewWidth - MainCanvas.iconSprites.getFrameWidth(1), 1);
         g.setColor(12228437);
         g.drawLine(MainCanvas.iconSprites.getFrameWidth(0), 2, MainCanvas.viewWidth - MainCanvas.iconSprites.getFrameWidth(1), 2);
         MainCanvas.iconSprites.drawPart(g, 1, MainCanvas.viewWidth - MainCanvas.iconSprites.getFrameWidth(1), 0, 20);
         int[] code = new int[]{playerCodes[0], playerCodes[1]};
         if(code[0] == 57) {
            g.setColor(16776960);
            g.drawString("无", 32, 5, 20);
            g.drawString("无", 34, 5, 20);
            g.drawString("无", 33, 4, 20);
            g.drawString("无", 33, 6, 20);
            g.setColor(0);
            g.drawString("无", 33, 5, 20);
         } else {
            g.setColor(16776960);
            g.drawString(Display2.elementNames[code[0] - 1], 32, 5, 20);
            g.drawString(Display2.elementNames[code[0] - 1], 34, 5, 20);
            g.drawString(Display2.elementNames[code[0] - 1], 33, 4, 20);
            g.drawString(Display2.elementNames[code[0] - 1], 33, 6, 20);
            g.setColor(0);
            g.drawString(Display2.elementNames[code[0] - 1], 33, 5, 20);
         }

         if(code[1] == 58) {
            g.setColor(16776960);
            g.drawString("无", 28, 19, 20);
            g.drawString("无", 28, 21, 20);
            g.drawString("无", 27, 20, 20);
            g.drawString("无", 29, 20, 20);
            g.setColor(0);
            g.drawString("无", 28, 20, 20);
         } else {
            g.setColor(16776960);
            g.drawString(Display2.elementNames[code[1] - 29], 28, 19, 20);
            g.drawString(Display2.elementNames[code[1] - 29], 28, 21, 20);
            g.drawString(Display2.elementNames[code[1] - 29], 27, 20, 20);
            g.drawString(Display2.elementNames[code[1] - 29], 29, 20, 20);
            g.setColor(0);
            g.drawString(Display2.elementNames[code[1] - 29], 28, 20, 20);
         }

         BattleUnit hudUnit = MainCanvas.player;
         // Counts how many 10 px icons fit in the left half after frame 0 and a 3 px margin. With
         // viewWidth 240 and a 30 px frame that is (120-30-3)/10 = 8, and the 7 px left over is
         // split to centre the row.
         int perRow = (MainCanvas.viewWidth / 2 - MainCanvas.iconSprites.getFrameWidth(0) - 3) / 10;
         int iconsY = MainCanvas.iconSprites.getFrameHeight(2) + 1;
         // Starts the row after frame 0, the 3 px margin and half the leftover width. The extra
         // charWidth+2 cancels the icon-size step that drawSkillIcons subtracts at its start.
         drawSkillIcons(g, MainCanvas.iconSprites.getFrameWidth(0) + 3 + (MainCanvas.viewWidth / 2 - MainCanvas.iconSprites.getFrameWidth(0) - 3 - perRow * 10) / 2 + Display2.charWidth + 2, iconsY, hudUnit, perRow);
         int hp = hudUnit.currentHp > 0?hudUnit.currentHp:0;
         int maxHp = hudUnit.getStat(13);
         int mp = hudUnit.currentMp > 0?hudUnit.currentMp:0;
         int maxMp = hudUnit.getStat(14);
         this.textBuffer.setLength(0);
         this.textBuffer.append(hp).append("/").append(maxHp);
         // Assumes 4 px per glyph to centre within 62 px. "120/250" is 7 glyphs, (62-28)/2 = 17,
         // so it starts at viewWidth-58.
         int hpTextX = MainCanvas.viewWidth - 75 + (62 - (this.textBuffer.toString().length() << 2)) / 2;
         Display2.drawLabel(this.textBuffer.toString(), g, hpTextX, 6, 1, 17);
         // The bar gets the raw currentHp. A negative value makes the fill width 0 or less, and
         // drawProgressBar then draws only the empty track.
         drawProgressBar(g, MainCanvas.viewWidth - 75, 12, 60, 3, hudUnit.currentHp, maxHp, 16729156, 16364724, 13833239);
         this.textBuffer.setLength(0);
         this.textBuffer.append(mp).append("/").append(maxMp);
         // The mp text is centred in a 60 px span at viewWidth-67, again at 4 px per glyph.
         int mpTextX = MainCanvas.viewWidth - 67 + (60 - (this.textBuffer.toString().length() << 2)) / 2;
         Display2.drawLabel(this.textBuffer.toString(), g, mpTextX, 18, 1, 20);
         drawProgressBar(g, MainCanvas.viewWidth - 67, 24, 58, 3, mp, maxMp, 4885503, 12178172, 7022580);
      }

      // Five-button cross centred at x=42: 查 above, 技 left, 攻 centre, 药 right, 逃 below. Only the
      // button named by menuIndex gets highlight frame 3 and its pressed label; 药 also shows the
      // player's itemCount.
      if(showMenu) {
         int menuIndex = this.menuIndex;
         int centerX = 42;
         int centerY = MainCanvas.viewHeight - MainCanvas.iconSprites.getFrameHeight(4) - (Display2.rowHeight << 1);
         int buttonSize = MainCanvas.iconSprites.getFrameWidth(4);
         MainCanvas.iconSprites.drawPart(g, 5, centerX - MainCanvas.iconSprites.getFrameWidth(5), centerY - MainCanvas.iconSprites.getFrameHeight(5), 20);
         MainCanvas.iconSprites.drawPart(g, 48, centerX, centerY - MainCanvas.iconSprites.getFrameHeight(5), 20);
         MainCanvas.iconSprites.drawPart(g, 47, centerX - MainCanvas.iconSprites.getFrameWidth(5), centerY, 20);
         MainCanvas.iconSprites.drawPart(g, 49, centerX, centerY, 20);
         MainCanvas.iconSprites.drawPart(g, 4, centerX - MainCanvas.iconSprites.getFrameWidth(4) / 2, centerY - MainCanvas.iconSprites.getFrameHeight(4) / 2, 20);
         MainCanvas.iconSprites.drawPart(g, 17, centerX - MainCanvas.iconSprites.getFrameWidth(17) / 2, centerY - MainCanvas.iconSprites.getFrameHeight(17) / 2, 20);
         MainCanvas.iconSprites.drawPart(g, 4, centerX - MainCanvas.iconSprites.getFrameWidth(4) / 2, centerY - buttonSize / 2 - MainCanvas.iconSprites.getFrameHeight(4), 20);
         MainCanvas.iconSprites.drawPart(g, 11, centerX - MainCanvas.iconSprites.getFrameWidth(11) / 2, centerY - buttonSize / 2 - 3 - MainCanvas.iconSprites.getFrameHeight(11), 20);
         MainCanvas.iconSprites.drawPart(g, 4, centerX - MainCanvas.iconSprites.getFrameWidth(4) / 2, centerY + buttonSize / 2, 20);
         MainCanvas.iconSprites.drawPart(g, 15, centerX - MainCanvas.iconSprites.getFrameWidth(15) / 2, centerY + buttonSize / 2 + 3, 20);
         MainCanvas.iconSprites.drawPart(g, 4, centerX - buttonSize / 2 - MainCanvas.iconSprites.getFrameWidth(4), centerY - MainCanvas.iconSprites.getFrameHeight(4) / 2, 20);
         MainCanvas.iconSprites.drawPart(g, 13, centerX - buttonSize / 2 - 3 - MainCanvas.iconSprites.getFrameWidth(13), centerY - MainCanvas.iconSprites.getFrameHeight(13) / 2, 20);
         MainCanvas.iconSprites.drawPart(g, 4, centerX + buttonSize / 2, centerY - MainCanvas.iconSprites.getFrameHeight(4) / 2, 20);
         MainCanvas.iconSprites.drawPart(g, 19, centerX + buttonSize / 2 + 3, centerY - MainCanvas.iconSprites.getFrameHeight(19) / 2, 20);
         String label = this.menuLabels[menuIndex];
         if(label.equals("查")) {
            MainCanvas.iconSprites.drawPart(g, 3, centerX - MainCanvas.iconSprites.getFrameWidth(3) / 2, centerY - buttonSize / 2 - MainCanvas.iconSprites.getFrameHeight(3), 20);
            MainCanvas.iconSprites.drawPart(g, 12, centerX - MainCanvas.iconSprites.getFrameWidth(12) / 2, centerY - buttonSize / 2 - 3 - MainCanvas.iconSprites.getFrameHeight(12) + 1, 20);
         } else if(label.equals("技")) {
            MainCanvas.iconSprites.drawPart(g, 3, centerX - buttonSize / 2 - MainCanvas.iconSprites.getFrameWidth(3), centerY - MainCanvas.iconSprites.getFrameHeight(3) / 2, 20);
            MainCanvas.iconSprites.drawPart(g, 14, centerX - buttonSize / 2 - 3 - MainCanvas.iconSprites.getFrameWidth(14), centerY - MainCanvas.iconSprites.getFrameHeight(14) / 2 + 1, 20);
         } else if(label.equals("攻")) {
            MainCanvas.iconSprites.drawPart(g, 3, centerX - MainCanvas.iconSprites.getFrameWidth(3) / 2, centerY - MainCanvas.iconSprites.getFrameHeight(3) / 2, 20);
            MainCanvas.iconSprites.drawPart(g, 18, centerX - MainCanvas.iconSprites.getFrameWidth(18) / 2, centerY - MainCanvas.iconSprites.getFrameHeight(18) / 2 + 1, 20);
         } else if(label.equals("药")) {
            MainCanvas.iconSprites.drawPart(g, 3, centerX + buttonSize / 2, centerY - MainCanvas.iconSprites.getFrameHeight(3) / 2, 20);
            MainCanvas.iconSprites.drawPart(g, 20, centerX + buttonSize / 2 + 3, centerY - MainCanvas.iconSprites.getFrameHeight(20) / 2 + 1, 20);
            DialogBox.drawDigits("" + MainCanvas.player.itemCount, g, centerX + buttonSize / 2 + 20, centerY - MainCanvas.iconSprites.getFrameHeight(20) / 2 + 10, 20);
         } else if(label.equals("逃")) {
            MainCanvas.iconSprites.drawPart(g, 3, centerX - MainCanvas.iconSprites.getFrameWidth(3) / 2, centerY + buttonSize / 2, 20);
            MainCanvas.iconSprites.drawPart(g, 16, centerX - MainCanvas.iconSprites.getFrameWidth(16) / 2, centerY + buttonSize / 2 + 4, 20);
         }
      }

      // The skill list stays drawn while cursorBlink is set, so it remains visible behind the
      // target pickers. A selection of 100 or more is mapped back to its row.
      if(showTarget || MainCanvas.cursorBlink) {
         int skillIndex;
         if((skillIndex = this.selection) >= 100) {
            skillIndex -= 100;
         }

         int[] listBounds = MainCanvas.drawMenu(g, this.skillNames, -1, -1, skillIndex, 1, (byte)2, 1, "", false);
         int charsPerLine = MainCanvas.viewWidth / Display2.charWidth - 2;
         short[] skillEntry = MainCanvas.player.passiveSkills[this.skillIndexes[skillIndex]];
         SkillTemplate skill = SkillTemplate.get(skillEntry[0]);
         String description = skill.describe(skillEntry[1]);
         // Description lines rounded up: 25 characters at 18 per line give 1 + 1 = 2 lines.
         int lineCount = description.length() / charsPerLine + (description.length() % charsPerLine == 0?0:1);
         if(this.hintVisible) {
            // The description box is placed just above the list's top edge (listBounds[1]), sized
            // to lineCount rows.
            Display2.drawBox(g, (MainCanvas.viewWidth - charsPerLine * Display2.charWidth) / 2 - 3, listBounds[1] - lineCount * Display2.rowHeight - 15, charsPerLine * Display2.charWidth + 6, lineCount * Display2.rowHeight + 6, true, (byte)3);
            Display2.drawWrappedText(g, description, lineCount, charsPerLine, (MainCanvas.viewWidth - charsPerLine * Display2.charWidth) / 2, listBounds[1] - lineCount * Display2.rowHeight - 12, 5525070, Display2.page, 20, Display2.charWidth + 2 + lineCount * Display2.charWidth);
         }
      }

      if(showItem) {
         int[] listBounds = MainCanvas.drawMenu(g, this.itemNames, -1, -1, this.itemIndex, 1, (byte)2, 1, "", false);
         // The highlighted row is mapped back to its bag slot through itemIndexes.
         Item item = (Item)MainCanvas.player.bag.elementAt(this.itemIndexes[this.itemIndex]);
         int charsPerLine = MainCanvas.viewWidth / Display2.charWidth - 2;
         String description = item.getSummary();
         int lineCount = description.length() / charsPerLine + (description.length() % charsPerLine == 0?0:1);
         if(this.hintVisible) {
            Display2.drawBox(g, (MainCanvas.viewWidth - charsPerLine * Display2.charWidth) / 2 - 3, listBounds[1] - lineCount * Display2.rowHeight - 15, charsPerLine * Display2.charWidth + 6, lineCount * Display2.rowHeight + 6, true, (byte)3);
            Display2.drawWrappedText(g, description, lineCount, charsPerLine, (MainCanvas.viewWidth - charsPerLine * Display2.charWidth) / 2, listBounds[1] - lineCount * Display2.rowHeight - 12, 5525070, Display2.page, 20, Display2.charWidth + 2 + lineCount * Display2.charWidth);
         }
      }

      if(this.state == 4) {
         for(int i = 0; i < this.effectQueue.size(); ++i) {
            SceneNode fx = (SceneNode)this.effectQueue.elementAt(i);
            // A node waiting for this tick starts playing. collectEffects may already have started
            // it earlier in this same paint.
            if(fx.layer == this.effectTick) {
               fx.flags = 1;
            }

            if(fx.flags == 1) {
               // A frozen node still counts its phases and moves, but is not drawn.
               if(!fx.frozen) {
                  fx.draw(g);
               }

               ++fx.phase;
               // Kind 3 moves in bursts: phases 2 to 5 step 2 × (dx,dy), phase 6 steps 4 ×, phase
               // 7 steps 3 ×, and then it stays put, 15 × (dx,dy) in all. Other kinds move one
               // (dx,dy) per phase.
               if(fx.kind == 3) {
                  if((fx.dx != 0 || fx.dy != 0) && fx.phase > 1) {
                     if(fx.phase <= 5) {
                        fx.x += 2 * fx.dx;
                        fx.y += 2 * fx.dy;
                     } else if(fx.phase <= 6) {
                        fx.x += 4 * fx.dx;
                        fx.y += 4 * fx.dy;
                     } else if(fx.phase <= 7) {
                        fx.x += 3 * fx.dx;
                        fx.y += 3 * fx.dy;
                     }
                  }
               } else {
                  fx.x += fx.dx;
                  fx.y += fx.dy;
                  // snap to the destination on the last frame
                  if(fx.phase == fx.effects.length - 1 && (fx.dx != 0 || fx.dy != 0)) {
                     fx.x = fx.anchorX;
                     fx.y = fx.anchorY;
                  }
               }

               // Marked finished once every frame has played; it is removed below in the same
               // paint.
               if(fx.phase >= fx.effects.length) {
                  fx.flags = 2;
               }
            }
         }

         ++this.effectTick;

         // Removal runs backwards so deleting an element does not shift the ones still to be
         // visited.
         for(int i = this.effectQueue.size() - 1; i >= 0; --i) {
            SceneNode fx = (SceneNode)this.effectQueue.elementAt(i);
            if(fx.flags == 2) {
               this.effectQueue.removeElement(fx);
            }
         }

         // With nothing left to play, state 5 finds actionQueue already emptied by
         // buildEffectQueue, counts the round and checks the outcome.
         if(this.effectQueue.size() == 0) {
            this.setState(5);
         }
      }

   }

   /**
    * Draws the unit's buff icons 10 px apart, first partition then second, followed by charge dots
    * when charge is above 0. A perRow of 0 means one unbroken row. Each partition wraps at
    * most once, after its own perRow-th icon, since i restarts for the second loop.
    */
   private static void drawSkillIcons(Graphics g, int x, int y, BattleUnit unit, int perRow) {
      // Each entry is charWidth+2 wide for the start offset, but icons are placed every 10 px.
      int iconSize = Display2.charWidth;
      iconSize += 2;
      int startX = x - iconSize;
      int iconX = startX;
      // Icons are drawn 2 px above the given y.
      int iconY = y - 2;
      int[][] effects = unit.partitionEffects();

      for(int i = 0; i < effects[0].length; ++i) {
         drawBuffIcon(g, iconX, iconY, effects[0][i]);
         iconX += 10;
         if(perRow > 0 && i == perRow - 1) {
            iconX = startX;
            iconY += 10;
         }
      }

      for(int i = 0; i < effects[1].length; ++i) {
         drawBuffIcon(g, iconX, iconY, effects[1][i]);
         iconX += 10;
         if(perRow > 0 && i == perRow - 1) {
            iconX = startX;
            iconY += 10;
         }
      }

      // Charge dots after the last icon: one centred dot for 1, two side by side for 2, and a
      // triangle of three for 3 or more.
      if(unit.charge > 0) {
         g.setColor(16711680);
         byte charge = unit.charge;
         if(charge == 1) {
            g.drawString("。", iconX + 4, iconY - 4, 20);
         } else if(charge == 2) {
            g.drawString("。", iconX + 2, iconY - 4, 20);
            g.drawString("。", iconX + 7, iconY - 4, 20);
         } else {
            g.drawString("。", iconX + 4, iconY - 8, 20);
            g.drawString("。", iconX + 2, iconY - 3, 20);
            g.drawString("。", iconX + 7, iconY - 3, 20);
         }
      }

   }

   /**
    * attributes[4] holds the buff sheet frame plus one, so 0 means the skill has no icon. The
    * sheet is loaded on first use and kept in the static BattleUnit.buffIcons for later calls.
    */
   public static void drawBuffIcon(Graphics g, int x, int y, int skillId) {
      SkillTemplate skill = SkillTemplate.get(skillId);
      int frame = skill.attributes[4];
      if(frame != 0) {
         frame -= 1;
         if(BattleUnit.buffIcons == null) {
            BattleUnit.buffIcons = MainCanvas.loadSprite("buff.p");
         }

         BattleUnit.buffIcons.drawFrame(g, frame, x, y, 20);
      }
   }

   /**
    * Per-frame logic. It animates every unit, handles the chat key (11) and the repeat key (12) in
    * any state, sets the chat display mode from key activity, and then runs the branch for the
    * current state.
    */
   public final void update() {
      for(int i = 0; i < this.playerUnits.size(); ++i) {
         ((Player)this.playerUnits.elementAt(i)).update(MainCanvas.instance);
      }

      for(int i = 0; i < this.enemyUnits.size(); ++i) {
         BattleUnit enemy = (EnemyUnit)this.enemyUnits.elementAt(i);
         if(this.mode == 0) {
            // In mode 0 each enemy's index follows its current position in enemyUnits.
            enemy.index = i;
         }

         // Enemy animation frames wrap to 0 after the last one.
         ++enemy.frameIndex;
         if(enemy.frameIndex == enemy.animation.length) {
            enemy.frameIndex = 0;
         }

         enemy.setFrame(enemy.frameIndex);
      }

      boolean handled = false;
      boolean skipFeedback = false;
      // With text waiting in MainCanvas.menuLabels[0], key 11 opens a type-3 Display2, leaves battle and
      // returns before any state handling. parentScreen is restored afterwards through
      // MainCanvas.backScreen.
      if(MainCanvas.consumeKey(11, true)) {
         String text = MainCanvas.menuLabels[0];
         if(!text.equals("")) {
            Display2 chatScreen = new Display2((byte)3);
            MainCanvas.backScreen = this.parentScreen;
            MainCanvas.setScreen(chatScreen);
            MainCanvas.currentScreen.openChat(false, null);
            MainCanvas.inBattleMenu = false;
            handled = true;
         }
      } else if(MainCanvas.consumeKey(12, true)) {
         if(this.state != 1) {
            skipFeedback = true;
         } else {
            // repeat the previous action
            BattleUnit target = null;
            int targetSlot;
            // A plain attack is repeated on the enemy under the cursor. A skill restores its row
            // plus 100 and aims at the last recorded target: an ally at the cursor, the player
            // itself, an enemy at the cursor, or, for other side codes, the group code kept in
            // targetIndex.
            if(!this.skillMode) {
               this.selection = 1;
               targetSlot = this.cursor;
               this.targetType = 2;
               if(targetSlot >= 0) {
                  target = (BattleUnit)this.enemyUnits.elementAt(targetSlot);
               }
            } else {
               this.selection = this.savedSelection + 100;
               this.pendingConfirm = true;
               if(this.targetType == 1) {
                  targetSlot = this.cursor;
                  if(this.currentTarget == MainCanvas.player && this.targetIndex >= 0) {
                     target = MainCanvas.player;
                  } else if(targetSlot >= 0) {
                     target = (BattleUnit)this.playerUnits.elementAt(targetSlot);
                  }
               } else if(this.targetType == 2) {
                  targetSlot = this.cursor;
                  if(targetSlot >= 0) {
                     target = (BattleUnit)this.enemyUnits.elementAt(targetSlot);
                  }
               } else {
                  targetSlot = this.targetIndex;
               }
            }

            MainCanvas.player.setTarget(target, targetSlot, this.targetType);
            this.pendingConfirm = true;
            // pendingConfirm makes state 2 run the seal, mp and charge checks and then commit
            // straight to state 3.
            this.setState(2);
         }
      }

      if(handled) {
         return;
      }

      if(!skipFeedback) {
         // Any key held sets chat mode 1 with a 3000 delay, and key 22 sets mode 0 again.
         if(MainCanvas.hasKeyDown()) {
            ChatMessage.setMode(1);
            ChatMessage.delay = 3000;
         }

         if(MainCanvas.consumeKey(22, false)) {
            ChatMessage.setMode(0);
         }
      }

      String command = null;
      switch(this.state) {
      case 0:
         // Labels are rebuilt every turn; menuIndex is kept, so the wheel opens on the last button
         // used.
         this.menuLabels = new String[]{"查", "技", "攻", "药", "逃"};
         this.setState(1);
         return;
      case 1: {
         BattleUnit player = MainCanvas.player;
         // The player chooses only when not disabled or sealed, and in the non-zero modes only
         // while MainCanvas.playerHoldFlag is set. Otherwise the code below commits a pass
         // (selection 2).
         if(!player.isDisabled() && !player.isSealed() && (this.mode <= 0 || MainCanvas.playerHoldFlag)) {
            // With stateFlags bit 0x800 set, the turn is forced to a plain attack at once.
            if((MainCanvas.player.stateFlags & 0x800) != 0) {
               this.selection = 1;
               this.setState(2);
               return;
            }

            // Keys 0 to 3 move around the cross, following the layout paint draws: 0 goes to 查
            // above (or back to the centre from 逃), 1 goes to 逃 below, 2 to 技 on the left, 3 to 药
            // on the right. Keys 4 and 9 confirm.
            if(!MainCanvas.consumeKey(4, true) && !MainCanvas.consumeKey(9, true)) {
               if(MainCanvas.consumeKey(0, true)) {
                  if(this.menuLabels[this.menuIndex].equals("逃")) {
                     this.menuIndex = 2;
                  } else {
                     this.menuIndex = 0;
                  }
               } else if(MainCanvas.consumeKey(1, true)) {
                  if(this.menuLabels[this.menuIndex].equals("查")) {
                     this.menuIndex = 2;
                  } else {
                     this.menuIndex = 4;
                  }
               } else if(MainCanvas.consumeKey(2, true)) {
                  if(this.menuLabels[this.menuIndex].equals("药")) {
                     this.menuIndex = 2;
                  } else {
                     this.menuIndex = 1;
                  }
               } else if(MainCanvas.consumeKey(3, true)) {
                  if(this.menuLabels[this.menuIndex].equals("技")) {
                     this.menuIndex = 2;
                  } else {
                     this.menuIndex = 3;
                  }
               }
            } else {
               // Confirming 药 with no items does nothing and the wheel stays open.
               if(this.menuIndex == 3 && MainCanvas.player.itemCount <= 0) {
                  break;
               }

               command = this.menuLabels[this.menuIndex];
            }

            if(command != null) {
               if(command.equals("攻")) {
                  this.selection = 1;
                  this.skillMode = false;
                  this.setState(2);
                  return;
               }

               if(command.equals("逃")) {
                  this.selection = 3;
                  this.setState(2);
                  return;
               }

               if(command.equals("技")) {
                  // Two passes with the same filter: passives with [3] equal to 0 whose element is
                  // not 8 unless flags[1] is set. The first pass sizes the arrays exactly and the
                  // second fills them, so row i maps back through skillIndexes[i].
                  int count = 0;
                  short[][] skills;
                  boolean hasSkills;
                  if((skills = MainCanvas.player.passiveSkills).length == 0) {
                     hasSkills = false;
                  } else {
                     for(int i = 0; i < skills.length; ++i) {
                        SkillTemplate skill;
                        if(skills[i][3] == 0 && ((skill = SkillTemplate.get(skills[i][0])).element != 8 || skill.flags[1] != 0)) {
                           ++count;
                        }
                     }

                     this.skillNames = new String[count];
                     this.skillIndexes = new int[count];
                     int listIndex = 0;

                     for(int i = 0; i < skills.length; ++i) {
                        SkillTemplate skill;
                        if(skills[i][3] == 0 && ((skill = SkillTemplate.get(skills[i][0])).element != 8 || skill.flags[1] != 0)) {
                           SkillTemplate entry = SkillTemplate.get(skills[i][0]);
                           this.skillNames[listIndex] = "[" + Display2.elementNames[entry.element] + "] " + entry.name + "(" + skills[i][1] + "级)";
                           this.skillIndexes[listIndex++] = i;
                        }
                     }

                     // Opens on the last confirmed skill row; a negative saved row becomes 0.
                     this.selection = this.savedSelection;
                     if(this.selection < 0) {
                        this.selection = 0;
                     }

                     hasSkills = count > 0;
                  }

                  if(hasSkills) {
                     this.setState(6);
                     return;
                  }

                  this.message = "无可用技能";
                  this.setState(111);
                  return;
               }

               if(command.equals("查")) {
                  // Inspect starts on the first enemy with the panel off-screen, ready to slide
                  // in.
                  this.subState = 0;
                  this.scrollOffset = 0;
                  this.cursor = 0;
                  this.setState(17);
                  return;
               }

               if(command.equals("药")) {
                  if(this.loadItems()) {
                     this.selection = 4;
                     this.setState(7);
                     return;
                  }

                  this.message = "无物品可用";
                  this.setState(111);
                  return;
               }
            }
            break;
         }

         // Assigned directly rather than through setState, so previousState keeps its last value.
         this.state = 3;
         this.actionType = 0;
         this.selection = 2;
         return;
      }
      case 2: {
         SkillTemplate skill = null;
         // flagBits[0] blocks every action. previousState is set after setState, so dismissing the
         // message goes to state 3 with the 100 removed from the selection.
         if((MainCanvas.player.stateFlags & BattleUnit.flagBits[0]) != 0) {
            this.message = "攻击被封印!";
            if(this.selection >= 100) {
               this.selection -= 100;
            }

            this.setState(111);
            this.previousState = 3;
            return;
         }

         short[] skillEntry;
         if(this.selection >= 100) {
            skill = SkillTemplate.get((skillEntry = MainCanvas.player.passiveSkills[this.skillIndexes[this.selection - 100]])[0]);
         } else {
            // A plain command is passed to SkillTemplate.check as a pseudo entry whose id is the
            // command number, so both paths share the same check.
            skillEntry = new short[]{(short)this.selection, 0, 0, 7};
         }

         if(this.selection >= 100) {
            byte element;
            // A school in flags[0] above 8 is tested against flagBits[school-7]: school 9 uses
            // flagBits[2], school 13 uses flagBits[6]. The message names the sealed school, and
            // dismissing it returns to the skill list.
            if((element = skill.flags[0]) > 8 && (MainCanvas.player.stateFlags & BattleUnit.flagBits[element - 7]) != 0) {
               switch(element) {
               case 9:
                  this.message = "水";
                  break;
               case 10:
                  this.message = "火";
                  break;
               case 11:
                  this.message = "土";
                  break;
               case 12:
                  this.message = "道";
                  break;
               case 13:
                  this.message = "魔";
                  break;
               default:
                  break;
               }

               this.message = this.message + "系技能被封印!";
               this.selection -= 100;
               this.setState(111);
               this.previousState = 6;
               return;
            }
         } else if((MainCanvas.player.stateFlags & BattleUnit.flagBits[1]) != 0) {
            this.message = "普通攻击被封印!";
            this.setState(111);
            this.previousState = 6;
            return;
         }

         int[] check;
         // check's result: [1] equal to 1 means too little mp, [2] is the targeting mode switched
         // on below, and [3] refines mode 7.
         if((check = SkillTemplate.check(MainCanvas.player, skillEntry[0], skillEntry[1]))[1] == 1) {
            this.message = "魔法不足!";
            this.selection -= 100;
            this.setState(111);
            // For a fresh choice, dismissing goes back to the skill list (6). For a repeat, it
            // goes to the command wheel (0) and the repeat flag is cleared.
            if(!this.pendingConfirm) {
               this.previousState = 6;
               return;
            }

            this.pendingConfirm = false;
            this.previousState = 0;
            return;
         }

         short chargeCost;
         // Column 7 of the level row is the charge change. A negative cost that would take charge
         // below 0 blocks the skill: cost -2 with charge 1 gives -1.
         if(this.selection >= 100 && (chargeCost = skill.levelData[skillEntry[1] - 1][7]) < 0 && MainCanvas.player.charge + chargeCost < 0) {
            this.message = "集气点不够!";
            this.selection -= 100;
            this.setState(111);
            if(!this.pendingConfirm) {
               this.previousState = 6;
               return;
            }

            this.pendingConfirm = false;
            this.previousState = 0;
            return;
         }

         if(!this.pendingConfirm) {
            if(this.selection >= 100) {
               this.savedSelection = this.selection - 100;
               this.skillMode = true;
            }

            // Targeting modes: 1 picks a standing ally (11), 2 hits all allies (-101), 3 picks any
            // ally including disabled ones (12), 4 picks a standing enemy (14), 5 hits all enemies
            // (-102). Mode 7 decides from check[3] between self, all allies and all enemies.
            switch(check[2]) {
            case 1:
               this.setState(11);
               this.actionType = 1;
               return;
            case 2:
               this.actionType = 1;
               this.cursor = -101;
               MainCanvas.player.setTarget(null, this.cursor, this.actionType);
               this.setTarget(null, this.cursor, this.actionType);
               break;
            case 3:
               this.setState(12);
               this.actionType = 1;
               return;
            case 4:
               this.setState(14);
               this.actionType = 2;
               return;
            case 5:
               this.actionType = 2;
               this.cursor = -102;
               MainCanvas.player.setTarget(null, this.cursor, this.actionType);
               this.setTarget(null, this.cursor, this.actionType);
               break;
            case 7:
               switch(check[3]) {
               case 0:
                  this.actionType = 1;
                  this.cursor = MainCanvas.player.targetSlot;
                  // The self target needs the player's slot: 0 when it is the only ally, otherwise
                  // found by searching playerUnits.
                  if(this.playerUnits.size() == 1) {
                     this.cursor = 0;
                  } else {
                     this.cursor = this.indexOfUnit(MainCanvas.player);
                  }

                  MainCanvas.player.setTarget(MainCanvas.player, this.cursor, this.actionType);
                  this.setTarget(MainCanvas.player, this.cursor, this.actionType);
                  this.setState(3);
                  return;
               case 2:
                  this.actionType = 1;
                  this.cursor = -101;
                  MainCanvas.player.setTarget(null, this.cursor, this.actionType);
                  this.setTarget(null, this.cursor, this.actionType);
                  this.setState(3);
                  return;
               case 5:
                  this.actionType = 2;
                  this.cursor = -102;
                  MainCanvas.player.setTarget(null, this.cursor, this.actionType);
                  this.setTarget(null, this.cursor, this.actionType);
                  this.setState(3);
                  return;
               default:
                  this.setState(3);
                  return;
               }
            default:
               return;
            }

            this.setState(3);
            return;
         }

         this.setState(3);
         this.pendingConfirm = false;
         return;
      }
      case 3:
         // Selection values of 100 and above refer to skillIndexes[selection-100]. They are stored
         // as that passiveSkills index plus 100, so commands below 100 stay basic ones.
         if(this.selection >= 100) {
            MainCanvas.player.setCommand(this.skillIndexes[this.selection - 100] + 100);
         } else {
            MainCanvas.player.setCommand(this.selection);
         }

         // In the non-zero modes the command is encoded and sent, and the round outcome is played
         // when it arrives.
         if(this.mode != 0) {
            BattleUnit player = MainCanvas.player;
            int skillId = player.command;
            int targetId = 0;
            int itemId = -1;
            if(skillId >= 100) {
               int slotIndex = skillId - 100;
               // A skill is sent by its skill id, but only when its slot's [3] is 0 or 3;
               // otherwise -1 is sent.
               skillId = player.passiveSkills[slotIndex][3] != 0 && player.passiveSkills[slotIndex][3] != 3?-1:(int)player.passiveSkills[slotIndex][0];
            }

            // Target encoding: 0 for none or a group; an ally player (type 0) by its id; an enemy
            // (type 1) as minus its id with showEnemyDetails, else as minus its 1-based slot, so
            // slot 2 gives -3. Other combinations stay 0.
            if(player.target == null) {
               targetId = 0;
            } else if(player.targetSide == 1) {
               if(player.target.type == 0) {
                  targetId = player.target.id;
               }
            } else if(player.targetSide == 2 && player.target.type == 1) {
               if(showEnemyDetails) {
                  targetId = -player.target.id;
               } else {
                  targetId = -(player.targetSlot + 1);
               }
            }

            if(skillId == 4) {
               itemId = player.usedItem.itemId;
            }

            // showEnemyDetails chooses between two request ids. The parameters go in the order
            // mode, rounds, skill, target, item.
            short requestId = showEnemyDetails?(short)66:(short)51;
            Object[] params = new Object[]{new Integer(this.mode), new Short(this.rounds), new Integer(skillId), new Integer(targetId), new Integer(itemId)};
            MainCanvas.sendPacket(requestId, params, false, 0L);
            // Waits in state 10, which paint shows as a please-wait message, until the outcome
            // arrives from elsewhere.
            this.setState(10);
            return;
         }

         // Mode 0 resolves the round here and plays it as a server round is played.
         this.resolveRound();
         this.setState(5);
         return;
      case 4:
         // Nothing here: while in state 4, playback is advanced by paint.
         return;
      case 5:
         // true means no actions were waiting, so the round is over; false means effects were
         // queued and state 4 plays them.
         if(this.buildEffectQueue()) {
            if(this.mode == 0) {
               // Mode 0 judges the outcome locally. In the other modes battleResult was already
               // set by incoming data, and a win records each enemy's rank here.
               this.battleResult = this.getBattleResult();
            } else if(this.battleResult == 1) {
               for(int i = 0; i < this.enemyUnits.size(); ++i) {
                  MainCanvas.itemList.addElement(new Short(((BattleUnit)this.enemyUnits.elementAt(i)).rank));
               }
            }

            if(this.battleResult != 0) {
               if(!showEnemyDetails && this.mode == 0) {
                  MainCanvas.sendMoveRequest(this.battleResult, this.actorIndex, this.enemyUnits);
               }

               if(!showEnemyDetails) {
                  switch(this.battleResult) {
                  case 1:
                     // After a win the field monster is deactivated and, unless permanent, a
                     // countdown in milliseconds is started for its id: respawnSeconds 30 gives
                     // 30000.
                     MainCanvas.monsters[this.actorIndex].active = false;
                     if(!MainCanvas.monsters[this.actorIndex].permanent) {
                        MainCanvas.countdowns.put(new Integer(MainCanvas.monsters[this.actorIndex].id), new Integer(MainCanvas.monsters[this.actorIndex].respawnSeconds * 1000));
                     }

                     // A win and a loss or escape leave different targetId values on the player.
                     MainCanvas.player.targetId = 2000;
                     break;
                  case 2:
                  case 3:
                     MainCanvas.player.targetId = 5000;
                     break;
                  default:
                     break;
                  }
               }

               // Units are reset before the result screen (type 2, loadTarget 51) replaces this
               // battle.
               this.resetUnits();
               Display2 resultScreen;
               (resultScreen = new Display2((byte)2)).loadTarget = 51;
               MainCanvas.setScreen(resultScreen);
               return;
            }

            // Outcome 0: the next turn starts from the command wheel.
            this.setState(0);
            return;
         }

         this.setState(4);
         return;
      case 6:
         // The frame time is summed, and the description panel appears after 1 s without
         // navigation. Any move or cancel hides it and restarts the count.
         this.idleTicks += MainCanvas.getFrameTime();
         if(this.idleTicks > 1000) {
            this.hintVisible = true;
         }

         if(MainCanvas.consumeKey(10, true)) {
            this.setState(0);
            this.idleTicks = 0;
            this.hintVisible = false;
         } else if(MainCanvas.consumeKey(0, true)) {
            --this.selection;
            if(this.selection < 0) {
               // Up from the first row wraps to the last, and down from the last wraps to the
               // first.
               this.selection = this.skillNames.length - 1;
            }

            this.idleTicks = 0;
            this.hintVisible = false;
         } else if(MainCanvas.consumeKey(1, true)) {
            ++this.selection;
            if(this.selection >= this.skillNames.length) {
               this.selection = 0;
            }

            this.idleTicks = 0;
            this.hintVisible = false;
         } else if(!MainCanvas.consumeKey(4, true) && !MainCanvas.consumeKey(9, true)) {
            // Key 21 pages through a long description, wrapping from pageCount back to 1.
            if(MainCanvas.consumeKey(21, true)) {
               ++Display2.page;
               if(Display2.page > Display2.pageCount) {
                  Display2.page = 1;
               }

               Display2.pageChanged = true;
            }
         } else {
            // The +100 marks a skill selection for state 2. It is added only once so a repeated
            // confirm cannot push it to 200. cursorBlink keeps the list drawn during target
            // picking.
            if(this.selection < 100) {
               this.selection += 100;
            }

            this.idleTicks = 0;
            this.hintVisible = false;
            MainCanvas.cursorBlink = true;
            this.setState(2);
         }
         break;
      case 7:
         this.idleTicks += MainCanvas.getFrameTime();
         if(this.idleTicks > 1000) {
            this.hintVisible = true;
         }

         if(MainCanvas.consumeKey(10, true)) {
            this.idleTicks = 0;
            this.hintVisible = false;
            this.setState(0);
         } else if(MainCanvas.consumeKey(0, true)) {
            --this.itemIndex;
            if(this.itemIndex < 0) {
               this.itemIndex = this.itemNames.length - 1;
            }

            this.idleTicks = 0;
            this.hintVisible = false;
         } else if(MainCanvas.consumeKey(1, true)) {
            ++this.itemIndex;
            if(this.itemIndex >= this.itemNames.length) {
               this.itemIndex = 0;
            }

            this.idleTicks = 0;
            this.hintVisible = false;
         } else if(MainCanvas.consumeKey(4, true) || MainCanvas.consumeKey(9, true)) {
            this.idleTicks = 0;
            this.hintVisible = false;
            MainCanvas.player.usedItem = (Item)MainCanvas.player.bag.elementAt(this.itemIndexes[this.itemIndex]);
            // An item with conditions goes through state 2 for its checks and targeting. An item
            // without them is used on the player at once and committed.
            if(MainCanvas.player.usedItem.stats.entries.size() > 0) {
               this.setState(2);
            } else {
               this.actionType = 1;
               this.cursor = MainCanvas.player.targetSlot;
               if(this.playerUnits.size() == 1) {
                  this.cursor = 0;
               } else {
                  this.cursor = this.indexOfUnit(MainCanvas.player);
               }

               MainCanvas.player.setTarget(MainCanvas.player, this.cursor, this.actionType);
               this.setState(3);
            }
         }
         break;
      case 11: {
         // Keys 0 and 3 step backwards and keys 1 and 2 forwards, wrapping and skipping disabled
         // allies. Resetting scrollOffset makes the panel slide in again for the new unit.
         if(MainCanvas.consumeKey(0, true) || MainCanvas.consumeKey(3, true)) {
            this.cursor = this.findNextUnit(this.playerUnits, this.cursor, false, (byte)2);
            this.scrollOffset = 0;
         } else if(MainCanvas.consumeKey(1, true) || MainCanvas.consumeKey(2, true)) {
            this.cursor = this.findNextUnit(this.playerUnits, this.cursor, false, (byte)1);
            this.scrollOffset = 0;
         }

         if(!MainCanvas.consumeKey(4, true) && !MainCanvas.consumeKey(9, true)) {
            if(MainCanvas.consumeKey(10, true)) {
               // Cancel goes back to the command wheel, leaving the chosen skill unused.
               this.setState(1);
               return;
            }
            break;
         }

         // The cursor was already moved onto a valid index by findNextUnit, so elementAt gets
         // an in-range value.
         BattleUnit target = (BattleUnit)this.playerUnits.elementAt(this.cursor);
         MainCanvas.player.setTarget(target, this.cursor, this.actionType);
         this.setTarget(target, this.cursor, this.actionType);
         this.setState(3);
         return;
      }
      case 12: {
         // Same as state 11, but allowDown keeps disabled allies in the cycle.
         if(MainCanvas.consumeKey(0, true) || MainCanvas.consumeKey(3, true)) {
            this.cursor = this.findNextUnit(this.playerUnits, this.cursor, true, (byte)2);
            this.scrollOffset = 0;
         } else if(MainCanvas.consumeKey(1, true) || MainCanvas.consumeKey(2, true)) {
            this.cursor = this.findNextUnit(this.playerUnits, this.cursor, true, (byte)1);
            this.scrollOffset = 0;
         }

         if(!MainCanvas.consumeKey(4, true) && !MainCanvas.consumeKey(9, true)) {
            if(MainCanvas.consumeKey(10, true)) {
               this.setState(1);
               return;
            }
            break;
         }

         BattleUnit target = (BattleUnit)this.playerUnits.elementAt(this.cursor);
         MainCanvas.player.setTarget(target, this.cursor, this.actionType);
         this.setTarget(target, this.cursor, this.actionType);
         this.setState(3);
         return;
      }
      case 14: {
         // Same navigation over enemyUnits, skipping disabled enemies.
         if(MainCanvas.consumeKey(0, true) || MainCanvas.consumeKey(3, true)) {
            this.cursor = this.findNextUnit(this.enemyUnits, this.cursor, false, (byte)2);
            this.scrollOffset = 0;
         } else if(MainCanvas.consumeKey(1, true) || MainCanvas.consumeKey(2, true)) {
            this.cursor = this.findNextUnit(this.enemyUnits, this.cursor, false, (byte)1);
            this.scrollOffset = 0;
         }

         if(!MainCanvas.consumeKey(4, true) && !MainCanvas.consumeKey(9, true)) {
            if(MainCanvas.consumeKey(10, true)) {
               this.setState(1);
               return;
            }
            break;
         }

         BattleUnit target = (BattleUnit)this.enemyUnits.elementAt(this.cursor);
         MainCanvas.player.setTarget(target, this.cursor, this.actionType);
         this.setTarget(target, this.cursor, this.actionType);
         this.setState(3);
         return;
      }
      case 17: {
         // The cursor cycles over enemies and players together: with 3 enemies and 2 allies, 0 to
         // 4 wrap around.
         int total = this.enemyUnits.size() + this.playerUnits.size();
         if(this.subState < 0) {
            break;
         }

         if(this.subState == 0) {
            if(MainCanvas.consumeKey(0, true) || MainCanvas.consumeKey(2, true)) {
               ++this.cursor;
               if(this.cursor >= total) {
                  this.cursor = 0;
               }

               this.scrollOffset = 0;
            } else if(MainCanvas.consumeKey(1, true) || MainCanvas.consumeKey(3, true)) {
               --this.cursor;
               if(this.cursor < 0) {
                  this.cursor = total - 1;
               }

               this.scrollOffset = 0;
            }

            if(!MainCanvas.consumeKey(4, true) && !MainCanvas.consumeKey(9, true)) {
               if(MainCanvas.consumeKey(10, true)) {
                  // Leaving inspect sets subState back to -1 and drops the cached icons before the
                  // wheel returns.
                  --this.subState;
                  this.icons[0] = null;
                  this.icons[1] = null;
                  this.setState(1);
               }
            } else {
               BattleUnit unit;
               if(this.cursor >= this.enemyUnits.size()) {
                  unit = (BattleUnit)this.playerUnits.elementAt(this.cursor - this.enemyUnits.size());
               } else {
                  unit = (BattleUnit)this.enemyUnits.elementAt(this.cursor);
               }

               int[][] effects = unit.partitionEffects();
               // Entry count for browsing: every buff, plus 2 element slots when paint shows them,
               // plus 1 for charge. Example: 3 buffs on a player with charge gives 6.
               this.subCount = effects[0].length + effects[1].length;
               // two extra entries for the element slots
               if(unit instanceof Player || unit instanceof EnemyUnit && showEnemyDetails) {
                  this.subCount += 2;
               }

               if(unit.charge > 0) {
                  ++this.subCount;
               }

               this.subCursor = 0;
               // A unit with no entries stays at subState 0, so confirming it does nothing.
               if(this.subCount > 0) {
                  ++this.subState;
               }
            }
         }

         if(this.subState >= 1) {
            if(MainCanvas.consumeKey(0, true) || MainCanvas.consumeKey(2, true)) {
               --this.subCursor;
               Display2.page = 1;
            } else if(MainCanvas.consumeKey(1, true) || MainCanvas.consumeKey(3, true)) {
               ++this.subCursor;
               Display2.page = 1;
            }

            // Both ends wrap: -1 becomes subCount-1 and subCount becomes 0.
            if(this.subCursor >= this.subCount) {
               this.subCursor = 0;
            } else if(this.subCursor < 0) {
               this.subCursor = this.subCount - 1;
            }

            // Cancel returns to choosing a unit, keeping the cursor where it was.
            if(MainCanvas.consumeKey(10, true)) {
               --this.subState;
            }

            if(MainCanvas.consumeKey(21, true)) {
               ++Display2.page;
               if(Display2.page > Display2.pageCount) {
                  Display2.page = 1;
                  return;
               }
            }
         }
         break;
      }
      case 111:
         if(MainCanvas.hasKeyDown()) {
            if(this.state == 111) {
               this.message = "";
            }

            // Assigned directly, so previousState still holds the value the message was opened
            // with.
            this.state = this.previousState;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Puts every player unit back into its normal state when the battle ends, before the result
    * screen opens.
    */
   private void resetUnits() {
      for(int i = 0; i < this.playerUnits.size(); ++i) {
         ((Player)this.playerUnits.elementAt(i)).reset();
         // The down and escaped flags a local round set must not carry into the next battle.
         ((Player)this.playerUnits.elementAt(i)).clearState();
      }

   }

   /**
    * Mode 0: the player's choice in player.command (1 attack, 2 pass, 3 escape, 4 item, a
    * passiveSkills index + 100 for a skill) on player.target, or on every standing unit of side
    * targetSide when target is null, then each standing enemy's attack on the player. The hp and mp
    * changes are applied to the units and queued as BattleActions for state 5.
    */
   private void resolveRound() {
      Player player = MainCanvas.player;
      int choice = player.command;
      // targetSide picks the side. With no single target, every standing unit on that side is hit,
      // as for the -101 and -102 group choices.
      Vector side = player.targetSide == 1 ? this.playerUnits : this.enemyUnits;
      Vector targets = new Vector();
      for(int i = 0; i < side.size(); ++i) {
         BattleUnit unit = (BattleUnit)side.elementAt(i);
         if(player.target == null ? !unit.isDisabled() : unit == player.target) {
            targets.addElement(unit);
         }
      }

      BattleUnit[] chosen = new BattleUnit[targets.size()];
      targets.copyInto(chosen);
      // Escape only sets bit 2 on the player; no action is queued for it.
      if(choice == 3) {
         player.stateFlags |= 2;
      } else if(choice == 4) {
         player.usedItem.useItem(player, chosen, this.actionQueue);
      } else if(choice == 1) {
         this.actionQueue.addElement(strike(player, null, chosen, 0));
      } else if(choice >= 100) {
         // levelData: [0] the mp cost, [7] the charge delta (state 2 has checked both).
         short[] entry = player.passiveSkills[choice - 100];
         SkillTemplate skill = SkillTemplate.get(entry[0]);
         short[] data = skill.levelData[entry[1] - 1];
         // attrValues[24] loses the mp cost and charge takes the level's delta. The cost goes to
         // strike negated so it shows as the actor's mp change.
         player.attrValues[24] -= data[0];
         player.charge += data[7];
         this.actionQueue.addElement(strike(player, skill, chosen, -data[0]));
      }

      for(int i = 0; i < this.enemyUnits.size(); ++i) {
         BattleUnit enemy = (BattleUnit)this.enemyUnits.elementAt(i);
         // The player's state is checked before each enemy, so once one enemy leaves the player
         // disabled or sealed, the enemies after it do not attack.
         if(!enemy.isDisabled() && !player.isDisabled() && !player.isSealed()) {
            this.actionQueue.addElement(strike(enemy, null, new BattleUnit[]{player}, 0));
         }
      }
   }

   /**
    * One attack, or a skill with a damage class, on each target: it hits when a roll under 100 is
    * below the actor's hit (15) less the target's evasion (16), doubles on a roll below the
    * actor's critical (17), and takes a roll between the actor's attack 6 and 27 less the target's
    * armour (10), at least 1 and at most the target's hp. A target left with 0 hp is down (flag 1).
    * A skill without a damage class only shows on its targets.
    */
   private static BattleAction strike(BattleUnit actor, SkillTemplate skill, BattleUnit[] targets, int actorMp) {
      boolean damage = skill == null || skill.flags[0] != 0;
      byte[] hits = new byte[targets.length];
      byte[] criticals = new byte[targets.length];
      int[] hp = new int[targets.length];
      for(int i = 0; i < targets.length; ++i) {
         BattleUnit target = targets[i];
         // A skill without a damage class always hits. Otherwise, with hit 90 and evasion 20,
         // rolls 0 to 69 hit, which is 70 in 100.
         hits[i] = (byte)(!damage || random.nextInt(100) < actor.getStat(15) - target.getStat(16) ? 1 : 0);
         if(damage && hits[i] == 1) {
            criticals[i] = (byte)(random.nextInt(100) < actor.getStat(17) ? 1 : 0);
            int low = actor.getStat(6);                // a weapon's lowest (attribute 122) and highest (121) attack
            // With attack 10 to 14 and armour 5, the roll gives 10 to 14 and then 5 to 9. Armour
            // 20 still leaves 1. A critical shifts left by 1, doubling the amount.
            int amount = Math.max(1, low + random.nextInt(actor.getStat(27) - low + 1) - target.getStat(10)) << criticals[i];
            // Stored negative and capped at the target's remaining hp: 18 damage on 10 hp gives
            // -10, which leaves exactly 0 and sets the down flag.
            hp[i] = -Math.min(amount, target.attrValues[23]);
            target.attrValues[23] += hp[i];
            if(target.attrValues[23] == 0) {
               target.stateFlags |= 1;
            }
         }
      }

      return SkillTemplate.createAction(actor, skill, 0, 0, actorMp, damage ? 1 : 0, damage ? 2 : 0, targets, hits, criticals, hp, new int[targets.length], new int[targets.length], null);
   }

   /**
    * Draws a 3 px track of width w and fills value*w/max of it in three one-pixel rows coloured
    * fillHigh, fillMid and fillLow. value 30, max 120, w 40 fills 10 px. The dark outline is drawn
    * only when some fill shows.
    */
   public static void drawProgressBar(Graphics g, int x, int y, int w, int h, int value, int max, int fillHigh, int fillMid, int fillLow) {
      g.setColor(15527118);
      g.fillRoundRect(x, y, w, 3, 2, 2);
      g.setColor(14595701);
      g.drawRoundRect(x, y, w, 3, 2, 2);
      int fillWidth = value * w / max;
      if(fillWidth > 0) {
         g.setColor(0);
         g.drawLine(x + 1, y - 1, x + w, y - 1);
         g.drawLine(x + 1, y + 3, x + w, y + 3);
         g.drawLine(x, y, x, y + 3 - 1);
         g.drawLine(x + w + 1, y, x + w + 1, y + 3 - 1);
         g.setColor(fillHigh);
         g.drawLine(x + 1, y, x + fillWidth, y);
         g.setColor(fillMid);
         g.fillRect(x + 1, y + 1, fillWidth, 1);
         g.setColor(fillLow);
         g.drawLine(x + 1, y + 2, x + fillWidth, y + 2);
      }

   }

   /**
    * Returns this unit's kind-0 effects that are playing, in reverse queue order. Like the state-4
    * loop, it starts effects whose layer (start tick) equals effectTick. Both run before effectTick
    * advances, so an effect starts on the same tick whichever reaches it first.
    */
   private Vector collectEffects(BattleUnit unit) {
      Vector result = new Vector();
      // Walks the queue backwards, so the returned list is in reverse queue order.
      for(int i = this.effectQueue.size() - 1; i >= 0; --i) {
         SceneNode fx;
         if((fx = (SceneNode)this.effectQueue.elementAt(i)).layer == this.effectTick) {
            fx.flags = 1;
         }

         if(fx.target == unit && fx.kind == 0 && fx.flags == 1) {
            result.addElement(fx);
         }
      }

      return result;
   }

   /**
    * Returns 1 when every enemy is disabled, which includes an empty enemy list. It returns 2 when
    * the player is disabled, 3 when sealed and 0 while the battle goes on. A win also appends the
    * enemy ranks to MainCanvas.itemList on each call.
    */
   public final byte getBattleResult() {
      // Starts as true, so an empty enemy list counts as a win.
      boolean allDown = true;

      for(int i = 0; i < this.enemyUnits.size(); ++i) {
         if(!((BattleUnit)this.enemyUnits.elementAt(i)).isDisabled()) {
            allDown = false;
            break;
         }
      }

      if(allDown) {
         for(int i = 0; i < this.enemyUnits.size(); ++i) {
            MainCanvas.itemList.addElement(new Short(((BattleUnit)this.enemyUnits.elementAt(i)).rank));
         }

         return 1;
      } else if(MainCanvas.player.isDisabled()) {
         return 2;
      } else {
         return (byte)(MainCanvas.player.isSealed()?3:0);
      }
   }

   /**
    * Records the state being left, so the message state 111 can return to it. The direct
    * assignments in states 1 and 111 skip this record.
    */
   public final void setState(int newState) {
      this.previousState = this.state;
      this.state = newState;
   }

   /**
    * Lists the bag's type-0 items (not its pieces of equipment) at or below the player's level. An item with conditions is listed only if the
    * player holds the skill named in its first condition at the minimum level or higher. Returns
    * false when none is listed. It keeps the previous itemIndex while that is still in the list, else it starts at 0.
    */
   private boolean loadItems() {
      Vector items;
      if((items = MainCanvas.player.bag) != null && items.size() != 0) {
         int count = 0;

         // Counting pass. An item with conditions counts only if some passive matches its first
         // condition's skill id at its minimum level or higher; the labelled continue moves to the
         // next item at the first match.
         itemLoop:
         for(int i = 0; i < items.size(); ++i) {
            Item item;
            if((item = (Item)items.elementAt(i)).type == 0 && item.requiredLevel <= MainCanvas.player.level) {
               if(item.stats.entries.size() > 0) {
                  int[] condition = (int[])item.stats.entries.elementAt(0);
                  int skillId = condition[0];
                  short minLevel = (short)condition[1];

                  for(int j = 0; j < MainCanvas.player.passiveSkills.length; ++j) {
                     if(MainCanvas.player.passiveSkills[j][0] == skillId && MainCanvas.player.passiveSkills[j][1] >= minLevel) {
                        ++count;
                        continue itemLoop;
                     }
                  }

                  // No passive met the condition, so the item is not counted.
                  continue;
               }

               ++count;
            }
         }

         this.itemNames = new String[count];
         this.itemIndexes = new int[count];
         int listIndex = 0;

         // The filling pass uses the same filter, so exactly count rows are filled and
         // itemIndexes[i] points back into the bag.
         for(int i = 0; i < items.size(); ++i) {
            Item item;
            if((item = (Item)items.elementAt(i)).type == 0 && item.requiredLevel <= MainCanvas.player.level) {
               if(item.stats.entries.size() > 0) {
                  int[] condition = (int[])item.stats.entries.elementAt(0);
                  int skillId = condition[0];
                  short minLevel = (short)condition[1];

                  for(int j = 0; j < MainCanvas.player.passiveSkills.length; ++j) {
                     if(MainCanvas.player.passiveSkills[j][0] == skillId && MainCanvas.player.passiveSkills[j][1] >= minLevel) {
                        // Label is the item name followed by " x " and its bonus value.
                        this.itemNames[listIndex] = item.name + " x " + item.bonus;
                        this.itemIndexes[listIndex++] = i;
                        break;
                     }
                  }
               } else {
                  this.itemNames[listIndex] = item.name + " x " + item.bonus;
                  this.itemIndexes[listIndex++] = i;
               }
            }
         }

         if(this.itemIndex < 0 || this.itemIndex >= count) {
            this.itemIndex = 0;
         }

         return count > 0;
      } else {
         return false;
      }
   }

   /**
    * Finds a unit's position on its own side: types 0 and 2 are looked up in playerUnits and all
    * other types in enemyUnits. Returns -1 for null or for a unit in neither list.
    */
   private int indexOfUnit(BattleUnit unit) {
      if(unit == null) {
         return -1;
      } else {
         if(unit.type == 0 || unit.type == 2) {
            for(int i = 0; i < this.playerUnits.size(); ++i) {
               if(this.playerUnits.elementAt(i) == unit) {
                  return i;
               }
            }
         } else {
            for(int i = 0; i < this.enemyUnits.size(); ++i) {
               if(this.enemyUnits.elementAt(i) == unit) {
                  return i;
               }
            }
         }

         return -1;
      }
   }

   /**
    * Keeps the target last given to the player, for the repeat key to reuse.
    */
   private void setTarget(BattleUnit target, int index, int targetType) {
      this.currentTarget = target;
      this.targetIndex = index;
      this.targetType = targetType;
   }

   /**
    * Returns the index of an acceptable unit: any unit with allowDown, else one that is not
    * disabled. Direction 0 keeps index if it is already acceptable, otherwise searches forward
    * from 0. Direction 1 searches forward from index+1 and direction 2 backward from index-1,
    * wrapping at both ends. With units 0 to 2, unit 1 disabled and index 0, direction 1 skips 1
    * and returns 2. The loop ends only when some acceptable unit exists.
    */
   private static byte findNextUnit(Vector units, int index, boolean allowDown, byte direction) {
      byte found = -1;
      if(index >= 0 && index < units.size()) {
         if(allowDown) {
            found = (byte)index;
         } else {
            BattleUnit unit;
            if((unit = (BattleUnit)units.elementAt(index)) != null && !unit.isDisabled()) {
               found = (byte)index;
            }
         }
      }

      if(direction == 0) {
         if(found == index) {
            return found;
         }

         index = 0;
      }

      int step = 1;
      if(direction == 1) {
         ++index;
      } else if(direction == 2) {
         --index;
         step = -1;
      }

      while(true) {
         if(index >= units.size()) {
            index = 0;
         }

         if(index < 0) {
            index = units.size() - 1;
         }

         if(units.elementAt(index) != null) {
            BattleUnit unit = (BattleUnit)units.elementAt(index);
            if(allowDown) {
               if(unit != null) {
                  return (byte)index;
               }
            } else if(unit != null && !unit.isDisabled()) {
               return (byte)index;
            }

            index += step;
         }
      }
   }

   /**
    * Turns every queued action into SceneNodes whose layer is their start tick, then empties
    * actionQueue and resets effectTick. Actions are laid out one after another: each starts where
    * the previous one's duration ended. Returns true, after counting the round, only when there
    * was nothing to lay out.
    */
   private boolean buildEffectQueue() {
      if(this.actionQueue.size() == 0) {
         ++this.rounds;
         return true;
      } else {
         this.effectQueue.removeAllElements();
         int tick = 0;

         for(int a = 0; a < this.actionQueue.size(); ++a) {
            BattleAction action = (BattleAction)this.actionQueue.elementAt(a);
            Vector queue = this.effectQueue;
            int startTick = tick;
            int time = tick;
            int duration;
            // A kind-5 skill becomes one type-7 node and takes no time of its own, so the next
            // action starts on the same tick.
            if(action.skill != null && action.skill.kind == 5) {
               SceneNode fx;
               (fx = new SceneNode((byte)7)).layer = time;
               fx.target = action.actor;
               fx.action = action.skill;
               fx.mode = action.actionId;
               fx.level = action.actorHpChange;
               fx.value = action.actorMpChange;
               queue.addElement(fx);
               duration = 0;
            } else {
               byte[][] animations;
               if(action.skill == null) {
                  animations = BattleAction.defaultAnimations;
               } else {
                  // Each skill has one animation set for actors on side 2 and another for the
                  // other side.
                  animations = action.actor.side == 2?action.skill.animationsLeft:action.skill.animationsRight;
               }

               // animations[0] plays on the actor before anything else; later steps wait for all
               // its frames.
               if(action.actionId != -1 && animations[0] != null) {
                  int[] offsets = BattleAction.getAnchor(action.skill, 0, action.actor.side);
                  SceneNode fx = SceneNode.createAnimation(animations[0], time, action.actor, action.actor.posX, action.actor.posY, 0, 0, action.actor.getWidth(), action.actor.getHeight(), (byte)offsets[0], (byte)offsets[1], BattleAction.isHidden(action.skill, 0));
                  queue.addElement(fx);
                  time += fx.effects.length;
               }

               // The actor's own hp change shows as a motion plus a number, 2 ticks before the
               // next step. An mp change adds only a motion and takes no time.
               if(action.actorHpChange != 0) {
                  queue.addElement(SceneNode.createMotion(action.actor, time, action.actorHpChange, 0, action.actor.getAnimationState(), 0, 0));
                  queue.addElement(SceneNode.createNumber(action.actorHpChange, time, 0, action.actor, true, null));
                  time += 2;
               }

               if(action.actorMpChange != 0) {
                  queue.addElement(SceneNode.createMotion(action.actor, time, 0, action.actorMpChange, action.actor.getAnimationState(), 0, 0));
               }

               // Move mode 1 walks the actor to one target's side: left of a side-2 target and
               // right otherwise, a third of the sprite height off. With several targets it walks
               // to a fixed centre point for its side.
               if(action.moveMode == 1) {
                  int[] destination;
                  if(action.targets.size() == 1) {
                     BattleUnit target = (BattleUnit)action.targets.elementAt(0);
                     int[] point = new int[2];
                     if(target.side == 2) {
                        point[0] = target.posX - target.getSpriteWidth(0);
                        point[1] = target.posY - target.getSpriteHeight(0) / 3;
                     } else {
                        point[0] = target.posX + target.getSpriteWidth(0);
                        point[1] = target.posY + target.getSpriteHeight(0) / 3;
                     }

                     destination = point;
                  } else if(action.actor.side == 2) {
                     destination = BattleAction.leftCenter;
                  } else {
                     destination = BattleAction.rightCenter;
                  }

                  SceneNode fx = SceneNode.createMotion(action.actor, time, 0, 0, 0, destination[0], destination[1]);
                  queue.addElement(fx);
                  time += fx.effects.length;
               }

               SceneNode pose = null;
               // Pose before impact: a three-frame pose 6 for a skill with linked triggers and no
               // damage class, or with a class above 1; pose 2 for class 1, and for plain actions
               // that have a hit animation or actionId 0. A chosen pose adds 2 ticks.
               if(action.actionId != -1) {
                  if(action.skill != null && action.skill.flags != null) {
                     Vector linked = new Vector();
                     short[] ids = action.skill.triggerIds[0];

                     for(int i = 0; i < ids.length; ++i) {
                        linked.addElement(SkillTemplate.triggers.elementAt(ids[i]));
                     }

                     if(action.skill.flags[0] == 0 && linked.size() > 0) {
                        pose = SceneNode.createPose(action.actor, time, new byte[]{6, 6, 6});
                     } else if(action.skill.flags[0] == 1) {
                        pose = SceneNode.createPose(action.actor, time, new byte[]{2});
                     } else if(action.skill.flags[0] > 1) {
                        pose = SceneNode.createPose(action.actor, time, new byte[]{6, 6, 6});
                     }
                  } else if(animations[3] != null || action.actionId == 0) {
                     pose = SceneNode.createPose(action.actor, time, new byte[]{2});
                  }
               }

               if(pose != null) {
                  time += 2;
                  queue.addElement(pose);
               }

               // every target's effects start at the same tick
               int targetStart = time;

               for(int i = 0; i < action.targets.size(); ++i) {
                  time = targetStart;
                  BattleUnit target = (BattleUnit)action.targets.elementAt(i);
                  // animations[1] travels from the actor to the target and animations[2] plays on
                  // the target, each delaying the steps after it. animations[3] plays on the
                  // target without delaying them.
                  if(action.actionId != -1 && animations[1] != null) {
                     int[] offsets = BattleAction.getAnchor(action.skill, 1, action.actor.side);
                     SceneNode fx = SceneNode.createAnimation(animations[1], time, action.actor, action.actor.posX, action.actor.posY, target.posX, target.posY, action.actor.getWidth(), action.actor.getHeight(), (byte)offsets[0], (byte)offsets[1], BattleAction.isHidden(action.skill, 1));
                     queue.addElement(fx);
                     time += fx.effects.length;
                  }

                  if(action.actionId != -1 && animations[2] != null) {
                     int[] offsets = BattleAction.getAnchor(action.skill, 2, action.actor.side);
                     SceneNode fx = SceneNode.createAnimation(animations[2], time, target, target.posX, target.posY, 0, 0, target.getWidth(), target.getHeight(), (byte)offsets[0], (byte)offsets[1], BattleAction.isHidden(action.skill, 2));
                     queue.addElement(fx);
                     time += fx.effects.length;
                  }

                  if(action.actionId != -1 && animations[3] != null) {
                     int[] offsets = BattleAction.getAnchor(action.skill, 3, action.actor.side);
                     queue.addElement(SceneNode.createAnimation(animations[3], time, target, target.posX, target.posY, 0, 0, target.getWidth(), target.getHeight(), (byte)offsets[0], (byte)offsets[1], BattleAction.isHidden(action.skill, 3)));
                  }

                  if(action.actionId != -1 && action.hitResults[i] == 1) {
                     SceneNode fx = SceneNode.createPose(target, time, new byte[]{3, 3, 0});
                     queue.addElement(fx);
                     time += fx.effects.length;
                  }

                  // A miss shows floating text instead of numbers. A hit shows the hp and then the
                  // mp change, 2 ticks apart.
                  if(action.hitResults[i] == 0) {
                     queue.addElement(SceneNode.createText("躲闪", time, target.posX + target.getWidth() / 2, target.posY - target.getHeight(), target.posX - 24, target.posY - target.getHeight() - 25, BattleUnit.damageColors[0]));
                  } else {
                     if(action.hpChanges[i] != 0) {
                        queue.addElement(SceneNode.createNumber(action.hpChanges[i], time, action.critical[i], target, true, action.skill));
                        time += 2;
                     }

                     if(action.mpChanges[i] != 0) {
                        queue.addElement(SceneNode.createNumber(action.mpChanges[i], time, action.critical[i], target, false, action.skill));
                        time += 2;
                     }
                  }

                  queue.addElement(SceneNode.createMotion(target, time, action.hpChanges[i], action.mpChanges[i], target.getAnimationState(), 0, 0));
                  if(action.statusChanges != null && action.statusChanges[i] != 0) {
                     int value = action.statusChanges[i];
                     SceneNode fx;
                     (fx = new SceneNode((byte)6)).layer = time + 5;
                     fx.target = target;
                     fx.colour = value;
                     queue.addElement(fx);
                  }
               }

               // time now holds the last target's end, since each target restarts from
               // targetStart. The actor idles 5 ticks later and, with returnMode 2, walks back to
               // its slot 1 tick after that.
               time += 5;
               SceneNode idle = SceneNode.createPose(action.actor, time, new byte[]{0});
               ++time;
               queue.addElement(idle);
               if(action.returnMode == 2) {
                  queue.addElement(SceneNode.createMotion(action.actor, time, 0, 0, 0, action.actor.slotX(action.actor.battleSlot), action.actor.slotY()));
               }

               // Four spare ticks end the action. With startTick 0 and the idle pose at 23, time
               // is 24 and the duration is 28, so the next action starts at tick 28.
               duration = time + 4 - startTick;
            }

            tick += duration;
         }

         this.actionQueue.removeAllElements();
         this.effectTick = 0;
         return false;
      }
   }

   /**
    * Packs the HUD's two element slots into one number each: primary id + 1 (57 for none),
    * secondary id + 29 (58 for none). A player's equipIds[0] 3 gives 4 and accessoryIds[0] 2 gives
    * 31. Enemies without showEnemyDetails get 0 for both, and paint does not draw their slots.
    */
   public static int[] getElementCodes(BattleUnit unit) {
      int primary = 0;
      int secondary = 0;
      int[] codes = new int[2];
      if(unit instanceof Player) {
         Player playerUnit;
         if((playerUnit = (Player)unit).equipIds[0] < 0) {
            primary = 57;
         } else {
            primary = playerUnit.equipIds[0] + 1;
         }

         if(playerUnit.accessoryIds[0] < 0) {
            secondary = 58;
         } else {
            secondary = playerUnit.accessoryIds[0] + 29;
         }
      } else if(showEnemyDetails && unit instanceof EnemyUnit) {
         EnemyUnit enemyUnit;
         if((enemyUnit = (EnemyUnit)unit).primaryElement < 0) {
            primary = 57;
         } else {
            primary = enemyUnit.primaryElement + 1;
         }

         if(enemyUnit.secondaryElement < 0) {
            secondary = 58;
         } else {
            secondary = enemyUnit.secondaryElement + 29;
         }
      }

      codes[0] = primary;
      codes[1] = secondary;
      return codes;
   }

   /**
    * The overworld HUD's two school names, lettered as paint letters them (yellow outline, black
    * text, "无" for none) into images with a clear background. An image is rebuilt only when its
    * code from getElementCodes differs from the cached one. Returns the codes the images now
    * show, for the caller to keep as the cache.
    */
   public static int[] renderElementNames(Player player, int[] cached, Image[] images) {
      int[] codes = getElementCodes(player);
      for(int i = 0; i < 2; ++i) {
         if(codes[i] == cached[i]) {
            continue;
         }
         // 57 and 58 are the "none" codes; otherwise the primary is stored +1, the secondary +29.
         String name = codes[i] == 57 + i ? "无" : Display2.elementNames[codes[i] - (i == 0 ? 1 : 29)];
         // 2 px are added each way for the one-pixel outline on every side.
         int w = Display2.font.stringWidth(name) + 2;
         int h = Display2.font.getHeight() + 2;
         Image image = Image.createImage(w, h);
         Graphics g = image.getGraphics();
         // The background is filled with a key colour that the pixel pass below clears.
         g.setColor(0xff00ff);
         g.fillRect(0, 0, w, h);
         g.setFont(Display2.font);
         g.setColor(16776960);
         g.drawString(name, 0, 1, 20);
         g.drawString(name, 2, 1, 20);
         g.drawString(name, 1, 0, 20);
         g.drawString(name, 1, 2, 20);
         g.setColor(0);
         g.drawString(name, 1, 1, 20);
         // The fill colour becomes transparent, so only the lettering covers the HUD.
         int[] rgb = new int[w * h];
         image.getRGB(rgb, 0, w, 0, 0, w, h);
         for(int k = 0; k < rgb.length; ++k) {
            if((rgb[k] & 0xffffff) == 0xff00ff) {
               rgb[k] = 0;
            }
         }
         images[i] = Image.createRGBImage(rgb, w, h, true);
      }
      return codes;
   }

   private static void drawMarker(Graphics g, BattleUnit unit) {
      // bobbing marker above the unit
      if(MainCanvas.popupY % 10 < 5) {
         MainCanvas.iconSprites.drawPart(g, 10, unit.posX + unit.getSpriteWidth(0) / 2 - MainCanvas.iconSprites.getFrameWidth(10) / 2, unit.posY - unit.getSpriteHeight(0), 36);
         ++MainCanvas.popupY;
      } else if(MainCanvas.popupY % 10 <= 9) {
         MainCanvas.iconSprites.drawPart(g, 10, unit.posX + unit.getSpriteWidth(0) / 2 - MainCanvas.iconSprites.getFrameWidth(10) / 2, unit.posY - unit.getSpriteHeight(0) - 2, 36);
         ++MainCanvas.popupY;
      }

   }
}
