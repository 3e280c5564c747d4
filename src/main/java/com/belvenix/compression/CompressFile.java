/*
 * Command-line tool that compresses each named file through the ICompression implementation
 * returned by InterfaceProvider and writes the result beside the input. Arguments are parsed
 * first, so -h prints usage and exits before any implementation is loaded. Each remaining argument
 * is then read, compressed fully into memory and copied to its output, one file at a time.
 */
package com.belvenix.compression;

import com.belvenix.base.Base;
import com.belvenix.interfaces.ICompression;
import com.belvenix.interfaces.InterfaceProvider;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.util.AtomicFileOutputStream;
import com.belvenix.util.IOUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;

/**
 * This class is used to compress files in Java. Each file in the list is written
 * gzip-compressed to the same name with a ".gz" suffix.
 * <p>
 * Usage:
 * <pre><code>
 * java com.belvenix.compression.CompressFile [options] fileList
 * </code></pre>
 * 
 */
public class CompressFile extends Base {
	private static Logger log = new Logger(CompressFile.class.getName());

    public static void main (String[] args) throws Exception {
        CommandLineParser parser = new DefaultParser();

        String cmdLineSyntax = "CompressFile [options] fileList";
        
        Options options = new Options();        
        options.addOption("h", "help", false, "Show usage message and exit");
        // An unrecognised option makes parse throw, and main passes that on because it declares
        // throws Exception.
        CommandLine line = parser.parse( options, args );        
        if (line.hasOption("h")) {
            outputHelp(cmdLineSyntax, options);
            System.exit(0);
        } 
        
        // Loaded once and reused for every file in the loop.
        ICompression compress = (ICompression)InterfaceProvider.load("ICompression");

        // getArgs holds only the non-option arguments; if none are given, the loop does nothing.
        String [] fileList = line.getArgs();
        for (int i = 0; i < fileList.length; i++) {
            String fileName = fileList[i];
            // For example, app.js becomes app.js.gz with padding, while style.css becomes
            // style.css.gz without it.
            String outFileName = fileName + ".gz";
            boolean addPadding = fileName.endsWith(".js");
            
            ISCFile inFile = ISCFile.newInstance(fileName);
            // The whole compressed result is held in memory before anything is written.
            ByteArrayOutputStream compressedBuf = compress.compressStream(inFile.getInputStream(), addPadding);

            OutputStream outStream = new AtomicFileOutputStream(outFileName);
			IOUtil.copyStreams(new ByteArrayInputStream(compressedBuf.toByteArray()), outStream);
			outStream.flush();
			outStream.close();
            
			log.info("Compressed: "+fileName+" to: " +outFileName);
        }            
    }
    
    public static void outputHelp(String cmdLineSyntax, Options options) {
        HelpFormatter formatter = new HelpFormatter();        
        formatter.printHelp( cmdLineSyntax, "", options, "");
    }


}
