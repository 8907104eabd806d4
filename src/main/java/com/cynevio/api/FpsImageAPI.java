/*
 * Turns 8-bit grayscale images stored in a raw layout (a 12-byte header, then one byte per pixel)
 * into other formats, and back. The decompress path checks the header, then decodes the payload
 * with a histogram-driven arithmetic decoder in up to three passes over four quarter-size planes,
 * and rebuilds pixels with an inverse 2x2 sum/difference step. The histogram tables are static:
 * COMP_init_hiso creates them, COMP_read_histo fills them for each pass, COMP_arit_decode reads
 * them and COMP_free_histo drops them, in that order. Other entry points wrap raw pixels as BMP or
 * ISO FIR, convert 256x400 images to and from WSQ with row order reversed, and pad a 256x400
 * Android Bitmap to 384 wide before writing a 24-bit BMP. Most failures are logged and come back
 * as null.
 */
package com.cynevio.api;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import java.io.IOException;

/**
 * This class contains APIs to convert Raw compressed image data  into different
 * FPS type
 * 
 * 
 */
public class FpsImageAPI {
	private static final String	TAG								= "Sample SDK 2.5.5fFpsImageAPI";
	/**
	 * Read once, when the class is initialised; when true, the methods below write debug logs and
	 * some stack traces.
	 */
	private static final boolean	help						= Setup.help;

	/**
	 * Register bounds for the 16-bit arithmetic decoder: the top code value, and the quarter, half
	 * and three-quarter points that COMP_arit_decode uses to decide when to rescale.
	 */
	private static final int	ONE								= (int) 0xffff;
	private static final int	QTR								= 0x4000;
	private static final int	HALF							= 0x8000;
	private static final int	THREEQTR						= 0xC000;

	/**
	 * Decoder state lives in static fields (histogram tables and their total), so
	 * all decodes share it and only one may run at a time.
	 */
	static private int[]	g_pui_HistoCount							;
	/**
	 * After COMP_read_histo, entry i holds the summed counts of all symbols below i, the lower
	 * edge of i's interval. g_pui_HistoCount[i] then holds the sum up to and including i, the
	 * upper edge. Only the first 256 entries are used.
	 */
	static private int[]	g_pui_HistoLeftCount;
	/**
	 * Sum of all 256 histogram counts (g_pui_HistoCount[255] after accumulation); every interval
	 * is scaled by it.
	 */
	static private int				g_i_HistoTotalCount							;
	private static int	Rawsizereq					= 0x05;
	/**
	 * The COMPRESS_* codes come from COMP_uncompress_image, and COMPRESS_uncompress_image maps
	 * them to the MORPHOERR_* values. Both allocation codes equal -6, so that failure keeps its
	 * number.
	 */
	private static final int	COMPRESS_RET_BAD_PARAMETER	= -691;
	private static final int	COMPRESS_INVALID_IMAGE		= -692;
	private static final int	COMPRESS_RET_ALLOC_FAILED	= -6;														/* Allocation failed */
	private static final int	MORPHOERR_BADPARAMETER		= -5;
	private static final int	COMPRESS_OVER_SIZE			= -376;
	private static final int	COMPRESS_RET_CORRUPTED_IMAGE= -690;
	private static final int	MORPHOERR_MEMORY_PC			= -6;
	private static final int	MORPHOERR_INTERNAL			= -1;

	private static final int	MORPHO_OK					= 0;


	/**
	 * Row alignment and bytes per pixel for the 24-bit BMP that bGetBmpFileData writes.
	 */
	private final static int	BMP_WIDTH_OF_TIMES			= 4;
	private static final int	BYTE_PER_PIXEL				= 3;

	/**
	 * This function decompresses the compressed raw data into uncompressed raw data.
	 * 
	 * @param bCompressedRawData : Compressed-RAW Data
	 * @return : Uncompressed data
	 */
	
	public static byte[] bGetUncompressedRawData(byte[ ] bCompressedRawData){
		if(help)
			Log.d(TAG, "bGetUncompressedRawData");
		byte[ ] bUcompressedImageData=null;
		if( null!=bCompressedRawData && bCompressedRawData.length!=0){
			try{
			// A rejected header comes back as -5, so this allocation throws
			// NegativeArraySizeException and the catch returns null. Null or empty input, and an
			// image the decoder rejects, also yield null.
			int UncompressedImageSize=Compress_Getrawimagesize(bCompressedRawData,bCompressedRawData.length);
			bUcompressedImageData=new byte[UncompressedImageSize];
			// The decoder fills the array just sized from the header. Any status other than
			// MORPHO_OK discards it, so callers get null and never a partly filled image.
			if(COMPRESS_uncompress_image(bCompressedRawData,bCompressedRawData.length,bUcompressedImageData,
					bUcompressedImageData.length)!=MORPHO_OK)
				bUcompressedImageData=null;
			
			}catch(Exception e){
				bUcompressedImageData=null;
				e.printStackTrace();
			}
			
		}else{
			if(null == bCompressedRawData){
				Log.e(TAG, "Invalid bCompressedRawData ");
			}else{
				Log.e(TAG, "Invalid bCompressedRawData Length "+bCompressedRawData.length);
			}
		}

		return bUcompressedImageData;
	}
	
	/**
	 * Reads the expected size of the decompressed image from the compressed header. Bytes 0-1 must
	 * be 0x00, 0x0a; rows are little-endian in bytes 2-3 and columns in bytes 4-5; the result is
	 * rows*columns+12. Example: rows bytes 0x90,0x01 (400) and column bytes 0x00,0x01 (256) give
	 * 102400+12 = 102412. A wrong signature returns -5, which the caller treats as an allocation
	 * size.
	 */
	private static int Compress_Getrawimagesize(byte[ ] Compressedimagewh,int Compressedimagesize)
	{
		int NoofRows; /* number of row */
	  	int NoofColumns; /* Number of column */	    
	
	  	int Journalsize; /* Journal size */
	    int Headersize; /* Header size */
	    int Rowsize0byte;
	 	int Rowsize1byte;
	 	int Colomnsize0byte;
	 	int Colomnsize1byte;
	   	
	    if( Compressedimagewh == null )
	    	return MORPHOERR_BADPARAMETER;
	    if( Compressedimagesize <= 0 )
	    	return MORPHOERR_BADPARAMETER;
	    
	    if(Compressedimagewh[0]==0x00 && Compressedimagewh[1]==0x0a)
		{
	    	Colomnsize0byte= Compressedimagewh[4] & 0x000000ff ;
	    	Colomnsize1byte= Compressedimagewh[5] & 0x000000ff ;
	    	Rowsize0byte= Compressedimagewh[2] & 0x000000ff ;
	    	Rowsize1byte= Compressedimagewh[3] & 0x000000ff ;
		   	NoofColumns = (Colomnsize0byte+Colomnsize1byte*256);
		   	NoofRows = (Rowsize0byte+Rowsize1byte*256);
		   	Headersize = 12;
		   	// Done in long because two 16-bit sizes of up to 65535 each can multiply past the int
		   	// range, and such products are rejected.
		   	long l_l_Journalsize = (long) NoofColumns * NoofRows + Headersize;
		   	if( l_l_Journalsize > Integer.MAX_VALUE )
		   		return MORPHOERR_BADPARAMETER;
		   	Journalsize = (int) l_l_Journalsize;
	    		
		}
	    else
		   return MORPHOERR_BADPARAMETER;
		
		return Journalsize;
	}
		
/**
 * Checks the sizes and calls COMP_uncompress_image on the payload after the 12-byte header. It
 * maps that method's error codes, then builds the output: the header with bytes 10-11 replaced,
 * followed by the decoded pixels. Returns 0 on success and a negative code otherwise.
 */
private static int COMPRESS_uncompress_image( byte[] CompressedImageWithHeader,int	CompressedImageWithHeaderSize,byte[] RawImageWithHeader,int RawImageWithHeaderSize)
{
	byte[] Header;
	byte[] Ucompressedimagewoh;
	byte[] CompressedImage;
	int NoofRows; /* number of row */
  	int NoofColumns; /* Number of column */
   	
    int Rowsize0byte;
 	int Rowsize1byte;
 	int Colomnsize0byte;
 	int Colomnsize1byte;
   	
    if( CompressedImageWithHeader == null )
    	return MORPHOERR_BADPARAMETER;
    if( CompressedImageWithHeaderSize < 12 )
    	return MORPHOERR_BADPARAMETER;
    if( RawImageWithHeader == null )
    	return MORPHOERR_BADPARAMETER;
    // The output has to be strictly larger than the input. This also makes the payload buffer
    // below, sized for the raw pixels, big enough for the compressed payload copied into it.
    if( RawImageWithHeaderSize <= CompressedImageWithHeaderSize )
    	return MORPHOERR_BADPARAMETER;
    	Header=new byte[12];
    	Ucompressedimagewoh=new byte[(RawImageWithHeaderSize-12)];
    	CompressedImage=new byte[(RawImageWithHeaderSize-12)];
    	System.arraycopy(CompressedImageWithHeader,12,CompressedImage, 0, CompressedImageWithHeaderSize-12);
		   	Colomnsize0byte=CompressedImageWithHeader[4] & 0x000000ff;
		    Colomnsize1byte=CompressedImageWithHeader[5] & 0x000000ff;
		   	Rowsize0byte=CompressedImageWithHeader[2] & 0x000000ff;
		   	Rowsize1byte= CompressedImageWithHeader[3] & 0x000000ff;
		   	NoofColumns = (Colomnsize0byte+Colomnsize1byte*256);
		   	NoofRows = (Rowsize0byte+Rowsize1byte*256);
		   	// The output payload must match the header dimensions exactly. A header giving 0 rows
		   	// or 0 columns fails here or in the size check above.
		   	if( (long) NoofColumns * NoofRows != (long) RawImageWithHeaderSize - 12 )
		   		return MORPHOERR_BADPARAMETER;
		   	if(help)
	    		 Log.d(TAG, "NoofRows : "+NoofRows);
	    	 if(help)	
	    		 Log.d(TAG, "NoofColumns: "+NoofColumns);
	    	// Mode 0 is the only mode the decoder accepts. The decoder reads only
	    	// CompressedImageWithHeaderSize-12 bytes of the larger buffer.
	    	int l_i_Ret1=COMP_uncompress_image(0,Ucompressedimagewoh,NoofColumns,NoofRows,CompressedImage, CompressedImageWithHeaderSize-12);	
	    	if(l_i_Ret1<0)
	    	{
	    		// Allocation failure keeps its own code. Format and corruption errors become -5.
	    		// Anything else, including -11 from a bad histogram run, becomes -1.
	    		switch(l_i_Ret1)
	    		{
		    		case COMPRESS_RET_ALLOC_FAILED:
		    		{
		    			return MORPHOERR_MEMORY_PC;
		    		}
		    		case COMPRESS_INVALID_IMAGE:
		    		{
		    			return MORPHOERR_BADPARAMETER;
		    		}
		    		case COMPRESS_RET_CORRUPTED_IMAGE:
		    		{
		    			return MORPHOERR_BADPARAMETER;
		    		}
		    	
		    		case COMPRESS_OVER_SIZE:
		    		{
		    			return MORPHOERR_BADPARAMETER;
		    		}
		    		
		    		case COMPRESS_RET_BAD_PARAMETER:
		    		{
		    			return MORPHOERR_INTERNAL;
		    		}
		    		default:
		    		{
		    			return MORPHOERR_INTERNAL;
		    		}
	    		}
	    	}
	    	// The first 10 header bytes, which include the dimensions, are copied from the input.
	    	// Bytes 10 and 11 are always set to the same two values, whatever the compressed
	    	// header held.
	    	System.arraycopy(CompressedImageWithHeader, 0, RawImageWithHeader,0,10);
	    	RawImageWithHeader[10]=0x2c;
	    	RawImageWithHeader[11]=0x08;
	    	System.arraycopy(Ucompressedimagewoh, 0, RawImageWithHeader, 12, RawImageWithHeaderSize-12);
	    	return 0;	    	
	}



	/**
	 * Decodes the payload into o_puc_Image, which must hold i_i_NCol*i_i_NLin bytes. Bytes 0-1
	 * give four 4-bit parameters: the number of extra passes, and a scale for plane 0, planes 1-2
	 * and plane 3. Each pass reads one histogram and then arithmetic-coded data for one band of a
	 * temporary buffer. The buffer holds four quarter-size planes, one after another.
	 * COMP_unprocess_image then merges the planes into pixels. Returns 0, or the first negative
	 * code a step reports.
	 */
	private static  int COMP_uncompress_image(int	i_i_Mode, byte[]	o_puc_Image,  int	i_i_NCol, int i_i_NLin,  byte[]	i_puc_CompressedImage, int	i_i_CompressedImageSize)			
	{
		int[]	l_i_Param;
		int[]	l_i_Offset;
		int[]	l_i_Size;
		byte[]	l_puc_TempoImage;
		int	l_i_Ret;
		int	l_i_LoopIndex;
		int	l_i_SizeUsed;

		l_i_Param = new int[4];
		l_i_Offset= new int[4];
		l_i_Size=new int[4];

		l_i_SizeUsed = 2;

		if ( i_i_Mode != 0 )  return COMPRESS_RET_BAD_PARAMETER;
		if ( o_puc_Image == null )  return COMPRESS_RET_BAD_PARAMETER;
		l_i_Ret = 0;
		// Bytes are signed, so a first byte of 0x80 or more shifts to a negative Param[0], which
		// falls to the default case and is rejected.
		l_i_Param[0] = i_puc_CompressedImage[0] >> 4;
		l_i_Param[1] = i_puc_CompressedImage[0] & 0x0F;
		l_i_Param[2] = i_puc_CompressedImage[1] >> 4;
		l_i_Param[3] = i_puc_CompressedImage[1] & 0x0F;
	
		// Plane 0 must have a scale. Plane 3 can only be present when planes 1-2 are.
		if ( l_i_Param[1] == 0 )  return COMPRESS_INVALID_IMAGE;
		if ( l_i_Param[2] == 0 && l_i_Param[3] != 0 ) return COMPRESS_INVALID_IMAGE;
	
		// Band sizes are counted in rows of i_i_NCol bytes. Plane 0 takes a quarter of the rows,
		// planes 1-2 together a half, and plane 3 a quarter; a missing plane gets 0. Example: 400
		// rows gives 100, 200 and 100.
		l_i_Size[0] = i_i_NLin/4;
		l_i_Size[1] = (l_i_Param[2] != 0) ? i_i_NLin/2 : 0;
		l_i_Size[2] = (l_i_Param[3] != 0) ? i_i_NLin/4 : 0;
	
	
		// Param[0] decides how the bands are split among passes: 0 means one pass covers every
		// present plane; 1 means plane 0, then the rest; 2 means three separate passes. Offsets
		// are in bytes. For 256x400 in mode 2 they are 0, 100*256 = 25600 and 25600+200*256 =
		// 76800.
		switch ( l_i_Param[0] )
		{
			case 0 :
			{
				l_i_Offset[0] = 0;
				l_i_Size[0] = l_i_Size[0]+l_i_Size[1]+l_i_Size[2];
				break;
			}
			case 1 :
			{
				if ( l_i_Param[1] == 0 ) return COMPRESS_INVALID_IMAGE;
				l_i_Offset[0] = 0;
				l_i_Size[0]   = l_i_Size[0];
				l_i_Offset[1] = l_i_Size[0]*i_i_NCol;
				l_i_Size[1]   = l_i_Size[1]+l_i_Size[2];
				break;
			}
			case 2 :
			{
				if ( l_i_Param[2] == 0 ) return COMPRESS_INVALID_IMAGE;
				l_i_Offset[0] = 0;
				l_i_Size[0]   = l_i_Size[0];
				l_i_Offset[1] = l_i_Size[0]*i_i_NCol;
				l_i_Size[1]   = l_i_Size[1] ;
				l_i_Offset[2] = l_i_Offset[1] + l_i_Size[1]*i_i_NCol;
				l_i_Size[2]   = l_i_Size[2] ;
			}
			break;
	
			default :	return COMPRESS_INVALID_IMAGE;
		}
		// A nonzero nibble n becomes the multiplier 2^(n-1). For example, 3 becomes 4 and 1 stays
		// 1. Zero stays zero and marks the plane as absent.
		if ( l_i_Param[1] != 0 ) l_i_Param[1] = 1<<(l_i_Param[1]-1);
		if ( l_i_Param[2] != 0 ) l_i_Param[2] = 1<<(l_i_Param[2]-1);
		if ( l_i_Param[3] != 0 ) l_i_Param[3] = 1<<(l_i_Param[3]-1);

		// The tables must exist before the first COMP_read_histo, because that method skips every
		// write while they are null.
		COMP_init_hiso();

		l_puc_TempoImage = new byte[i_i_NCol*i_i_NLin];
		if ( l_puc_TempoImage == null ) 
		{
			if(help)
				Log.d(TAG, "COMPRESS_RET_ALLOC_FAILED");
			return COMPRESS_RET_ALLOC_FAILED;
		}

		// Each pass reads a histogram and then coded data. SizeUsed advances by the bytes each
		// step consumed, so the next pass starts right after it, and writes from its band's offset.
		for ( l_i_LoopIndex = 0 ; l_i_LoopIndex<=l_i_Param[0]; l_i_LoopIndex++)
		{
			// The rest of the stream is copied from SizeUsed, so COMP_read_histo can read from
			// index 0.
			byte[] i_puc_CompressedImageari=new byte[i_i_CompressedImageSize-l_i_SizeUsed];
			System.arraycopy(i_puc_CompressedImage,(l_i_SizeUsed),i_puc_CompressedImageari,0,i_i_CompressedImageSize-l_i_SizeUsed);
			l_i_Ret = COMP_read_histo(i_puc_CompressedImageari);
			// A negative l_i_Ret ends the loop and is still held below. The image is then not
			// rebuilt, but the tables are freed.
			if ( l_i_Ret < 0 )  break;
			l_i_SizeUsed += l_i_Ret;
			byte[] i_puc_CompressedImagearit=new byte[i_i_CompressedImageSize-l_i_SizeUsed];
			System.arraycopy(i_puc_CompressedImage,(l_i_SizeUsed),i_puc_CompressedImagearit,0,i_i_CompressedImageSize-l_i_SizeUsed);
			l_i_Ret = COMP_arit_decode(i_puc_CompressedImagearit,i_i_CompressedImageSize-l_i_SizeUsed,
                                          i_i_NCol,l_i_Size[l_i_LoopIndex],
                                          l_puc_TempoImage, l_i_Offset[l_i_LoopIndex] );
			if ( l_i_Ret < 0 )  break;
			l_i_SizeUsed += l_i_Ret;
		}	
		// The planes are merged only after every pass has succeeded. The temporary buffer then
		// holds all decoded bands at their offsets.
		if ( l_i_Ret >= 0 )
		{
			
			COMP_unprocess_image(o_puc_Image,i_i_NCol,i_i_NLin,
                                 l_puc_TempoImage,l_i_Param[1],l_i_Param[2],l_i_Param[3]);
			l_i_Ret = 0;
		}	
		// Runs on success and on failure, so no tables are left behind for the next decode.
		COMP_free_histo();
		l_puc_TempoImage = null;
		if(help)
			Log.d(TAG, "retval l_i_Ret : "+l_i_Ret);
		return l_i_Ret;
	}
	
	/**
	 * Makes new zero-filled tables and resets the total. Each decode starts from empty state.
	 */
	private static int COMP_init_hiso()
	{
		g_i_HistoTotalCount = 0;
		g_pui_HistoCount	= new int[256*4];
		g_pui_HistoLeftCount	= new int[256*4];

		return 0;
	}
	
	/**
	 * Reads one 256-entry histogram and turns it into cumulative bounds. Each entry is coded as
	 * follows: a byte with the top bit clear holds a count of 0-127; 0x80-0xBF starts a run of
	 * zero entries whose length is the low 6 bits; 0xC0-0xFF gives a 14-bit count, built from its
	 * low 6 bits and the next byte shifted left by 6. Returns the number of bytes used, or -11 if
	 * a run goes past entry 255.
	 */
	private static int COMP_read_histo( byte[] i_puc_ReadHisto )
	{
		int i, l_i_Tempo;
		int offset= 0;

		for ( i = 0 ; i < 256; i++ )
		{
			// Sign extension of the byte leaves bit 7 set in the int, so the & 0x80 test still
			// detects values of 0x80 and above.
			l_i_Tempo = i_puc_ReadHisto[offset++];
			if ( (l_i_Tempo& 0x80) != 0 )
			{
				l_i_Tempo &= 0x7F;
				if ( (l_i_Tempo & 0x40) == 0 ) 
				{
					// Run of empty histogram entries
					while ( l_i_Tempo != 0 )
					{
						if ( i == 256 )  return -11;
						if ( g_pui_HistoCount != null ) g_pui_HistoCount[i++] = 0;
						l_i_Tempo--;
					}
					// Steps back one entry so that the loop's i++ lands on the first entry after
					// the run. Example: 0x83 at i=10 clears entries 10-12 and the next entry read
					// is 13. A run of length 0 uses one byte and moves i by nothing.
					i--;
				}
				else
				{
					if ( g_pui_HistoCount != null )
						g_pui_HistoCount[i]  = (l_i_Tempo & 0x3F) + ((i_puc_ReadHisto[offset++]&0xFF)<<6) ;
				}
			}
			else 
			{
				if ( g_pui_HistoCount != null )
					g_pui_HistoCount[i]  = l_i_Tempo  & 0x7F;
			}	
		}	
	
		if ( g_pui_HistoLeftCount != null ) 
			g_pui_HistoLeftCount[0] = 0;

		// Turns counts into cumulative bounds. Example: counts 2,0,5 give upper bounds 2,2,7 and
		// lower bounds 0,2,2. A zero count gives an empty interval that is never decoded.
		for ( i = 1; i < 256; i++ )
		{
			if ( g_pui_HistoCount != null && g_pui_HistoLeftCount != null ) 
			{
				g_pui_HistoCount[i]     += g_pui_HistoCount[i-1];
				g_pui_HistoLeftCount[i] = g_pui_HistoCount[i-1];
			}	
		}	
	
		if ( g_pui_HistoCount != null )
			g_i_HistoTotalCount = g_pui_HistoCount[255];
	
		return offset;
	}
	
	/**
	 * A 16-bit integer arithmetic decoder. It decodes i_i_NCol*i_i_NLin symbols with the current
	 * histogram into o_puc_Output, starting at i_i_Offset. Bits are read most-significant first.
	 * i_i_CompressedSize counts down once per finished byte, and running out gives -690. Returns
	 * the number of bytes used, so the next histogram starts right after them.
	 */
	private static int COMP_arit_decode( byte[]	i_puc_Image,int	i_i_CompressedSize,int	i_i_NCol,int	i_i_NLin, byte[] o_puc_Output, int i_i_Offset)
	{

		int	l_i_bit_to_read;
		int	l_i_decoded_bytes;
		long	l_ul_Low;
		long	l_ul_High;
		int	l_i_Value;
		int	l_i_Cum;
		int	l_i_DecodedByte;
		long	l_ul_Range;
	
		int loopIndex,l_i_Compressed_size;
		int y;
	
		l_i_bit_to_read = 7;
		l_i_decoded_bytes = 0;
		l_ul_Low = 0;
		l_ul_High = ONE;
		l_i_Value = 0;
		l_i_Compressed_size=i_i_CompressedSize;
		y=0;
	
		// Fills the 16-bit code value before the first symbol. This always uses two whole bytes.
		for ( loopIndex=0; loopIndex<16; loopIndex++)
		{
			l_i_Value=(l_i_Value<<1)+((i_puc_Image[y]>>l_i_bit_to_read)&1);
			if ( l_i_bit_to_read-- == 0 )
			{
				l_i_bit_to_read = 7;
				y++;
				if ( i_i_CompressedSize-- == 0 ) return COMPRESS_RET_CORRUPTED_IMAGE;	
			}	
		}	
		// Each pass writes from the offset of its band
		int outputOffset=i_i_Offset;
		while ( l_i_decoded_bytes < i_i_NCol*i_i_NLin )
		{
			// Scales the code value's place in [Low, High] to the histogram's count range. If
			// every histogram count is zero the total is 0, and this division throws
			// ArithmeticException, which bGetUncompressedRawData catches and turns into null.
			l_ul_Range = l_ul_High-l_ul_Low+1;
			l_i_Cum = (int) ( ((l_i_Value-l_ul_Low+1) * g_i_HistoTotalCount - 1) / l_ul_Range );
			l_i_DecodedByte = COMP_histo_fnd_symbol(l_i_Cum);
			if ( outputOffset < 0 || outputOffset >= o_puc_Output.length )
			{
				return COMPRESS_RET_CORRUPTED_IMAGE;
			}
			o_puc_Output[outputOffset++] = (byte)l_i_DecodedByte;
			l_i_decoded_bytes++;
			// Narrows the interval to the decoded symbol's share of the range. High comes from its
			// upper cumulative bound and Low from its lower one. High must be computed first,
			// because both use the old Low.
			l_ul_High = l_ul_Low + (l_ul_Range*g_pui_HistoCount[l_i_DecodedByte]) / g_i_HistoTotalCount - 1;
			l_ul_Low  = l_ul_Low + (l_ul_Range*g_pui_HistoLeftCount[l_i_DecodedByte]) / g_i_HistoTotalCount;
			for (;;)
			{
				// Rescaling: below HALF the interval just doubles. Wholly above HALF, HALF is
				// subtracted. Straddling the middle inside [QTR, THREEQTR), QTR is subtracted. In
				// any other case the interval is wide enough to stop. Each doubling shifts one new
				// bit into Value.
				if ( l_ul_High >= HALF )
				{
					if ( l_ul_Low >= HALF )
					{
						l_i_Value -= HALF;
						l_ul_Low -= HALF;
						l_ul_High -= HALF;
					}	
					else if ( l_ul_Low >= QTR && l_ul_High < THREEQTR ) 
					{
						l_i_Value -= QTR;
						l_ul_Low -= QTR;
						l_ul_High -= QTR;
					}	
					else break;
				}	
				l_ul_Low = 2 * l_ul_Low;
				l_ul_High = 2 * l_ul_High + 1;
				l_i_Value=(l_i_Value<<1)+((i_puc_Image[y]>>l_i_bit_to_read)&1);
				if ( l_i_bit_to_read-- == 0 )
				{
					l_i_bit_to_read = 7;
					y++;
					if ( i_i_CompressedSize-- == 0 )
					{
						if(help)
							Log.d(TAG,"loop :end y "+y);	
						if(help)
							Log.d(TAG,"loop :end "+i_i_CompressedSize);	
						return COMPRESS_RET_CORRUPTED_IMAGE;
					}
				}	
			}
		}
		// A byte that has been only partly read also counts as used. The short-circuit means the
		// size is decremented only in that case.
		if ( l_i_bit_to_read != 7 && i_i_CompressedSize-- == 0 )
		{
			if(help)
				Log.d(TAG,"COMP_arit_decode i_i_CompressedSize in if loop :end "+i_i_CompressedSize);	
			return COMPRESS_RET_CORRUPTED_IMAGE;
		}	
	
		// The bytes this band used, counted from the size passed in.
		return l_i_Compressed_size-i_i_CompressedSize;
	}

	/**
	 * Rebuilds the image from the four quarter-size planes in i_puc_ProcessedImage. Plane 0 is
	 * delta-coded. Each plane byte, multiplied by its scale, feeds one 2x2 pixel block. The blocks
	 * are written in row order to o_puc_Image, which must hold i_i_NCol*i_i_NLin bytes.
	 */
	private static int COMP_unprocess_image( 
			byte[]	 	o_puc_Image, 
			int			i_i_NCol, 
			int			i_i_NLin, 
			byte[] 		i_puc_ProcessedImage, 
			int			i_i_Param0, 
			int			i_i_Param12, 
			int			i_i_Param3)
{
	byte[]	l_puc_Image0;
	byte[]	l_puc_Image1;
	byte[]	l_puc_Image2;
	byte[]	l_puc_Image3;
	int		l_i_Pos;
	int		l_i_i;
	int		l_i_j;
	int		l_i_Interm;
	int		l_i_Interm0;
	int		l_i_Interm1 = 0;
	int		l_i_Interm2 = 0;
	int		l_i_Interm3 = 0;
	// A plane that is missing stays all zero. Its l_i_Interm value also stays 0, because it is
	// never assigned.
	l_puc_Image0 = new byte[i_i_NCol*i_i_NLin/4];
	l_puc_Image1 = new byte[i_i_NCol*i_i_NLin/4];
	l_puc_Image2 = new byte[i_i_NCol*i_i_NLin/4];
	l_puc_Image3 = new byte[i_i_NCol*i_i_NLin/4];
	System.arraycopy(i_puc_ProcessedImage,0,l_puc_Image0,0,i_i_NCol*i_i_NLin/4);
	
	if ( i_i_Param12 != 0 )
	{
		System.arraycopy(i_puc_ProcessedImage,(i_i_NCol*i_i_NLin)/4,l_puc_Image1,0,i_i_NCol*i_i_NLin/4);
		System.arraycopy(i_puc_ProcessedImage,(2*(i_i_NCol*i_i_NLin))/4,l_puc_Image2,0,i_i_NCol*i_i_NLin/4);
	}	
	if ( i_i_Param3 != 0 )
	{
		System.arraycopy(i_puc_ProcessedImage,(3*(i_i_NCol*i_i_NLin))/4,l_puc_Image3,0,i_i_NCol*i_i_NLin/4);
	}	
	l_i_Pos = 0;
	// One plane position per 2x2 block, so l_i_Pos runs through (rows/2)*(cols/2) entries. With
	// even sizes that is exactly one quarter plane.
	for ( l_i_i = 0; l_i_i < i_i_NLin; l_i_i += 2 )
	{
		for ( l_i_j = 0; l_i_j < i_i_NCol; l_i_j += 2 )
		{
			if ( l_i_Pos != 0 ) 
			{
				// A running sum across the whole plane, carried from the end of one row to the
				// start of the next, and wrapping at 8 bits.
				l_puc_Image0[l_i_Pos] += l_puc_Image0[l_i_Pos-1];
				l_puc_Image0[l_i_Pos] &= 0xFF;
			}
			l_i_Interm0 = (l_puc_Image0[l_i_Pos] * i_i_Param0 & 0xFF);
			// The compound assignments store the product back into a signed byte, so the scaled
			// detail value wraps into -128..127 before it is used.
			if ( i_i_Param12 != 0 )
			{
				(l_puc_Image1[l_i_Pos])  *= i_i_Param12;
				l_i_Interm1 = l_puc_Image1[l_i_Pos];
				(l_puc_Image2[l_i_Pos])	 *= i_i_Param12;
				l_i_Interm2 = l_puc_Image2[l_i_Pos];
			}	
			if ( i_i_Param3 != 0 )
			{
				(l_puc_Image3[l_i_Pos])	 *= i_i_Param3;
				l_i_Interm3 = l_puc_Image3[l_i_Pos];
			}	
			// The four pixels of a block are a+b+c+d, a-b+c-d, a+b-c-d and a-b-c+d. Example:
			// a=100, b=10, c=-5, d=2 gives 107, 83, 113 and 97.
			l_i_Interm						= l_i_Interm0 + l_i_Interm1 + l_i_Interm2 + l_i_Interm3;
			// Results are clamped to 0..255 before the narrowing cast, so overflow saturates
			// instead of wrapping.
			if ( l_i_Interm < 0 ) l_i_Interm = 0;
			else if ( l_i_Interm > 0xff ) l_i_Interm = 0xff;
			o_puc_Image[i_i_NCol*l_i_i+l_i_j] = (byte)(l_i_Interm&0xff);
			l_i_Interm						= l_i_Interm0 - l_i_Interm1 + l_i_Interm2 - l_i_Interm3;
			if ( l_i_Interm < 0 ) l_i_Interm = 0;
			else if ( l_i_Interm > 0xff ) l_i_Interm = 0xff;
			o_puc_Image[i_i_NCol*(l_i_i)+l_i_j+1] = (byte)(l_i_Interm&0xff);
			l_i_Interm						= l_i_Interm0 + l_i_Interm1 - l_i_Interm2 - l_i_Interm3;
			if ( l_i_Interm < 0 ) l_i_Interm = 0;
			else if ( l_i_Interm > 0xff ) l_i_Interm = 0xff;
			o_puc_Image[i_i_NCol*(l_i_i+1)+l_i_j] = (byte)(l_i_Interm&0xff);
			l_i_Interm						= l_i_Interm0 - l_i_Interm1 - l_i_Interm2 + l_i_Interm3;
			if ( l_i_Interm < 0 ) l_i_Interm = 0;
			else if ( l_i_Interm > 0xff ) l_i_Interm = 0xff;
			o_puc_Image[i_i_NCol*(l_i_i+1)+l_i_j+1] = (byte)(l_i_Interm&0xff);
			l_i_Pos++;
		}	
	}	
	return 0;
}
	
	/**
	 * Drops both tables after a decode. The next COMP_init_hiso makes new ones.
	 */
	private static int COMP_free_histo()
	{
		g_pui_HistoLeftCount = null;
		g_pui_HistoCount	= null;
		return 0;
	}

	/**
	 * Linear search for the first symbol whose upper cumulative bound is greater than i_i_cum.
	 * Symbols with a zero count are skipped. Example: with bounds 2,2,7, cum 0-1 gives symbol 0
	 * and cum 2-6 gives symbol 2. If no symbol matches, the result is 0.
	 */
	private static int COMP_histo_fnd_symbol(int i_i_cum)
	{
		int i;
		for ( i = 0; i<256; i++ )
			if ( g_pui_HistoCount[i] > i_i_cum )
				return(i);
	return(0);
	}
		
	
	/**
	 * This function converts from RAW to BMP format.
	 * 
	 * @param bUncompressedRawImageData : Uncompressed RAW data
	 * @return Image of BMP type
	 */
	public static byte[ ] bConvertRaw2bmp(byte[ ] bUncompressedRawImageData){
		if(help)
			Log.d(TAG, "ConvertRaw2bmp");
		byte[ ] bUncompressdedBmpImageData = null;
		byte[] rawbuffer;
		byte[] bmpbuffer;
		class BMPFHDR
		{
			byte	bmid0;
			byte	bmid1;
			int		filesize;
			int		rfu;
			int		bmoffset;
		}
		BMPFHDR bmpfhdr = new BMPFHDR();
		class BMINFOHEADER
		{
			int		headersize;
			int		hor_width;
			int		ver_width;
			short	planes;
			short	bpp;
			int		comptype;
			int		imagesize;
			int		hor_res;
			int		ver_res;
			int		used_colors;
			int		imp_colors;
		}
		BMINFOHEADER bminfoheader = new BMINFOHEADER();
		if( null!=bUncompressedRawImageData && bUncompressedRawImageData.length!=0){
			try{
			int len=bUncompressedRawImageData.length;
			rawbuffer = new byte[len];
			// Pixel data starts at 1078 = a 14-byte file header + a 40-byte info header + a
			// 256-entry, 4-byte palette. The raw pixels after the 12-byte raw header are copied
			// unchanged.
			bmpbuffer = new byte[1078+(len)];

			System.arraycopy(bUncompressedRawImageData,0,rawbuffer,0,len);
			int index=0;

			bmpfhdr.bmid0 = (byte)'B';
			bmpfhdr.bmid1 = (byte)'M';
			// 1078 header bytes plus len-12 pixel bytes.
			bmpfhdr.filesize = 1078+(len) - 12;
			bmpfhdr.rfu = 0;
			bmpfhdr.bmoffset = 1078;

			bminfoheader.headersize = 0x28;
			// The width comes from raw bytes 4-5. Bytes 22-23 below copy raw bytes 2-3 directly as
			// the height, and its upper two bytes are set to 0.
			bminfoheader.hor_width = rawbuffer[5] << 8 | rawbuffer[4];
			bminfoheader.ver_width = rawbuffer[3] << 8 | rawbuffer[2];
			bminfoheader.planes = 1;
			bminfoheader.bpp = rawbuffer[11];
			bminfoheader.comptype = 0;
			bminfoheader.imagesize = 0;
			bminfoheader.hor_res = 0;
			bminfoheader.ver_res = 0;
			bminfoheader.used_colors = 0;
			bminfoheader.imp_colors = 0;		

			bmpbuffer[0] = bmpfhdr.bmid0;
			bmpbuffer[1] = bmpfhdr.bmid1;
			bmpbuffer[2] = (byte)bmpfhdr.filesize;
			bmpbuffer[3] = (byte)(bmpfhdr.filesize >> 8);
			bmpbuffer[4] = (byte)(bmpfhdr.filesize >> 16);
			bmpbuffer[5] = (byte)(bmpfhdr.filesize >> 24);
			bmpbuffer[6] = (byte)bmpfhdr.rfu;
			bmpbuffer[7] = (byte)bmpfhdr.rfu;
			bmpbuffer[8] = (byte)bmpfhdr.rfu;
			bmpbuffer[9] = (byte)bmpfhdr.rfu;
			bmpbuffer[10] = (byte)bmpfhdr.bmoffset;
			bmpbuffer[11] = (byte)(bmpfhdr.bmoffset >> 8);
			bmpbuffer[12] = (byte)(bmpfhdr.bmoffset >> 16);
			bmpbuffer[13] = (byte)(bmpfhdr.bmoffset >> 24);

			bmpbuffer[14] = (byte)bminfoheader.headersize;
			bmpbuffer[15] = (byte)(bminfoheader.headersize >> 8);
			bmpbuffer[16] = (byte)(bminfoheader.headersize >> 16);
			bmpbuffer[17] = (byte)(bminfoheader.headersize >> 24);
			bmpbuffer[18] = (byte)bminfoheader.hor_width;
			bmpbuffer[19] = (byte)(bminfoheader.hor_width >> 8);
			bmpbuffer[20] = (byte)(bminfoheader.hor_width >> 16);
			bmpbuffer[21] = (byte)(bminfoheader.hor_width >> 24);
			bmpbuffer[22] = rawbuffer[2];
			bmpbuffer[23] = rawbuffer[3];
			bmpbuffer[24] = 0;
			bmpbuffer[25] = 0;
			bmpbuffer[26] = (byte)bminfoheader.planes;
			bmpbuffer[27] = (byte)(bminfoheader.planes >> 8);
			// Always written as 8 bits per pixel, to match the 256-entry palette. bminfoheader.bpp
			// is not what gets written here.
			bmpbuffer[28] = (byte)8;
			bmpbuffer[29] = (byte)0;
			bmpbuffer[30] = (byte)bminfoheader.comptype;
			bmpbuffer[31] = (byte)(bminfoheader.comptype >> 8);
			bmpbuffer[32] = (byte)(bminfoheader.comptype >> 16);
			bmpbuffer[33] = (byte)(bminfoheader.comptype >> 24);
			bmpbuffer[34] = (byte)bminfoheader.imagesize;
			bmpbuffer[35] = (byte)(bminfoheader.imagesize >> 8);
			bmpbuffer[36] = (byte)(bminfoheader.imagesize >> 16);
			bmpbuffer[37] = (byte)(bminfoheader.imagesize >> 24);
			bmpbuffer[38] = (byte)bminfoheader.hor_res;
			bmpbuffer[39] = (byte)(bminfoheader.hor_res >> 8);
			bmpbuffer[40] = (byte)(bminfoheader.hor_res >> 16);
			bmpbuffer[41] = (byte)(bminfoheader.hor_res >> 24);
			bmpbuffer[42] = (byte)bminfoheader.ver_res;
			bmpbuffer[43] = (byte)(bminfoheader.ver_res >> 8);
			bmpbuffer[44] = (byte)(bminfoheader.ver_res >> 16);
			bmpbuffer[45] = (byte)(bminfoheader.ver_res >> 24);
			bmpbuffer[46] = (byte)bminfoheader.used_colors;
			bmpbuffer[47] = (byte)(bminfoheader.used_colors >> 8);
			bmpbuffer[48] = (byte)(bminfoheader.used_colors >> 16);
			bmpbuffer[49] = (byte)(bminfoheader.used_colors >> 24);
			bmpbuffer[50] = (byte)bminfoheader.imp_colors;
			bmpbuffer[51] = (byte)(bminfoheader.imp_colors >> 8);
			bmpbuffer[52] = (byte)(bminfoheader.imp_colors >> 16);
			bmpbuffer[53] = (byte)(bminfoheader.imp_colors >> 24);
			index=54;
			// Grayscale palette
			for(int i=0;i<=255;i++)
			{
				bmpbuffer[index++] = (byte)i;
				bmpbuffer[index++] = (byte)i;
				bmpbuffer[index++] = (byte)i;
				bmpbuffer[index++] = 0x00;
			}
			// Pixels follow the palette in the same row order as in the raw buffer.
			System.arraycopy(rawbuffer, 12,bmpbuffer, index, len-12);

			bUncompressdedBmpImageData = bmpbuffer;
			}catch(Exception e){
				e.printStackTrace();
				bUncompressdedBmpImageData = null;
			}
		}else{
			if(null == bUncompressedRawImageData){
				Log.e(TAG, "Invalid bUncompressedRawImageData ");
			}else{
				Log.e(TAG, "Invalid bUncompressedRawImageData Length "+bUncompressedRawImageData.length);
			}
		}
		return bUncompressdedBmpImageData;

	}
	/**
	 * This function converts from raw to ISO FIR format.
	 * 
	 * @param bUncompressedRawImageData : Uncompressed RAW data
	 * @return : Image of ISO FIR type
	 */

	public static byte[ ] bConvertRaw2ISOFIR(byte[ ] bUncompressedRawImageData){
		byte[ ] bISOFIR = null;
		try{
			if(help)
				Log.d(TAG, "ConvertRaw2ISOFIR");
			if( null!=bUncompressedRawImageData && bUncompressedRawImageData.length!=0){
			int len =  bUncompressedRawImageData.length;

			int offset=0;
			byte[] rawbuffer;
			byte[] isobuffer;

			rawbuffer = new byte[len];
			// The buffer is sized for a 46-byte header plus the pixels. The header comes from a
			// fixed hex string, so it is the same for every input, whatever dimensions the raw
			// header states.
			isobuffer = new byte[46+(len - 12)];

			System.arraycopy(bUncompressedRawImageData,0,rawbuffer,0,len);

			String sHdr = new String("464952003031300000000001902e0000001f010101f401f401f401f4080000000001900e00010100000100019000");
			byte[] bHdr = HexString.hexToBuffer(sHdr);

			System.arraycopy(bHdr,offset,isobuffer,0,bHdr.length);
			offset = bHdr.length;

			System.arraycopy(rawbuffer, 12, isobuffer, offset, len-12);

			bISOFIR = isobuffer;
			}else{
				if(null == bUncompressedRawImageData){
					Log.e(TAG, "Invalid bUncompressedRawImageData ");
				}else{
					Log.e(TAG, "Invalid bUncompressedRawImageData Length "+bUncompressedRawImageData.length);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return bISOFIR;
	}
	
	/**
	 * This function converts from raw to wsq format.
	 * 
	 * @param bRAWImageData : Raw Image Data
	 * @param fBitrate : bit rate value
	 * @param blNistHdrRequired : true | false
	 * @return : Image of WSQ type
	 */

	public static byte[] bConvertRaw2Wsq(byte[] bRAWImageData, float fBitrate, boolean blNistHdrRequired)
	{
		byte[] bOut = null;

		java.io.ByteArrayOutputStream bytos = null;
		Z_Bitmap bitmap = null;
		try
		{
			// Check the Raw Image Length
			if((bRAWImageData == null) || (bRAWImageData.length != (256*400) + 12))
			{
				if( bRAWImageData == null ){
					Log.e(TAG, "Invalid bRAWImageData ");
				}else{
					Log.e(TAG, "Invalid bRAWImageData Length "+bRAWImageData.length);
				}
			}
			else if((fBitrate < 0.75F) || (fBitrate > 2.25F))
			{
				Log.e(TAG, "fBitrate out of Range [0.75 - 2.25]");
			}
			else
			{
				if(help)
					Log.i(TAG, "fBitrate is in Range [0.75 - 2.25]");
				if(help)
					Log.i(TAG, "bConvertRAW2WSQ Raw_Len: "+bRAWImageData.length);
				if(help)
				{
					if(blNistHdrRequired)
						Log.i(TAG, "NIST Header is Required");
					else
						Log.i(TAG, "NIST Header is NOT Required");
				}

				// Accepts only 256x400 pixels plus the 12-byte header (102412 bytes) and a bitrate
				// of 0.75-2.25. Any other input leaves bOut null.
				byte[] pixels1 = new byte[bRAWImageData.length-12];
				byte[] pixels = new byte[pixels1.length];


				System.arraycopy(bRAWImageData, 12, pixels1, 0, pixels1.length);
				// Create a inverted Image
				if(help)
					Log.e(TAG, "Creating Bitmap");

				int $ti = 0;;	
				// Copies the rows in reverse order, row 399 first, before encoding.
				// bConvertWsq2Raw reverses them again, so a round trip restores the original
				// order.
				for( int y = 399 ; y >= 0 ; y-- )
				{
					for (int x = 0; x < 256; x++ )
					{
						pixels[$ti++] = pixels1[(y * 256) + x];	
					}
				}
				if(help)
					Log.e(TAG, "Bitmap Rotated");

				bitmap  = new Z_Bitmap (
						pixels,
						256,
						400,
						-1,
						8,
						1
						);
				if(help)
					Log.e(TAG, "Bitmap Generated.... Encoding WSQ.... ");

				String commentText = "";
				
				// The encoder writes into an in-memory stream with empty comment text. Its bytes
				// become the result only if encode returns without throwing.
				bytos = new java.io.ByteArrayOutputStream();
				
				
				Z_WSQEncoder.encode(
						bytos,
						bitmap,
						fBitrate,
						blNistHdrRequired,
						commentText
						);

				bOut = bytos.toByteArray();
				if(help)
				{
					if(bOut != null)
						Log.e(TAG, "Error bout len ....... "+bOut.length);
					else
						Log.e(TAG, "Error due to bytos.......");
				}
				
			}
		}
		catch(Exception e)
		{
			// Any exception leaves bOut null. The stack trace is printed only when help is on.
			if(help)
			{
				Log.e(TAG, "Exception in conversion.... ");
				e.printStackTrace();
			}
		}

		return bOut;
	}
	/**
	 * This function converts from wsq to raw format.
	 * 
	 * @param bWSQImageData : Wsq Image Data
	 * @return : Image of RAW type
	 */
	public static byte[] bConvertWsq2Raw(byte[] bWSQImageData)
	{
		byte[] bRet = null;
		java.io.ByteArrayInputStream bytis = null;
		try
		{
			if(help)
				Log.d(TAG, "bConvertWSQ2RAW");
			if(( null!=bWSQImageData )&& (bWSQImageData.length!=0)){
				
				bytis = new java.io.ByteArrayInputStream(bWSQImageData);
				Z_Bitmap  bitmapx  =  Z_WSQDecoder.decode(bytis);
				// Puts the fixed 12-byte header in front of the decoded pixels, whatever size the
				// decoder reports.
				byte[] bOut = convertBit(bitmapx); 
				if(help)
				Log.e(TAG,">>>>> Len of bOut : "+bOut.length);
				byte[] bHdr = new byte[12];
				System.arraycopy(bOut, 0, bHdr,0,bHdr.length);
				byte[] pixels = new byte[bOut.length - 12];
				byte[] pixelout = new byte[bOut.length - 12];
				System.arraycopy(bOut, 12, pixels, 0, pixels.length);
				if(help)
				Log.e(TAG, "Copy Complete....");
				int $ti = 0;;
				// This reorder assumes 256 columns by 400 rows. It undoes the reversal done in
				// bConvertRaw2Wsq.
				for( int y = 399 ; y >= 0 ; y-- )
				{
					for (int x = 0; x < 256; x++ )
					{
						pixelout[$ti++] = pixels[(y * 256) + x];	
					}
				}
				if(help)
				Log.e(TAG, "INVERT Complete....");
				bRet = new byte[bOut.length];	
				System.arraycopy(bHdr, 0, bRet,0,bHdr.length);
				System.arraycopy(pixelout, 0, bRet,12,pixelout.length);
				if(help)
				Log.e(TAG, "Hdr + Data Complete....");
			}
			else{
				if(null == bWSQImageData){
					Log.e(TAG, "Invalid bWSQImageData ");
				}else{
					Log.e(TAG, "Invalid bWSQImageData Length "+bWSQImageData.length);
				}
			}

		}	
		catch(Exception ex)
		{
		 ex.printStackTrace();
		}	
		return bRet;	
	}
	/**
	 * This function converts from wsq to bmp format.
	 * 
	 * @param bWSQImageData : Wsq Image Data
	 * @return : Image of BMP type
	 */
	public static byte[] bConvertWsq2Bmp(byte[] bWSQImageData)
	{
		byte[] bOut = null;
		try
		{
			if(help)
				Log.d(TAG, "bConvertWSQ2BMP");
			if((bWSQImageData != null) && (bWSQImageData.length != 0))
			{
				// A WSQ decode failure leaves bTmp null. bConvertRaw2bmp then logs and returns
				// null. Exceptions here are dropped without logging.
				byte[] bTmp = bConvertWsq2Raw(bWSQImageData);
				bOut = bConvertRaw2bmp(bTmp);
			}
			else
			{
				if(null == bWSQImageData){
					Log.e(TAG, "Invalid bWSQImageData ");
				}else{
					Log.e(TAG, "Invalid bWSQImageData Length "+bWSQImageData.length);
				}
			}
		}
		catch(Exception ex)
		{

		}	
		return bOut;
	
	}
	/**
	 * Wraps decoded pixels in the raw layout. The header is a fixed hex string and does not depend
	 * on width or height; those values are only logged.
	 */
	private static byte[] convertBit(Z_Bitmap bitmap)
	{
		if(help)
			Log.d(TAG, "convertBit");
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		byte[] data = bitmap.getPixels();

		// Raw Image Header Information 
		// 00 0a 90 01 | 00 01 f4 01 | f4 01 2c 08
		String sHdr = new String("000a90010001f401f4012c08");

		byte[] bHdr = HexString.hexToBuffer(sHdr);
		if(help)
		Log.d(TAG, "Header Data : " + HexString.bufferToHex(bHdr));

		byte[] bFinal = new byte[data.length + 12];

		System.arraycopy(bHdr, 0, bFinal, 0, bHdr.length);
		System.arraycopy(data, 0, bFinal, 12, data.length);

		if(help)
		Log.e(TAG, "Processed Image Width:" + width + ", Height:" + height + ", Len:" + data.length);

		if(help)
		Log.w(TAG, "Processed Raw Data Len : " + bFinal.length);

		return bFinal;
	}
	
	/**
	 * To get the BMP image data for the Fps bitmap image
	 * 
	 * @param bFpsImage
	 * @return Byte array of the FPS image
	 */

	public static byte[] bGetFpsImageBmpData(Bitmap bFpsImage)
	{
		Bitmap bmpOut = null;		
		byte[] bFpsImageData = null;		
		// Only 256x400 input is accepted. Other sizes log and return null.
		if((256 == bFpsImage.getWidth()) && (400 == bFpsImage.getHeight()))
		{
			// Create white padding strips for both sides
			int w = 64;
			int h =  400;

			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.WHITE);
			
			Bitmap bLeft = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			Canvas cLeft = new Canvas(bLeft);
			cLeft.drawPaint(paint);
			cLeft.save();
			cLeft.restore();
					
			Bitmap bRight = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			Canvas cRight = new Canvas(bRight);
			cRight.drawPaint(paint);;
			cRight.save();
			cRight.restore();

			// 64 + 256 + 64 = 384 wide, the one width bGetBmpFileData accepts.
			bmpOut = mergeBitmap(bLeft, bFpsImage, bRight);

			if(help)
			Log.d(TAG, "The Final bitmap is   Width:" + bmpOut.getWidth() + ", Height:" + bFpsImage.getHeight());

			bFpsImageData = bGetBmpFileData(bmpOut);
		}
		else
		{
			Log.e(TAG, "Invalid Input Fps Image,  Width:" + bFpsImage.getWidth() + ", Height:" + bFpsImage.getHeight());
		}

		return bFpsImageData;
	}
	/**
	 * Returns the input if it is already RGB_565. Otherwise it draws the input onto a new RGB_565
	 * bitmap of the same size. Any exception returns null.
	 */
	private static Bitmap bmpConvertTo_24Bit(Bitmap bitmap)
	{
		Bitmap bmpOut = null;
		try
		{
			if (bitmap.getConfig() == Bitmap.Config.RGB_565)
			{
				bmpOut=bitmap;
			}
			else
			{
				bmpOut=Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(bmpOut);
				Paint paint = new Paint();
				paint.setColor(Color.BLACK);
				canvas.drawBitmap(bitmap, 0, 0, paint);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return bmpOut;
	}

	/**
	 * Draws the three bitmaps side by side onto a new RGB_565 bitmap, with widths added. Returns
	 * null unless all three heights are equal.
	 */
	private static Bitmap mergeBitmap(Bitmap bmpLeft,Bitmap bmpCenter,Bitmap bmpRight) {
		if(help)
			Log.d(TAG, "mergeBitmap");
		Bitmap bmpComboImage=null;
		if(bmpLeft.getHeight()==bmpCenter.getHeight() && bmpLeft.getHeight()==bmpRight.getHeight())
		{
			int width=bmpLeft.getWidth()+bmpCenter.getWidth()+bmpRight.getWidth();
			if(help)
				Log.d(TAG,"Resultant Width : "+width);

			int height=bmpLeft.getHeight();
			bmpComboImage = Bitmap.createBitmap(width,
					height,
					Bitmap.Config.RGB_565);
			Canvas comboImage = new Canvas(bmpComboImage);
			comboImage.drawBitmap(bmpLeft,0, 0, null);
			comboImage.drawBitmap(bmpCenter,bmpLeft.getWidth(),0, null);
			comboImage.drawBitmap(bmpRight,bmpLeft.getWidth()+bmpCenter.getWidth(),0, null);
		}
		return bmpComboImage;

	}
	/**
	 * Writes a 24-bit, bottom-up BMP file from a 384-wide bitmap. Other widths and null input give
	 * null. Pixels are read as ARGB ints and written as B,G,R bytes.
	 */
	public static byte[] bGetBmpFileData(Bitmap bmpInput) {
		if(bmpInput==null)
			return null;
		if(bmpInput.getWidth()!=384)
		{
			Log.e(TAG, "Invalid Input BMP Image,  Width:" + bmpInput.getWidth() + ", Height:" + bmpInput.getHeight());
			return null;
		}
		Bitmap orgBitmap=null;
		if (bmpInput.getConfig() == Bitmap.Config.RGB_565){
			orgBitmap=bmpInput;
		} else {
			orgBitmap=bmpConvertTo_24Bit(bmpInput);
		}
		int i, j;
		try {
			int width = orgBitmap.getWidth();
			int height = orgBitmap.getHeight();
			int dummyBytes=0;
			byte[] dummyBytesPerRow = null;
			boolean sizeExpand = false;
			// isBmpWidth4Times is true when the width is not a multiple of 4. Since only 384 gets
			// this far, no padding is added here.
			if(isBmpWidth4Times(width))
			{
				sizeExpand = true;
				dummyBytes = width %4;
				dummyBytes = BMP_WIDTH_OF_TIMES -dummyBytes;
				dummyBytesPerRow = new byte[dummyBytes * BYTE_PER_PIXEL];
				for(int index=0;index<dummyBytesPerRow.length; index++)
				{
					dummyBytesPerRow[index]=(byte)(255);
				}
			}

			int[] pixels = new int[width * height];
			// Example: 384x400 gives 460800 pixel bytes, and with the 54-byte header (0x36) a file
			// of 460854. The buffer is allocated to exactly this size.
			int imageSize=pixels.length*3+height*dummyBytes*BYTE_PER_PIXEL;
			int imageDataOffset=0x36;
			int fileSize=imageSize+imageDataOffset;
			orgBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

			java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(fileSize);
			//file Header
			buffer.put((byte)0x42);    
			buffer.put((byte)0x4D);      	
			buffer.put(writeInt(fileSize));
			buffer.put(writeShort((short)(0x0000)));
			buffer.put(writeShort((short)(0x0000)));
			buffer.put(writeInt(imageDataOffset));


			//Image Information Header
			buffer.put(writeInt(40));
			buffer.put(writeInt(width));
			buffer.put(writeInt(height));

			buffer.put(writeShort((short)1));
			buffer.put(writeShort((short)24));
			buffer.put(writeInt(0));
			buffer.put(writeInt(imageSize));
			buffer.put(writeInt(0));
			buffer.put(writeInt(0));
			buffer.put(writeInt(0));
			buffer.put(writeInt(0));

			int ww = width;
			int startPos = 0, currPos = 0;

			// BMP rows are stored bottom-up
			for (i = height; i > 0 ; i--) {			
				// Starts with the last bitmap row, because BMP files with a positive height store
				// rows bottom-up.
				startPos = (i-1) * ww ;
				currPos = i * ww;
				for (j = startPos; j < currPos; j++) {
					buffer.put(write24BitForPixcel(pixels[j]));
					if (sizeExpand&&isBitmapWidthLastPixcel(width, j)) {
						buffer.put(dummyBytesPerRow);
					}
				}
			}
			return buffer.array();
		}
		catch(Exception ex)

		{
			ex.printStackTrace();
			return null;
		}
	}
	/**
	 * True for positive j that are multiples of width-1. Only called when padding is in use.
	 */
	private static boolean isBitmapWidthLastPixcel(int width, int j) {
		if ((j > 0) && (j%(width-1)) == 0) {
			return true;
		}
		return false;
	}
	private static boolean isBmpWidth4Times(int width) {
		if (width % BMP_WIDTH_OF_TIMES > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Little-endian: writeInt(0x36) gives 36 00 00 00.
	 */
	private static byte[] writeInt(int value)
	throws IOException
	{
		byte[] bytes = new byte[4];
		int i = 0;

		bytes[(i++)] = (byte)(value & 0xFF);
		bytes[(i++)] = (byte)((value & 0xFF00) >> 8);
		bytes[(i++)] = (byte)((value & 0xFF0000) >> 16);
		bytes[i] = (byte)((value & 0xFF000000) >> 24);

		return bytes;
	}

	/**
	 * Drops the alpha byte and writes blue, green, red: 0xFF112233 gives 33 22 11.
	 */
	private static byte[] write24BitForPixcel(int value)
	throws IOException
	{
		byte[] bytes = new byte[3];
		int i = 0;

		bytes[(i++)] = (byte)(value & 0xFF);
		bytes[(i++)] = (byte)((value & 0xFF00) >> 8);
		bytes[(i++)] = (byte)((value & 0xFF0000) >> 16);

		return bytes;
	}

	/**
	 * Little-endian: the low byte comes first.
	 */
	private static byte[] writeShort(short value)
	throws IOException
	{
		byte[] bytes = new byte[2];
		int i = 0;

		bytes[(i++)] = (byte)(value & 0xFF);
		bytes[(i++)] = (byte)((value & 0xFF00) >> 8);

		return bytes;
	}
}
