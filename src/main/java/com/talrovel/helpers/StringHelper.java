/*
 * Static helpers that normalize file extensions and file names with regular expressions.
 */
package com.talrovel.helpers;

public class StringHelper {

  public static String[] ALLOWED_FILENAME_CHARS = new String[]{"!","@","$","'","^","&","-","_",";",","};
  
  public static String getCleanFileExtension(String source) {

      // Null and empty input come back unchanged; otherwise ".MP3 " becomes "mp3".
      return source != null && source.length() > 0 ? source.replaceAll("[^A-Za-z0-9]", "").toLowerCase().trim() : source;
  }

  public static String getCleanFileName(String source,boolean removeBrackets) {

	  return getCleanFileName(source, removeBrackets, null);
  }
  
  public static String getCleanFileName(String source,boolean removeBrackets,String[] allowedChars) {

	  if (source != null && source.length() > 0) {
		  String dest = source;
		  // The greedy patterns cut from the first bracket to the last, so "a (b) c (d) e" leaves
		  // "a  e".
		  if (removeBrackets) dest = dest.replaceAll("\\(.*\\)","").replaceAll("\\[.*\\]","");
		  String allowed = "";
		  if (allowedChars != null) {
			  for (int i=0; i<allowedChars.length; i++) allowed += "\\" + allowedChars[i];
		  }
		  // Each allowed char is escaped into the class and other characters become spaces;
		  // whitespace runs then collapse, so "my*file.txt" gives "my file.txt".
		  dest = dest.replaceAll(String.format("[^\\p{L}\\p{Z}0-9\\.\\+%s]",allowed), " ");
		  return dest.trim().replaceAll("\\s{2,}"," ");
	  } else {
		  return source;
	  }
  }

  public static String escapeFileName(String name){

      return name.replaceAll("[\\?\\:\\<\\>\\/\\*\"\\\\]+", "_");
  }
}
