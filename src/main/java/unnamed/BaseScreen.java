/*
 * Abstract base for a screen that paints itself and turns MainCanvas key presses into handler
 * calls. A subclass registers the key codes it cares about with addKeyCodes. Each handleKey call
 * then runs update and dispatches the lowest-numbered registered key that MainCanvas.consumeKey
 * accepts, returning that handler's result. The other fields are plain state, set through setters
 * for subclasses to read.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen
{
  protected Thread worker;
  private boolean focusable;
  protected int submenuIndex;
  protected int menuIndex;
  protected int count;
  protected int selection;
  protected String title;
  // one bit per key code this screen reacts to
  private int keyMask;

  public abstract void paint(Graphics g);

  public abstract void update();

  /**
   * The focusable flag is fixed at construction, and isFocusable is its only reader.
   */
  public BaseScreen(boolean focusable)
  {
    this.focusable = focusable;
  }

  public final void setSelection(int selection)
  {
    this.selection = selection;
  }

  public final void clearWorker()
  {
    this.worker = null;
  }

  public final int getCount()
  {
    return this.count;
  }

  public final void setMenuIndex(int menuIndex)
  {
    this.menuIndex = menuIndex;
  }

  /**
   * Each code sets bit 1 << code, so registering {0, 4} gives mask 17, which enables up and fire.
   * Registering a code twice changes nothing.
   */
  public final void addKeyCodes(byte[] codes)
  {
    for (int i = 0; i < codes.length; i++)
      this.keyMask |= 1 << codes[i];
  }

  public boolean isLocked()
  {
    return false;
  }

  public void onKeyAction(int id)
  {
  }

  /**
   * Keys are scanned from 0 to 22, and only the first registered key that consumeKey accepts is
   * handled. Any other pending keys wait for a later call. The scan is skipped only when a key is
   * down and isLocked returns true, which the default isLocked never does.
   */
  public final boolean handleKey()
  {
    update();

    if (!MainCanvas.hasKeyDown() || !isLocked())
    {
      for (int i = 0; i <= 22; i++) {
        if ((keyMask & 1 << i) == 0)
          continue;
        if (!(MainCanvas.consumeKey(i, true)))
          continue;
        // key codes 11..22 are also reported as action ids 0..11
        if (i >= 11 && i <= 22) {
          onKeyAction(i - 11);
        }
        // For code 17, onKeyAction(6) runs first, then onKey6. Codes with no case here, such as 5
        // to 8 or 13, make handleKey return false, although those of 11 or above still reach
        // onKeyAction.
        switch (i)
        {
        case 1:
          return onDown();
        case 9:
          return onLeftSoftKey();
        case 10:
          return onRightSoftKey();
        case 11:
          return onKey0();
        case 17:
          return onKey6();
        case 18:
          return onKey7();
        case 3:
          return onRight();
        case 0:
          return onUp();
        case 2:
          return onLeft();
        case 12:
          return onKey1();
        case 15:
          return onKey4();
        case 4:
          return onFire();
        case 22:
          return onStar();
        default:
          return false;
        }
      }

    }

    return false;
  }

  /**
   * Handlers return false unless overridden, and their result becomes the result of handleKey.
   * Key codes are MainCanvas's slots: 0-3 up, down, left, right, 4 fire, 9 and 10 the left and
   * right soft keys, 11-20 the digits 0-9, 22 '*'.
   */
  public boolean onFire()
  {
    return false;
  }

  public boolean onUp()
  {
    return false;
  }

  public boolean onDown()
  {
    return false;
  }

  public boolean onLeft()
  {
    return false;
  }

  public boolean onRight()
  {
    return false;
  }

  public boolean onKey1()
  {
    return false;
  }

  public boolean onKey4()
  {
    return false;
  }

  public boolean onKey6()
  {
    return false;
  }

  public boolean onKey7()
  {
    return false;
  }

  public boolean onKey0()
  {
    return false;
  }

  public boolean onLeftSoftKey()
  {
    return false;
  }

  public boolean onRightSoftKey()
  {
    return false;
  }

  public boolean onStar()
  {
    return false;
  }

  public final boolean isFocusable()
  {
    return this.focusable;
  }

  public final void setTitle(String title)
  {
    this.title = title;
  }
}
