package com.cynevio.api;

import android.os.SystemClock;
import android.util.Log;
import java.io.InputStream;

public class FPS {
	private volatile boolean   toWaitForJunkAvailability=false;	
	private int returnCode=0;
	private static volatile boolean help = Setup.help;
	private static volatile boolean toWaitFpsStopRecv;
	
	private InputStream inSt;
    
	
	private enum TemplateModes 
	{ 
		INVALID_MODE, Template_Mode, Compresed_Mode, Uncompressed_Mode, Wsq_Mode

    };

	
	private byte res[] ;
    private int         count				= 0;
    private ByteBuffer  buffer				= null;
    

    
    
	
       
	  
    /**
     * Reads an ACK or NACK reply of three bytes from the stream; an escape
     * byte (0x1b) in the third position is followed by one more byte.
     * @return the bytes read, or null if nothing was read
     */
    
        
    private byte[] receiveACKrNACK(InputStream strm) throws Exception
	{

		byte res[] = null;
		
		try {
			ByteBuffer buffer = new ByteBuffer();
			int count = 0;
		 	if(help) Log.d("Prowess SDK 2.5.5fFPS", "inside in ACKrNAK: ");
		 		while (true)
		 		{   		  				
		 			// Locks on the stream so the junk-draining thread cannot take bytes in the
		 			// middle of a reply.
		 			synchronized(strm){		
		 				byte rd = (byte) strm.read();
		 				buffer.appendByte(rd);
		 				count++;
		 				// Bytes are read one at a time until three are buffered. Only the third
		 				// byte is checked for the escape.
		 				if (count != 3)
		 					continue;
		 				if (rd == 0x1b)
		 					buffer.appendByte((byte) strm.read());
		 			}
		 			res = buffer.getBuffer();
		 			if(help) Log.d("Prowess SDK 2.5.5fFPS", "ACKrNAK: "
						+ HexString.bufferToHex(res));
		 			if (res.length == 0)
		 				return null;
		 			return res;
		 		}
		} catch (Exception e) {
			if(help) Log.d("Prowess SDK 2.5.5fFPS", "Exc in ACKrNAK: " + e);
		}
		return res;
	}
    
	
       
    
    /**
	* wait().. to allow for some delay  
	*/      
	private void Wait(int noMili)
	{		
        try 
        {  		
        	// SystemClock.sleep ignores interrupts, so the full delay always elapses.
        	SystemClock.sleep(noMili);       		
        } 
        catch (Exception e) 
        { 
        	e.printStackTrace();
        	returnCode=-1;
        }
	}/**	
	 *  End of Wait()
	 */
	 
			
		
	/**
	 * This thread to be created while receiving JUNK  DATA
	 */
	 private class AvailabilityJunkThread  extends Thread 
	 {
		 public void run()
		 { 				 	
			try
			{					
				int onavi=0;
				while(true)
				{
					while(true)
					{
						// Uses the same lock as receiveACKrNACK.
						synchronized (inSt) {
							onavi = inSt.available();
						}
						 SystemClock.sleep(50L);	
						 if(onavi!=0||toWaitForJunkAvailability)
							 break;
					}
					// The stop flag is checked again after the pause, so a stop request wins over
					// draining.
					SystemClock.sleep(25L);
					if(toWaitForJunkAvailability)
						break;
					//Read Junk Data from the input stream
					int readnow=0;					
					if (onavi > 0 && !toWaitForJunkAvailability)
					{						
						byte[] junkData = new byte[onavi];
						
						synchronized (inSt) {
							// These bytes are discarded; this only empties the stream.
							readnow = inSt.read(junkData);
						}
					}
					SystemClock.sleep(50L);
				}
			}catch(Exception ex)
			{ 
				toWaitForJunkAvailability=true;
				ex.printStackTrace();
				
			}			
			super.run();
		 }
	 }
}/**
 * End of FPS class
 */
