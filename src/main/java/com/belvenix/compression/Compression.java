/*
 * ICompression implementation whose compression methods only warn, paired with staticInstance,
 * which returns a new servlet-package Compression object. The overloads come in pairs that differ
 * only by a mimeType string or an addPadding flag, and they take a buffer, byte array or stream as
 * input, or an output stream to wrap.
 */
package com.belvenix.compression;

import com.belvenix.interfaces.ICompression;
import com.belvenix.interfaces.IInstanceSingleton;
import com.belvenix.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Placeholder for the compression interface. Every method here only logs a warning and
 * returns null; the working implementation is obtained via InterfaceProvider.load("ICompression").
 */
public class Compression implements ICompression, IInstanceSingleton {
	/**
	 * Shared by all instances; each method below logs its warning through it.
	 */
	private static Logger log = new Logger(Compression.class.getName());

	/**
	 * Returns null rather than throwing, so a caller using this class instead of the loaded
	 * implementation gets no data and must check for null.
	 */
	public ByteArrayOutputStream compressBuffer(ByteArrayOutputStream wrapBuf, String mimeType) throws Exception {
		log.warn("Use InterfaceProvider.load(\"ICompression\") to get an instance of Compression class");
		return null;
	}
	
    public ByteArrayOutputStream compressBuffer(ByteArrayOutputStream wrapBuf, boolean addPadding) throws Exception {
		log.warn("Use InterfaceProvider.load(\"ICompression\") to get an instance of Compression class");
		return null;
	}

	/**
	 * Byte-array input gets the same warning and null result.
	 */
	public ByteArrayOutputStream compressBuffer(byte[] wrapBuf, String mimeType) throws Exception {
		log.warn("Use InterfaceProvider.load(\"ICompression\") to get an instance of Compression class");
		return null;
	}
	
    public ByteArrayOutputStream compressBuffer(byte[] wrapBuf, boolean addPadding) throws Exception {
		log.warn("Use InterfaceProvider.load(\"ICompression\") to get an instance of Compression class");
		return null;
	}

	/**
	 * CompressFile calls the addPadding stream form on whatever InterfaceProvider.load returns.
	 */
	public ByteArrayOutputStream compressStream(InputStream in, String mimeType) throws Exception {
		log.warn("Use InterfaceProvider.load(\"ICompression\") to get an instance of Compression class");
		return null;
	}
	
	@Override
	public ByteArrayOutputStream compressStream(InputStream in, boolean addPadding) throws Exception {
		log.warn("Use InterfaceProvider.load(\"ICompression\") to get an instance of Compression class");
		return null;
	}
	
    /**
     * The given stream is not wrapped: out is left untouched and null is returned.
     */
    public OutputStream getPrimedGZIPOutputStream(OutputStream out, String mimeType) throws Exception {
    	log.warn("Use InterfaceProvider.load(\"ICompression\") to get an instance of Compression class");
    	return null;
	}
    
	public OutputStream getPrimedGZIPOutputStream(OutputStream out, boolean addPadding) throws Exception {
		log.warn("Use InterfaceProvider.load(\"ICompression\") to get an instance of Compression class");
		return null;
	}	
	
	/**
     * Return a new instance of the servlet-package Compression implementation
     * @return the working compression implementation
     */
	public Object staticInstance() throws Exception {
		// Each call constructs a fresh object, and this class keeps no reference to it.
		return new com.belvenix.servlet.Compression();
	}

}
