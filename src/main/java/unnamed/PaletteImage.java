package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PaletteImage
{
	Image m_image;

	int mode;

	public Palette palette;

	public static int MODE_NONE  = 0;
	public static int MODE_IMAGE = 1;

	int[] pixels;

	DataBlock h_blk;

	// 数据块方式
	public PaletteImage( Palette palette, DataBlock h_blk )
	{
		this.palette = palette;
		this.h_blk   = h_blk;

		mode		= 0;
	}


	public void rebuild( Palette palette )
	{
		if ( mode == MODE_IMAGE )
		{
			return;
		}

		int width  = this.getWidth();
		int height = this.getHeight();

		byte[] blk_data  = h_blk.data;
		this.pixels = new int[width * height];

		Palette currentPalette = palette;

		for ( int y = 0 ; y < height ; y++ )
		{
			for ( int x = 0 ; x < width ; x++ )
			{
				int pos = y * width + x;

				this.pixels[ pos ] =
					currentPalette.image[ blk_data[ pos ] & 255 ];
			}
		}

		if ( this.m_image != null )
		{
			this.m_image = Image.createRGBImage
				( this.pixels, h_blk.width, h_blk.height, true );
		}
	}


	public final void draw( Graphics g, int x, int y, int align )
	{
		try
		{
			int dx = x;
			int dy = y;

			if ( ( align & 8 ) != 0 )
			{
				dx -= this.getWidth();
			}

			if ( ( align & 32 ) != 0 )
			{
				dy -= this.getHeight();
			}

			if ( ( align & 1 ) != 0 )
			{
				dx -= this.getWidth() / 2;
			}

			if ( ( align & 2 ) != 0 )
			{
				dy -= this.getHeight() / 2;
			}

			// 原始数据方式: 第一次画时由像素建图 (之后 rebuild 会重建它), 图片按裁剪区和 alpha 绘制
			if ( this.m_image == null )
			{
				if ( this.pixels == null )
				{
					this.rebuild( this.palette );
				}

				this.m_image = Image.createRGBImage( this.pixels, this.h_blk.width, this.h_blk.height, true );
			}

			g.drawImage( this.m_image, dx, dy, 20 );

		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

		return;
	}


	public final int getWidth()
	{
		if ( this.mode == MODE_IMAGE )
		{
			return this.m_image.getWidth();
		}
		else
		{
			return this.h_blk.width;
		}
	}


	public final int getHeight()
	{
		if ( this.mode == MODE_IMAGE )
		{
			return this.m_image.getHeight();
		}
		else
		{
			return this.h_blk.height;
		}
	}


	// 在调色板副本的每个颜色上或上 mask 后重建像素
	public final void rebuild( int mask )
	{
		Palette copy = this.palette.copy();

		for ( int i = 0 ; i < copy.image.length ; i++ )
		{
			copy.image[i] |= mask;
		}

		this.rebuild( copy );
	}


	// 在调色板副本中把 RGB 为 oldRgb 的颜色换成 newRgb(保留 alpha)后重建像素
	public final void rebuild( int oldRgb, int newRgb )
	{
		Palette copy = this.palette.copy();

		for ( int i = 0 ; i < copy.image.length; i++ )
		{
			int color = copy.image[i];
			if ( ( color & 16777215 ) == oldRgb )
			{
				copy.image[i] = newRgb | color & -16777216;
			}
		}

		this.rebuild( copy );
	}

}
