/*
 * Holds one assetsInfo row. The two-argument constructor derives the name from the path and sets
 * the size to 0. The empty one leaves all fields unset, which searchOneItem uses to mean not
 * found.
 */
package com.cyviren.rgx;

public class dbItem {
	public String fileName;
	public String filePath;
	public String MD5;
	public int fileSize;
	public dbItem(String fn,String fp,String M5,int fsize)
	{
		fileName = fn;
		filePath = fp;
		MD5 = M5;
		fileSize = fsize;
	}
	public dbItem(String fp,String M5)
	{
		fileName = rgxTools.getFileName(fp);
		filePath = fp;
		MD5 = M5;
		fileSize = 0;
	}
	public dbItem()
	{
		
	}
}
