package com.belvenix.compression;

import com.belvenix.interfaces.IInstanceSingleton;
import com.belvenix.interfaces.IServletCompression;
import com.belvenix.log.Logger;
import com.belvenix.servlet.RequestContext;

import java.io.ByteArrayOutputStream;

/**
 * Placeholder for the servlet compression interface. Every method here only logs a warning;
 * the working implementation is obtained via InterfaceProvider.load("IServletCompression").
 */
public class ServletCompression implements IServletCompression, IInstanceSingleton {
	/**
	 * Logs under the Compression class name, not under ServletCompression.
	 */
	private static Logger log = new Logger(Compression.class.getName());
	
	/**
	 * The stub always answers false, so callers using it never compress.
	 */
	public boolean canCompress(RequestContext context) {
		log.warn("Use InterfaceProvider.load(\"IServletCompression\") to get an instance of ServletCompression class");
		return false;
	}

	public boolean compressIfPossible(RequestContext context) {
		log.warn("Use InterfaceProvider.load(\"IServletCompression\") to get an instance of ServletCompression class");
		return false;
	}

	public void completeResponse(RequestContext context)
			throws Exception {
		log.warn("Use InterfaceProvider.load(\"IServletCompression\") to get an instance of ServletCompression class");
	}

	/**
	 * Does nothing but warn; the buffer is not sent, so a response sent through this stub stays
	 * empty.
	 */
	public void compressAndSend(RequestContext context, ByteArrayOutputStream wrapBuf)
			throws Exception {
		log.warn("Use InterfaceProvider.load(\"IServletCompression\") to get an instance of ServletCompression class");
	}

	public void compressAndSend(RequestContext context, ByteArrayOutputStream wrapBuf, int compressThreshold)
			throws Exception {
		log.warn("Use InterfaceProvider.load(\"IServletCompression\") to get an instance of ServletCompression class");
	}
	
	/**
     * Return a new instance of the servlet-package ServletCompression implementation
     * @return the working servlet compression implementation
     */
	public Object staticInstance() throws Exception {
		return new com.belvenix.servlet.ServletCompression();
	}

}
