package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen
{
  protected Thread worker;
  private boolean focusable;
  protected int step;
  protected int offset;
  protected int count;
  protected int selection;
  protected String title;
  // one bit per key code this screen reacts to
  private int keyMask;

  public abstract void paint(Graphics paramGraphics);

  public abstract void update();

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

  public final void setOffset(int offset)
  {
    this.offset = offset;
  }

  /**
   * Codes must stay below 32 for the shift to set a distinct bit. Only codes 0..22 are ever tested
   * in handleKey.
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
   * Runs update first on every call. Keys are skipped only while a key is down and the screen is
   * locked. Codes are scanned lowest first, and the method returns on the first one consumed, so
   * at most one key is handled per call. A consumed code with no handler yields false.
   */
  public final boolean handleKey()
  {
    update();

    BaseScreen screen = this;

    if (!MainCanvas.hasKeyDown() || !screen.isLocked())
    {
      for (int i = 0; i <= 22; i++) {
        if ((screen.keyMask & 1 << i) == 0)
          continue;
        if (!(MainCanvas.consumeKey(i, true)))
          continue;
        // key codes 11..22 are also reported as action ids 0..11
        if (i >= 11 && i <= 22) {
          screen.onKeyAction(i - 11);
        }
        switch (i)
        {
        case 1:
          return screen.onKeyBit1();
        case 9:
          return screen.onKeyBit9();
        case 10:
          return screen.onKeyBit10();
        case 11:
          return screen.onKeyBit11();
        case 17:
          return screen.onKeyBit17();
        case 18:
          return screen.onKeyBit18();
        case 3:
          return screen.onKeyBit3();
        case 0:
          return screen.onKeyBit0();
        case 2:
          return screen.onKeyBit2();
        case 12:
          return screen.onKeyBit12();
        case 15:
          return screen.onKeyBit15();
        case 4:
          return screen.onKeyBit4();
        case 22:
          return screen.onKeyBit22();
        default:
          return false;
        }
      }

    }

    return false;
  }

  /**
   * Handlers return false unless overridden, and their result becomes the result of handleKey.
   */
  public boolean onKeyBit4()
  {
    return false;
  }

  public boolean onKeyBit0()
  {
    return false;
  }

  public boolean onKeyBit1()
  {
    return false;
  }

  public boolean onKeyBit2()
  {
    return false;
  }

  public boolean onKeyBit3()
  {
    return false;
  }

  public boolean onKeyBit12()
  {
    return false;
  }

  public boolean onKeyBit15()
  {
    return false;
  }

  public boolean onKeyBit17()
  {
    return false;
  }

  public boolean onKeyBit18()
  {
    return false;
  }

  public boolean onKeyBit11()
  {
    return false;
  }

  public boolean onKeyBit9()
  {
    return false;
  }

  public boolean onKeyBit10()
  {
    return false;
  }

  public boolean onKeyBit22()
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
