package unnamed;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas
   extends GameCanvas
   implements Runnable
 {
   private long frameTime;
 	public static MainCanvas instance;

 	public static Display display;
   public static Screen currentMessage;
   public static long tick = 0;
   public static ScriptInterpreter scene;
   public static Player player;
   public static Vector pendingEvents = new Vector();
   private static short mapCols;
   private static short mapHeight;
   public static short tileWidth; 
   public static short tileHeight; 
   public static short cameraY;
   public static short viewWidth;
   public static short viewHeight;
   private static int currentRoomId2;
   private static int dotOffsetX;
   public static short currentRoomId = -1, targetId = -1;
   public static byte cursorImage = -1;
   public static byte cursorState = -1, heroY = -1;
   public static GameObject[] chats = null;
   public static boolean hasPendingRoom = false;
   public static String chatText2 = null;
   private static Image backBuffer = null;

   public static boolean busy = false;

   public static BitmapFont portrait;
   public static SpriteSheet iconSheet, lightSprite;
   public static SpriteSheet uiSprites;
   public static Image logoImage;
   public static Image[] iconImages = new Image[2];
   public static SpriteSheet pendingSprite;
   public static SpriteSheet currentTask = null;
   private static BitmapFont mainTileSet;
   public static int chatChoice;
   public static short menuWidth;
   private static short rowHeight;
   public static int activeIndex, elapsedSeconds;
   private static boolean flagReady;
   public static short scrollX;
   public static short gameSpeed;
   public static boolean flagN4;
   private static int scrollOffset2;
   public static boolean cursorBlink;
   private static int blinkCounter;

   public static byte[] readBytes(DataInputStream stream)
     {
       try
       {
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         int count = 0;
         byte[] buffer = new byte[64];
         
         // Reads in chunks of up to 64 bytes until end of stream. An empty stream gives a
         // zero-length array.
         while ((count = stream.read(buffer)) != -1)
           output.write(buffer, 0, count); 
         byte[] data = output.toByteArray();
         output.close();
         return data;
       }
       catch (Throwable e)
       {
         // Any failure, including IOException, leaves this method unchecked through rethrow, so
         // callers get no compile-time warning.
         throw rethrow(e);
       }
     }
   
   public static void drawHud(Graphics graphics, int anchor, int flags) {
       graphics.setFont(Screen.font);
       int top = 0;
       // 16 and 32 are the MIDP TOP and BOTTOM anchors. Any other anchor draws at the top.
       if (anchor == 16) {
           top = 0;
       } else if (anchor == 32) {
           top = viewHeight - rowHeight;
       }

      Screen.drawBox(graphics, 0, top, menuWidth,
             rowHeight, true, (byte) 3);

       if ((flags & 1) != 0) {
           int textY = top + (rowHeight / 4 + 2);
           int hp;
           int mp;
           // While activeIndex is 0 or more, the player's live HP and MP are shown instead of
           // attributes 23 and 24.
           if (activeIndex >= 0) {
               hp = player.currentHp;
               mp = player.currentMp;
           } else {
               hp = player.getAttr(23);
               mp = player.getAttr(24);
           }
           // The clip starts at x 31 so the digits stay right of the left part of the bar. The
           // full view clip is restored afterwards.
           graphics.setClip(31, textY - rowHeight / 2,
        		   viewWidth - 31, viewHeight - textY + rowHeight / 2);
           String text = new StringBuffer().append(hp).append("/").append(player.getAttr(13)).toString();
           DialogBox.drawDigits(text, graphics, 31, textY, 6);

           textY += rowHeight / 2 - 4;
           text = new StringBuffer().append(mp).append("/").append(player.getAttr(14)).toString();
           DialogBox.drawDigits(text, graphics, 31, textY, 6);
           graphics.setClip(0, 0, viewWidth, viewHeight);
       }
   }

   public static int[] drawMenu(Graphics graphics, Object[] items, int x, int y, int selected, int maxRows, byte menuType, int layout, String title, boolean showIcons) {
       // Type 3 always uses layout 1, and the absolute flag is always passed as false.
       return menuType == 3 ? drawMenuFull(graphics, items, x, y, selected, maxRows, false, (byte) 3, 1, title, showIcons) : drawMenuFull(graphics, items, x, y, selected, maxRows, false, menuType, layout, title, showIcons);
   }

   public static int[] drawMenuFull(Graphics graphics, Object[] items, int x, int y, int selected, int maxRows, boolean absolute, byte menuType, int layout, String title, boolean showIcons) {

	       int width = 0;
	       int height = 0;

	       int visibleRows = -1;

	       boolean centerY = false;
	       boolean centerX = false;

	       for (int i = 0; i < items.length; i++) {
	           int textWidth;
	           if(items[i] instanceof String) {
	               textWidth = Screen.font.stringWidth(((String)items[i]).toString());
	               if(width < textWidth) {
	                   width = textWidth;
	               }
	           }else if(items[i] instanceof Item) {
	               Item item = (Item)items[i];
	               textWidth = Screen.font.stringWidth(item.getDisplayName(false, -1));
	               if(width < textWidth) {
	                   width = textWidth;
	               }
	           } else if(items[i] instanceof Slot) {
	               Slot slot = (Slot) items[i];
	               textWidth = Screen.font.stringWidth(slot.label);
	               if (width < textWidth) {
	                   width = textWidth;
	               }
	           }
	       }

	       if(items.length == 0) {
	           width = Screen.font.stringWidth("啊啊啊啊");
	       }

	       if(menuType == 1) {
	           width += 30;
	       } else if(menuType == 2) {
	           width += 20;
	       } else if(menuType == 3 || menuType == 4) {
	           width += 10;
	       }

	       if(showIcons) {
	           width += Screen.iconWidth;
	       }

	       // Rows are one pixel tighter than lineHeight. With lineHeight 16 the step is 15, so 3
	       // items under a title give 15 * 4 + 6 = 66.
	       int lineStep = Screen.lineHeight - 1;
	       if(items.length > 4 && menuType == 2) {
	           height = lineStep * 4 + 6;
	       } else if(title != null && title != "") {
	           height = lineStep * (items.length + 1) + 6;
	       } else {
	           height = lineStep * items.length + 6;
	       }

	       if(y == -1) {
	           centerY = true;
	           if (menuType == 2) {
	               y = viewHeight - height - 30;
	           } else {
	               y = (viewHeight - height) / 2;
	           }
	       }

	       if(y < 0) {
	           y = 0;
	       }

	       if(x == -1) {
	           centerX = true;
	           x = (viewWidth - width) / 2;
	       }

	       if(x < 0) {
	           x = 0;
	       }

	       if(x + width > viewWidth) {
	           width = viewWidth - x;
	       }

	       // too tall for the screen: shrink to whole rows and show fewer of them
	       if(y + height > viewHeight - 10) {
	           // Keeps only whole rows in the space above the 10-pixel bottom margin. With
	           // viewHeight 208, y 100 and step 15 this gives 98 / 15 * 15 = 90, which is 6 rows,
	           // or 5 under a title.
	           height = (viewHeight - y - 10) / lineStep * lineStep;

	           if(height > viewHeight - 10) {
	               height = (viewHeight - 10) / lineStep * lineStep;
	           }

	           visibleRows = height / lineStep;

	           if(title != null && title != "") {
	               --visibleRows;
	           }

	           if(visibleRows > items.length) {
	               visibleRows = items.length;
	           }

	           // The 6 pixels of top and bottom padding are added back after the row count is
	           // taken.
	           height += 6;

	           if(y + height > viewHeight) {
	               y = viewHeight - height;
	           }

	           if(centerY) {
	               y = (viewHeight - height) / 2;
	           }
	       }

	       // An empty menu always sits 35 pixels above the bottom, whatever position was asked
	       // for.
	       if(items.length == 0) {
	           y = viewHeight - 35;
	       }

	       if(visibleRows == -1) {
	           if(items.length > 4 && menuType == 2) {
	               visibleRows = 4;
	           } else {
	               visibleRows = items.length;
	           }
	       }

	       // Layout 2 overrides all earlier sizing with a fixed 3-row strip along the bottom,
	       // inset 20 pixels on each side.
	       if(layout == 2) {
	           x = 20;
	           y = viewHeight - (lineStep * 3 + (uiSprites.getHeight(7) << 1)) + 4;
	           width = viewWidth - 40;
	           height = lineStep * 3 + 3;
	           visibleRows = 3;
	       }

	       // The offset is recomputed on every call from the selection alone. For example, with 4
	       // visible rows and selection 6 the offset is 3, so rows 3 to 6 are shown.
	       scrollOffset2 = 0;
	       if(items.length <= 0) {
	           selected = 0;
	       }

	       if(selected == 0) {
	           scrollOffset2 = 0;
	       } else if(selected >= scrollOffset2 + visibleRows) {
	           scrollOffset2 = selected - visibleRows + 1;
	       } else if(selected < scrollOffset2) {
	           scrollOffset2 = selected;
	       }

	       int upArrowY = -1;
	       int downArrowY = -1;
	       if(scrollOffset2 > 0) {
	           // Scroll arrows bob 5 pixels, switching every 5 ticks.
	           upArrowY = y + 4 + (int)(tick / 5L) % 2 * 5;
	           if(centerX) {
	               x = (viewWidth - width) / 2;
	           }
	       }

	       if(scrollOffset2 + visibleRows < items.length) {
	           downArrowY = y + height - 4 - (int)(tick / 5L) % 2 * 5;
	           if(upArrowY == -1 && centerX) {
	               x = (viewWidth - width) / 2;
	           }
	       }

	           boolean icons = showIcons;
	           String caption = title;
	           int mode = layout;
	           byte type = menuType;
	           boolean focused = false;
	           int current = selected;
	           int downY = downArrowY;
	           int boxHeight = height;
	           int step = lineStep;
	           int rows = visibleRows;
	           int boxWidth = width;
	           int boxY = y;
	           int boxX = x;
	           int upY = upArrowY;
	           Object[] entries = items;
	           Graphics g = graphics;
	           if(type == 1 || type == 2) {
	               // The clip reaches 15 pixels above and to the right of the box so the frame and
	               // arrows can draw outside it.
	               g.setClip(boxX, boxY - 15, boxWidth + 15, boxHeight + 20);
	               g.setColor(15253329);
	               int frameWidth = boxWidth + (uiSprites.getWidth(7) << 1);
	               int frameHeight = boxHeight + (uiSprites.getHeight(7) << 1);
	               g.fillRect(boxX + 2, boxY + 2, boxWidth - 4, boxHeight - 4);
	               Screen.drawBox(g, boxX - uiSprites.getWidth(7), boxY - uiSprites.getHeight(7) + 1, frameWidth, frameHeight, true, (byte)1);

	               int captionY = boxY + 3 + (Screen.lineHeight - Screen.fontHeight) / 2;
	               if(caption != null && caption != "") {
	                   // The caption bar is capped at the box width minus its two end caps, frames
	                   // 57 and 58.
	                   int maxCaptionWidth = boxWidth - (uiSprites.getWidth(57) << 1);
	                   int captionWidth = Screen.font.stringWidth(caption);
	                   int barWidth = captionWidth > maxCaptionWidth?maxCaptionWidth:captionWidth;
	                   int barX = boxX + boxWidth / 2 - barWidth / 2;
	                   uiSprites.drawFrame(g, 57, barX - uiSprites.getWidth(57), captionY, 20);
	                   uiSprites.drawFrame(g, 58, barX + barWidth, captionY, 20);
	                   g.setColor(14590792);
	                   g.fillRect(barX, captionY, barWidth, uiSprites.getHeight(57));
	                   g.setColor(0);
	                   DialogBox.drawCaption(g, caption, barX, captionY - 2, maxCaptionWidth, Screen.fontHeight, true, false);
	               }

	               g.setFont(Screen.font);
	               int textWidth = 0;

	               for (int i = scrollOffset2; i < scrollOffset2 + rows && i < entries.length; i++) {
	                   int row;
	                   // A caption takes the first row, so entries move down by one.
	                   if(caption != null && caption != "") {
	                       row = i - scrollOffset2 + 1;
	                   } else {
	                       row = i - scrollOffset2;
	                   }

	                   int rowY = boxY + step * row + 3 + (Screen.lineHeight - Screen.fontHeight) / 2;
	                   int textX = boxX + boxWidth / 2 - Screen.font.stringWidth(entries[i].toString()) / 2;
	                   if(entries[i] instanceof String) {
	                       if(i == current) {
	                           g.setColor(14587473);
	                           g.fillRoundRect(boxX + 2, rowY, boxWidth - 4, Screen.fontHeight, 4, 4);
	                           g.setColor(0);
	                           if(icons) {
	                               uiSprites.drawFrame(g, 69, boxX + 13, rowY + (Screen.fontHeight - 8) / 2 - 2, 20);
	                               uiSprites.drawFrame(g, i + 27, boxX + 15, rowY + (Screen.fontHeight - 8) / 2, 20);
	                               g.drawString(entries[i].toString(), textX + Screen.iconWidth / 2, rowY, 20);
	                           } else if(mode == 2) {
	                               g.drawString(entries[i].toString(), boxX + 8 + uiSprites.getWidth(59), rowY, 20);
	                           } else {
	                               g.drawString(entries[i].toString(), textX, rowY, 20);
	                           }
	                       } else {
	                           g.setColor(0);
	                           if(icons) {
	                               uiSprites.drawFrame(g, 68, boxX + 13, rowY + (Screen.fontHeight - 8) / 2 - 2, 20);
	                               uiSprites.drawFrame(g, i + 27, boxX + 15, rowY + (Screen.fontHeight - 8) / 2, 20);
	                               g.drawString(entries[i].toString(), textX + Screen.iconWidth / 2, rowY, 20);
	                           } else if(mode == 2) {
	                               g.drawString(entries[i].toString(), boxX + 8 + uiSprites.getWidth(59), rowY, 20);
	                           } else {
	                               g.drawString(entries[i].toString(), textX, rowY, 20);
	                           }
	                       }

	                       textWidth = Screen.font.stringWidth(entries[i].toString());
	                   } else if(entries[i] instanceof Item) {
	                       Item item = (Item)entries[i];
	                       textX = boxX + 8 + uiSprites.getWidth(59);
	                       if(i == current) {
	                           g.setColor(14587473);
	                           g.fillRoundRect(boxX + 2, rowY, boxWidth - 4, Screen.fontHeight, 4, 4);
	                       }

	                       g.setColor(0);
	                       if(mode == 2) {
	                           // Frame 59 marks the item in its slot only when the equipped id
	                           // matches and that slot's state is not -1.
	                           if(player.equipped[item.slot].itemId == item.id && player.equipped[item.slot].state != -1) {
	                               uiSprites.drawFrame(g, 59, boxX + 8, rowY + (step - uiSprites.getWidth(59)) / 2, 20);
	                           }

	                           // Frame 71 is drawn when canEquip fails, unless the item is the one
	                           // equipped in its slot.
	                           if(!DialogBox.canEquip(player.professions[0], player.level, item) && player.equipped[item.slot].itemId != item.id) {
	                               uiSprites.drawFrame(g, 71, boxX + 8, rowY + (step - uiSprites.getWidth(59)) / 2, 20);
	                           }
	                       }

	                       if(item.requiredLevel > player.level) {
	                           item.drawItem(g, textX, rowY, focused, false, boxWidth - 6, true);
	                       } else {
	                           item.drawItem(g, textX, rowY, focused, false, boxWidth - 6, false);
	                       }

	                       textWidth = Screen.font.stringWidth(item.name);
	                   } else if(entries[i] instanceof Slot) {
	                       Slot slot = (Slot)entries[i];
	                       textX = boxX + boxWidth / 2 - Screen.font.stringWidth(slot.label) / 2;
	                       if(i == current) {
	                           g.setColor(14587473);
	                           g.fillRoundRect(boxX + 2, rowY, boxWidth - 4, Screen.fontHeight, 4, 4);
	                       }

	                       g.setColor(0);
	                       g.drawString(slot.label, textX, rowY, 20);
	                       textWidth = Screen.font.stringWidth(slot.label);
	                   }

	                   if(i == current) {
	                       // The pointer goes after the label, using the width measured for this
	                       // row's entry type.
	                       DialogBox.drawPointer(g, textX + textWidth, rowY + Screen.fontHeight / 2 - uiSprites.getHeight(4) - 2, 20);
	                       if(cursorBlink) {
	                           uiSprites.drawFrame(g, 5, boxX + 8 + 6, boxY + step * (i - scrollOffset2) + (Screen.lineHeight - Screen.fontHeight) / 2 + Screen.lineHeight / 2, 6);
	                           // the counter never advances, so the marker is shown for a single frame
	                           if(0 > 0) {
	                               ++blinkCounter;
	                           } else {
	                               cursorBlink = false;
	                           }
	                       }
	                   }
	               }

	               if(upY != -1) {
	                   if(caption != null && caption != "") {
	                       uiSprites.drawFrame(g, 65, boxX + boxWidth / 2, boxY + step, 17);
	                   } else {
	                       uiSprites.drawFrame(g, 65, boxX + boxWidth / 2, boxY, 17);
	                   }
	               }

	               if(downY != -1) {
	                   uiSprites.drawFrame(g, 64, boxX + boxWidth / 2, boxY + boxHeight + 3, 33);
	               }

	               g.setClip(0, 0, viewWidth, viewHeight);
	           }

	           if(type == 3) {
	               g.setColor(16777155);
	               g.fillRect(boxX + 2, boxY + 2, boxWidth - 4, boxHeight - 4);
	               g.setFont(Screen.font);
	               g.setClip(boxX, boxY, boxWidth, boxHeight);

	               int i;
	               Item item;
	               // Unlike the loop above, this one does not check entries.length. It relies on
	               // selected being below items.length, so that scrollOffset2 + rows stays within
	               // the array.
	               for (i = scrollOffset2; i < scrollOffset2 + rows; i++) {
	                   if(entries[i] instanceof String) {
	                       g.setColor(0);
	                       g.drawString(entries[i].toString(), boxX + 19, boxY + step * (i - scrollOffset2) + 3 + (Screen.lineHeight - Screen.fontHeight) / 2, 20);
	                   } else if(entries[i] instanceof Item) {
	                       item = (Item)entries[i];
	                       item.drawItem(g, boxX + 19, boxY + step * (i - scrollOffset2) + 3 + (Screen.lineHeight - Screen.fontHeight) / 2, focused, false, boxWidth - 6, false);
	                   }
	               }

	               // The clip is widened before the arrows and border are drawn. The border is
	               // drawn last so it lies over the rows.
	               g.setClip(boxX, boxY - 16, boxWidth, boxHeight + 32);
	               if(upY != -1) {
	                   uiSprites.drawFrame(g, 65, boxX + boxWidth / 2, boxY - 3, 17);
	               }

	               if(downY != -1) {
	                   uiSprites.drawFrame(g, 64, boxX + boxWidth / 2, boxY + boxHeight + 3, 33);
	               }

	               Screen.drawBox(g, boxX - 21, boxY - 16, boxWidth + 42, boxHeight + 17 + 16 - 2, false, (byte)3);
	           }

	       // Returns the final top-left corner after centering, clamping and layout overrides.
	       return new int[]{x, y};
	   }

   /**
    * Clears mainTileSet and pendingSprite first so they can be collected before the sprites and
    * the map below are loaded.
    */
   public final Screen startGame(int index) {
       mainTileSet = null;
       pendingSprite = null;
       currentTask = loadSprite("die");
       Player.sprites[0] = new BitmapFont("da_male");
       Player.sprites[1] = new BitmapFont("da_female");
       lightSprite = loadSprite("light");

       try {
           // If loading map 15 fails, flagReady stays false, and stopGame then skips reloading the
           // room map.
           loadMap(15);
           backBuffer = null;
           busy = false;
           flagReady = true;
       } catch (Exception e) {
           flagReady = false;
       }

       // Player setup and the speed and flag values below run whether or not the map loaded.
       player.enterFighting((byte)2);
       player.layoutSlot((byte)1);
       scrollX = 0;
       activeIndex = index;
       gameSpeed = 1;
       flagN4 = true;
       if(chats != null) {
           for(int i = 0; i < chats.length; ++i) {
               chats[i].reset();
           }
       }

       Screen screen = new Screen((byte)18);
       (screen.getPanel()).activeIndex = index;
       return screen;
   }

   public static void readChatForm() {
       if(hasPendingRoom) {
           Displayable current = display.getCurrent();
           if(current instanceof Form) {
               Form form = (Form)current;
               // Reads the form only when its title matches one of the two chat titles. Item 0
               // must be a TextField and item 1 a ChoiceGroup, or the casts throw.
               if(Screen.formTitle != null && (Screen.formTitle.equals("发起聊天") || Screen.formTitle.equals("回复密聊"))) {
                   String text = ((TextField)form.get(0)).getString().trim();
                   int choice = ((ChoiceGroup)form.get(1)).getSelectedIndex();
                   chatText2 = text;
                   chatChoice = choice;
               }
           }

           // The pending flag is cleared even when nothing was read.
           hasPendingRoom = false;
       }
   }

   public static void sendUseItem(int index) {
       // chats must be non-null and the index within range. A null entry sends nothing.
       if(chats[index] != null) {
           ChatMessage msg = new ChatMessage(5, 1, 0);
           msg.intArgs[0] = index;
           addAction(msg);
       }
   }

   /**
    * The room map is reloaded only when startGame loaded map 15, using only the low 4 bits of
    * currentRoomId.
    */
   public static void stopGame() {
       Screen chatScreen = getChatScreen();
       activeIndex = -1;
       busy = false;
       if(flagReady) {
           try {
        	   loadMap(currentRoomId & 0xf);
           } catch (IOException e) {
               // the previous map stays loaded
           }
       }

       flagReady = false;
       if(chatScreen != null && chatScreen.getPanel() != null) {
           chatScreen.getPanel();
           if(BarRenderer.enabled) {
               player.refreshPending = true;
           }
       }

       elapsedSeconds = 0;
       player.resetState();
       setScreen(null);
       loadCoreResources();
       // Slot registrations are cleared only after loadCoreResources has run.
       Slot.instances.clear();
   }

   protected final void hideNotify() {
   }

   protected final void showNotify() {
       if(activeIndex > -1) {
           for(int i = 0; i < pendingEvents.size(); ++i) {
               ChatMessage message;
               // Removes only the first queued command-32 message. It returns right away so the
               // loop does not continue over the shrunken Vector.
               if((message = (ChatMessage)pendingEvents.elementAt(i)).command == 32) {
                   removeAction(message);
              	   return;
               }
           }

       }
   }

   public static void sendMessage(int command, int target, String text) {
       ChatMessage message = new ChatMessage(command, 2, 0);
       message.intArgs[0] = target;
       message.intArgs[1] = 0;
       message.stringArgs = new String[]{text};
       int effect = message.getEffect();
       // The page for the message's effect is requested before the message itself is queued.
       if(!scene.hasPage(effect, false)) {
           sendTaskRequest((short)effect);
       }

       addAction(message);
   }

   public static void requestLocation() {
       if(player != null && currentRoomId > 0) {
           String notice = "正在计算位置，请稍后......";
           int found;
           int tileX;
           int tileY;
           int column;
           int row;
           // Outside the map or at negative pixels, sends the packed fallback location. For
           // example, targetId 3 and cursorImage 5 pack to 3 << 4 | 5 = 53.
           if(player.getTileX() > mapCols || player.getTileY() > mapHeight || player.pixelX < 0 || player.pixelY < 0) {
               sendDialogCommand(4000, (short)(targetId << 4 | cursorImage & 15), cursorState, heroY, notice);
               return;
           }

           // When the probe hits at the player's own spot, sends the current tile if a rescue
           // point exists. Otherwise it shows a message and sends nothing.
           if(isTileBlocked(player.pixelX, player.pixelY)) {
               if(player.rescuePoint != null) {
                   sendDialogCommand(4000, currentRoomId, player.getTileX(), player.getTileY(), notice);
           } else {
        	   showMessage("您没有卡死", (byte)1);
           }

           return;
       }

           found = 0;
           tileX = player.getTileX();
           tileY = player.getTileY();
           column = 0;
           row = tileY;

           // look for a free tile on growing rings around the player
           for(int ring = 1; ring < 5; ++ring) {
               for(column = tileX - ring; column <= tileX + ring; ++column) {
                   for(row = tileY - ring; row <= tileY + ring; ++row) {
                       // The breaks skip the loop increments, so column and row keep the tile that
                       // matched when the search succeeds.
                       if(Math.abs(column - tileX) >= ring && Math.abs(row - tileY) >= ring && isTileBlocked(column * tileWidth, row * tileHeight)) {
                           found = 1;
                           break;
                       }
                   }

                   if(found != 0) {
                       break;
                   }
               }

               if(found != 0) {
                   break;
               }
           }

           if(found != 0) {
               sendDialogCommand(4000, currentRoomId, column, row, notice);
       } else {
           sendDialogCommand(4000, (short)(targetId << 4 | cursorImage & 15), cursorState, heroY, notice);
       }

       }
   }

   private static boolean isTileBlocked(int x, int y) {
	   boolean blocked = false;

       // Direction 1 shifts the probe 5 pixels up and 2 shifts it 5 pixels left. Directions 0 and
       // 3 probe in place.
       for(int direction = 0; direction <= 3; ++direction) {
           int offsetX = 0;
           int offsetY = 0;
           switch(direction) {
           case 1:
               offsetX = 0;
               offsetY = -5;
               break;
           case 2:
           case 6:
               offsetX = -5;
               offsetY = 0;
               break;
           default:
               break;
           }

           // The probe is as wide as the player and one tile tall, with its bottom edge at y. Any
           // result above 1 counts, and the first hit ends the loop.
           int result = instance.clipMovement(offsetX + x, offsetY + y - tileHeight, player.getWidth(), tileHeight, direction, 5, x, y - tileHeight);
           if(result > 1) {
               blocked = true;
               break;
           }
       }

       return blocked;
   }

   // throws a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
       // The cast is unchecked and erased, so the original throwable is thrown unchanged. T is
       // inferred as RuntimeException at the call site, so no throws clause is needed. This method
       // never returns; the return type only lets callers write "throw rethrow(e)".
       throw (T) thrown;
   }

}
