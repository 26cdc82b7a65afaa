/*
 * Draws a picture stored as one palette index byte per pixel in a DataBlock. rebuild turns each
 * index into an ARGB color from a palette, and draw creates the Image from those pixels on its
 * first call and then draws it with the requested alignment. The int-argument rebuild variants
 * change a copy of the palette first, so the stored palette stays as it was. Outside MODE_IMAGE
 * the width and height come from the block.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PaletteImage
{
	Image image;

	int mode;

	public Palette palette;

	public static int MODE_NONE  = 0;
	public static int MODE_IMAGE = 1;

	int[] pixels;

	DataBlock block;

	// 数据块方式
	public PaletteImage( Palette palette, DataBlock block )
	{
		this.palette = palette;
		this.block   = block;

		mode		= MODE_NONE;
	}


	/**
	 * The palette passed in is used for this pass only and is not stored in this.palette. Nothing
	 * happens in MODE_IMAGE.
	 */
	public void rebuild( Palette palette )
	{
		if ( mode == MODE_IMAGE )
		{
			return;
		}

		int width  = this.getWidth();
		int height = this.getHeight();

		byte[] data  = block.data;
		this.pixels = new int[width * height];

		for ( int y = 0 ; y < height ; y++ )
		{
			for ( int x = 0 ; x < width ; x++ )
			{
				int pos = y * width + x;

				// The index byte is read unsigned, so values 128 to 255 reach the upper half of
				// the palette.
				this.pixels[ pos ] =
					palette.colors[ data[ pos ] & 255 ];
			}
		}

		// An existing image is recreated at once; if there is none yet, draw creates it later.
		if ( this.image != null )
		{
			this.image = Image.createRGBImage
				( this.pixels, block.width, block.height, true );
		}
	}


	public final void draw( Graphics g, int x, int y, int align )
	{
		try
		{
			int dx = x;
			int dy = y;

			// Alignment flags shift the top-left corner: HCENTER|BOTTOM at (100,50) for a 20×10
			// image draws at (90,40).
			if ( ( align & Graphics.RIGHT ) != 0 )
			{
				dx -= this.getWidth();
			}

			if ( ( align & Graphics.BOTTOM ) != 0 )
			{
				dy -= this.getHeight();
			}

			if ( ( align & Graphics.HCENTER ) != 0 )
			{
				dx -= this.getWidth() / 2;
			}

			if ( ( align & Graphics.VCENTER ) != 0 )
			{
				dy -= this.getHeight() / 2;
			}

			// 原始数据方式: 第一次画时由像素建图 (之后 rebuild 会重建它), 图片按裁剪区和 alpha 绘制
			if ( this.image == null )
			{
				if ( this.pixels == null )
				{
					this.rebuild( this.palette );
				}

				this.image = Image.createRGBImage( this.pixels, this.block.width, this.block.height, true );
			}

			g.drawImage( this.image, dx, dy, Graphics.TOP | Graphics.LEFT );

		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}


	public final int getWidth()
	{
		if ( this.mode == MODE_IMAGE )
		{
			return this.image.getWidth();
		}
		else
		{
			return this.block.width;
		}
	}


	public final int getHeight()
	{
		if ( this.mode == MODE_IMAGE )
		{
			return this.image.getHeight();
		}
		else
		{
			return this.block.height;
		}
	}


	// 在调色板副本的每个颜色上或上 mask 后重建像素
	public final void rebuild( int mask )
	{
		// For example, mask 0xFF000000 makes every palette color fully opaque.
		Palette copy = this.palette.copy();

		for ( int i = 0 ; i < copy.colors.length ; i++ )
		{
			copy.colors[i] |= mask;
		}

		this.rebuild( copy );
	}


	// 在调色板副本中把 RGB 为 oldRgb 的颜色换成 newRgb(保留 alpha)后重建像素
	public final void rebuild( int oldRgb, int newRgb )
	{
		Palette copy = this.palette.copy();

		for ( int i = 0 ; i < copy.colors.length; i++ )
		{
			int color = copy.colors[i];
			if ( ( color & 16777215 ) == oldRgb )
			{
				// The old color's alpha byte is kept and the new RGB is placed under it.
				copy.colors[i] = newRgb | color & -16777216;
			}
		}

		this.rebuild( copy );
	}

}
