/*
 * Reads a file front to back in chunks of 256 KiB. open records the size, the chunk count and the
 * first read length. Each readChunk returns a new buffer of the current length, then updateCounter
 * advances the counters, and the stream is closed once no bytes remain. Example, a 614400-byte
 * file: 3 chunks, read as 262144, 262144 and 90112 bytes.
 */
package com.ixrovik.presencepro.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileChunkReader
{

	private String filePath		= null;
	private int chunkSize		= 256*1024;
	private int chunkCount 		= 0;

	private int startIndex		= 0;
	/**
	 * The length of the next read.
	 */
	private int nextReadLength		= 0;
	private long remainingBytes	= 0;
	private long fileSize		= 0;
	
	private File file											= null;
	private FileInputStream inputStream 	= null;

	private byte[] buffer = null;
	
	
	/**
	 * Empty constructor
	 */
	public FileChunkReader()
	{}
	
	/**
	 * Constructor
	 * @throws FileNotFoundException 
	 */
	public FileChunkReader(String m_sFileLocation) throws FileNotFoundException
	{
		Logger.debug("PPFileChunkProcess", "File Location :: " + m_sFileLocation);

		filePath = m_sFileLocation;
			
		open();
	}
	
	
	/**
	 * Open the file and collect the file size.
	 * Then calculate the total chunk of the file.
	 * 
	 * @throws FileNotFoundException 
	 */
	private void open() throws FileNotFoundException
	{
		file = new File(filePath);
		inputStream = new FileInputStream(file);
		
		fileSize = file.length();
		remainingBytes = fileSize;
		
		startIndex = 0;
		// The check uses remainingBytes just set to the file size, so a file smaller than one
		// chunk is read in a single buffer of its own length. An empty file gives 0 chunks and a
		// zero-length read.
		nextReadLength = (int) ( isLastChunk() ? fileSize : chunkSize );
		chunkCount = (int) countChunks(fileSize, chunkSize);

		Logger.debug("PPFileChunkProcess", "fileSize       :: " + fileSize);
		Logger.debug("PPFileChunkProcess", "startIndex     :: " + startIndex);
		Logger.debug("PPFileChunkProcess", "endIndex       :: " + nextReadLength);
		Logger.debug("PPFileChunkProcess", "remainingBytes :: " + remainingBytes);
		Logger.debug("PPFileChunkProcess", "numberOfChunk  :: " + chunkCount);
	}
	

	/**
	 * Get the total count
	 * @return
	 */
	public int getChunkCount() {
		return chunkCount;
	}
	
	/**
	 * Read the byte arrays
	 * @return File Byte Arrays
	 * @throws IOException
	 */
	public byte[] readChunk() throws IOException 
	{
		Logger.debug("PPFileChunkProcess", "readBytes() <<");
		
		buffer = new byte[nextReadLength];

		// The file is reopened only when it was never opened but a path is set; the empty
		// constructor leaves both null.
		if(file == null && !TextUtils.isEmpty(filePath))
		{
			open();
		}
		
		inputStream.read(buffer, 0, nextReadLength);
		updateCounter();
		// After the last chunk, remainingBytes reaches 0 and the stream is closed, so a further
		// readChunk returns a zero-length buffer without touching the stream.
		if (remainingBytes <= 0)
			inputStream.close();
		
		Logger.debug("PPFileChunkProcess", "readBytes() >>");
		
		return buffer;
	}
	

	public void close() throws IOException
	{
		inputStream.close();
	}
	
	public void deleteFile()
	{
		if (file.exists())
			file.delete();
	}
	

	private void updateCounter()
	{
		remainingBytes 	-= nextReadLength;
		startIndex 		+= nextReadLength;
		// The next length is recomputed from the remaining count. Example: with 90112 bytes left
		// it is 90112, and after that read it is 0.
		nextReadLength 		= (int) ( isLastChunk() ? remainingBytes : chunkSize );
		--chunkCount;
		
		Logger.debug("PPFileChunkProcess","updateCounter() >> remainingBytes :: " + remainingBytes);
		Logger.debug("PPFileChunkProcess","updateCounter() >> startIndex     :: " + startIndex);
		Logger.debug("PPFileChunkProcess","updateCounter() >> endIndex       :: " + nextReadLength);
	}
	

	public boolean isLastChunk() {
		return ( remainingBytes < chunkSize );
	}
	
	
	public static double countChunks(double fileSize, double chunkSize)
	{
		// Rounds up so a partial final chunk counts: 614400 / 262144 ≈ 2.34 gives 3.
		double numberOfChunk = Math.ceil(fileSize/chunkSize);
		return numberOfChunk;
	}

}
