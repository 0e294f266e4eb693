/*
 * Decodes a hex string by subtracting a repeating key from each message byte, wrapping each result
 * into 0..255 and turning it into one character.
 */
package com.evrivio.cam.talks;

// Hex-kodierter Text: das erste Byte gibt die Schluessellaenge an, danach folgt die Nachricht
public class StringDecoder{
	
	private static int lowBound = 0;
	private static int highBound = 255;
	
	public static String decode(String input){
		
		int firstVal = Integer.parseInt(input.substring(0, 2), 16);
		
		// The first hex byte gives the key length in bytes and is itself the first key byte, so a
		// prefix of 03 makes the first 6 hex digits the key.
		String keyString = input.substring(0, firstVal*2);
		String msgString = input.substring(firstVal*2);
		
				
		String output = "";
		int chunkSize = 2;
		for(int i = 0; i < msgString.length(); i = i + chunkSize) {
			// The key position cycles in hex digits. With a 6-digit key, message offsets 0, 2, 4,
			// 6 use key offsets 0, 2, 4, 0.
			int localpos = i%keyString.length();
		    int chunk = Integer.parseInt(msgString.substring(i, i+chunkSize), 16) - Integer.parseInt(keyString.substring(localpos, localpos+chunkSize), 16);
		    // Negative differences wrap by 256, so 0x10 - 0x30 = -32 becomes 224.
		    while(chunk < lowBound){
		    	chunk = chunk + (highBound+1-lowBound);
		    }
	
		    // Six values map to Latin letters with a caron. Any other value becomes the char with
		    // that code.
		    switch(chunk){
		    	case 200:
		    		output = output + "Č";
		    		break;
		    	case 232:
		    		output = output + "č";
		    		break;
		    	case 154:
		    		output = output + "š";
		    		break;
		    	case 138:
		    		output = output + "Š";
		    		break;
		    	case 158:
		    		output = output + "ž";
		    		break;
		    	case 142:
		    		output = output + "Ž";
		    		break;
		    	default:
		    		output = output + (char)chunk;
		    
		    }
		}
		
		return output;
	}

}
