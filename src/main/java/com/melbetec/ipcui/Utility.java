/*
 * Runs cat on /proc/net/dev and, for the first line naming wlan0, rmnet or eth, returns the sum of
 * its received-bytes and transmitted-bytes counters. It returns 0 when no line matches or reading
 * fails before parsing.
 */
package com.melbetec.ipcui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

public class  Utility
{
	public static long getTotalReceivedBytes()
	{
        long readBytes = 0;
		BufferedReader bufferReader = null;
		try
		{
		     String [] cmnds = {"cat","/proc/net/dev"};
		     ProcessBuilder cmd = new ProcessBuilder(cmnds);

		     Process process = cmd.start();

		     bufferReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		     String line = null;

		     while((line=bufferReader.readLine())!=null)
		     {
		    	 // The break below means only the first matching interface is counted, even if
		    	 // several match.
		    	 if(line.contains("wlan0")||line.contains("rmnet")||line.contains("eth"))
		     	{
		    		 String [] tempString =line.split(":");
		    		 if(tempString.length < 2)
		    		 {
		    			 continue;
		    		 }
		    		 String tempString2 = tempString[1].trim();
		    		 tempString2 = nSpace2one(tempString2);
		    		 tempString = tempString2.split(",");

		    		 // After the name split and the space collapsing, index 0 is received bytes
		    		 // and index 8 transmitted bytes. For example, "wlan0: 1000 10 0 0 0 0 0 0
		    		 // 2000 ..." gives 3000.
		    		 readBytes = Long.parseLong(tempString[0].trim());
		    		 readBytes += Long.parseLong(tempString[8].trim());

		     		break;
		    	 }
		     }

		     bufferReader.close();
			 return readBytes;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();

		}
		finally
		{
			if(bufferReader!=null)
			{
				try
				{
					bufferReader.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
        return readBytes;

	}

	private static String nSpace2one(String str)
	{
		// The character class matches spaces and apostrophes, and each run becomes one comma so
		// that split(",") yields the counter columns.
		String regEx = "[' ']+";
		Pattern p = Pattern.compile(regEx);
		String dest = p.matcher(str).replaceAll(",");
		dest = dest.trim();
		return dest;
	}

}
