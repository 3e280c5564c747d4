/*
 * Supplies fonts, images, stylesheets and other bytes to the XHTML-to-PDF renderer.
 * resolveAndOpenStream is the single lookup path: font files (.otf, .ttf, .ttc) are searched only
 * in the local base directory and then in each extra directory, and are registered with the font
 * resolver when found. Any other URI is first opened as its resolved URL and, failing that,
 * searched in the same local directories. Every candidate passes fileAllowed, which reads the
 * allowed locations from global Config once into static fields shared by all instances.
 * getImageResource and getBinaryResource both read through resolveAndOpenStream, and image scaling
 * needs setSharedContext to have been called first.
 */
package com.belvenix.contentexport;

import com.belvenix.base.Config;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.BaseFont;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xhtmlrenderer.layout.SharedContext;
import org.xhtmlrenderer.pdf.ITextFSImage;
import org.xhtmlrenderer.pdf.ITextFontResolver;
import org.xhtmlrenderer.pdf.ITextOutputDevice;
import org.xhtmlrenderer.pdf.ITextUserAgent;
import org.xhtmlrenderer.resource.ImageResource;

/**
 * Resource loader used to load local resources during PDF generation.
 * <p><i>External resources have also been taken into account, so that if a resource was not loaded and the
 * external resources have been correctly configured, it should be loaded (download it).</i>
 * <p><i>In general, the resources that are not properly loaded, don't throw any exceptions, they are
 * simply ignored and means that these (resources) are not present in the PDF file.
 *
 */

public class ResourceLoader extends ITextUserAgent {

	private static boolean startsWithIgnoreCase(String str, String prefix) {
		if (str.length() < prefix.length()) return false;
		return str.substring(0,prefix.length()).equalsIgnoreCase(prefix);
	}

    /**
     * Base directory prefix. File names are appended to it without adding a separator, so it needs
     * its own trailing separator.
     */
    private String resource = "";
    /**
     * Fallback directory prefixes, tried in list order after the base directory.
     */
    private List<String> extraResources;
    private Logger log = new Logger(ResourceLoader.class.getName());
    private SharedContext sharedContext;
    private ITextFontResolver resolver;
    /**
     * Static fields are filled on the first fileAllowed call and then kept for the life of the
     * class, so later Config changes are not seen.
     */
    private static String webRoot = null;
    private static boolean allowedLocationsProcessed = false;
    private static List<String> allowedLocations = null;

    public ResourceLoader(ITextOutputDevice outputDevice, String resource,List<String> extraResources, ITextFontResolver resolver) {
        super(outputDevice);
        this.resource = resource;
		this.extraResources = extraResources;
		this.resolver = resolver;
    }

	@Override
    protected InputStream resolveAndOpenStream(String uri) {
        InputStream is = null;
        String resolvedURL = resolveURI(uri);
		Object firstWarningObj = null;

		String resourceFinal = "";
		String resourceName = "";
		String[] split = null;
		// For a font such as ".../fonts/Arial.ttf", splitting on "fonts" keeps the text after the
		// last occurrence, "/Arial.ttf". That text is appended to resource + "fonts". A URI
		// without "fonts" yields the whole URI as the name.
		if (uri.toLowerCase().endsWith(".otf") || uri.toLowerCase().endsWith(".ttf") || uri.toLowerCase().endsWith(".ttc")) {
			resourceFinal = resource + "fonts";
			split = uri.split("fonts");
			try {
				resourceName = split[split.length - 1];
				ISCFile fileISC = null;
				if (fileAllowed(resourceFinal + resourceName)) {
					fileISC = ISCFile.newInstance(resourceFinal + resourceName);
				}
				// Each hit registers the font with the resolver as Identity-H and not embedded,
				// and also returns its stream.
				if (fileISC != null && fileISC.exists()) {
					resolver.addFont(resourceFinal + resourceName,BaseFont.IDENTITY_H,BaseFont.NOT_EMBEDDED);
					is = fileISC.getInputStream();

				} else {
					// The second try drops the "fonts" subfolder and uses only the last path
					// segment, for example "Arial.ttf" directly under resource.
					resourceFinal = resource;
					split = uri.split("/");
					resourceName = split[split.length - 1];
					fileISC = null;
					if (fileAllowed(resourceFinal + resourceName)) {
						fileISC = ISCFile.newInstance(resourceFinal + resourceName);
					}
					if (fileISC != null && fileISC.exists()) {
						resolver.addFont(resourceFinal + resourceName,BaseFont.IDENTITY_H,BaseFont.NOT_EMBEDDED);
						is = fileISC.getInputStream();
					}else{
						log.info("Resource not found in main path: " + resourceFinal + resourceName + ". Searching in alternative paths");
						if(extraResources.size() != 0){
							for(int i = 0; i<extraResources.size(); i++){
								String extraResource = extraResources.get(i);
								resourceFinal = extraResource + "fonts";
								split = uri.split("fonts");
								resourceName = split[split.length - 1];
								fileISC = null;
								if (fileAllowed(resourceFinal + resourceName)) {
									fileISC = ISCFile.newInstance(resourceFinal + resourceName);
								}
								if (fileISC != null && fileISC.exists()) {
									resolver.addFont(resourceFinal + resourceName, BaseFont.IDENTITY_H, BaseFont.NOT_EMBEDDED);
									is = fileISC.getInputStream();
									log.info("Resource '" +resourceName + "' found in an alternative path");
								}else{
									resourceFinal = extraResource;
									split = uri.split("/");
									resourceName = split[split.length - 1];
									fileISC = null;
									if (fileAllowed(resourceFinal + resourceName)) {
										fileISC = ISCFile.newInstance(resourceFinal + resourceName);
									}
									if (fileISC != null && fileISC.exists()) {
										resolver.addFont(resourceFinal + resourceName, BaseFont.IDENTITY_H, BaseFont.NOT_EMBEDDED);
										is = fileISC.getInputStream();
										log.info("Resource '" + resourceName + "' found in an alternative path");
									}else{
										log.info("Resource not found in alternative path: " + resourceFinal + resourceName);
									}
								}
							}
						}else{
							log.info("Alternative paths not found. Resource not found: " + resourceFinal + resourceName);
						}
					}
				}
	        } catch (Exception  e) {
				log.warn("Error when trying to load the resource '" +resourceName + "'. Resource not loaded. Error: " + e.getMessage());
	        }
		}else {

			try {
				// The unresolved URI is passed so that fileAllowed can refuse the direct attempt
				// for certain URIs. A refusal leaves is null and sends control to the local lookup
				// below.
				if (fileAllowed(resolvedURL, uri)) {
					is = new java.net.URL(resolvedURL).openStream();
				}
			} catch (MalformedURLException e) {
				// malformed URL
				log.warn("Malformed URL " + resolvedURL);

			} catch (IOException e) {
				// the connection couldn't be established
				firstWarningObj = e;
				// An HTTP 404 surfaces from URL.openStream as FileNotFoundException. The saved
				// warning is reworded to name the response code, and it is logged only if the
				// local fallback also fails.
				if (e instanceof FileNotFoundException) { //se comprueba si es un 404
					if (startsWithIgnoreCase(resolvedURL, "http")) {
						firstWarningObj = "java.io.IOException: Server returned HTTP response code: 404";
					}
				}
			}
			if (is == null) {

				resourceFinal = "";
				resourceName = "";
				split = null;
				//Busqueda en la ruta principal
				if (!uri.contains(".css")) {
					resourceFinal = this.resource + "images";
					split = uri.split("images");
				} else {
					resourceFinal = this.resource;
					split = uri.split("/");
				}
				// A refused path leaves fileISC null, so the following call throws and control
				// moves to the catch, just as for a missing file.
				try {
					resourceName = split[split.length - 1];
					ISCFile fileISC = null;
					if (fileAllowed(resourceFinal + resourceName)) {
						fileISC = ISCFile.newInstance(resourceFinal + resourceName);
					}
					is = fileISC.getInputStream();
				} catch (Exception e) {
					if (firstWarningObj != null) {
						log.warn("Failed to download " + resolvedURL, firstWarningObj);
					}
					if (this.extraResources.size() != 0) {
						log.info("Resource not found in main path. Error: " + e.getMessage() + ". Searching in alternative paths");
						// The loop stops at the first extra directory that yields a stream.
						for (int i = 0; is == null && i < this.extraResources.size(); ++i) {
							String extraResource = extraResources.get(i);
							if (!uri.contains(".css")) {
								resourceFinal = extraResource + "images";
								split = uri.split("images");
							} else {
								resourceFinal = extraResource;
								split = uri.split("/");
							}
							try {
								resourceName = split[split.length - 1];
								if (fileAllowed(resourceFinal + resourceName)) {
									is = super.resolveAndOpenStream(resourceFinal + resourceName);
								}
								if (is == null) {
									if (fileAllowed(resourceFinal + resourceName)) {
										ISCFile fileISC = ISCFile.newInstance(resourceFinal + resourceName);
										is = fileISC.getInputStream();
									}
								}
								log.info("Resource '" + resourceName + "' found in an alternative path");
							} catch (Exception e2) {
							}
						}
						if (is == null) {
							log.warn("Resource '" + resourceName + "' not found in main path or any alternative path.");
						}
					} else {
						log.warn("Resource '" + resourceName + "' not found", e);

					}

				}
			}

		}
        return is;
	}
    @Override
 	public ImageResource getImageResource(String uri) {
 	      // The local variable shadows the resource field and holds only the cached or new image.
 	      ImageResource resource = null;

 	      resource = (ImageResource) _imageCache.get(uri);
 	      if (resource == null) {
 	         // Only successful loads are cached, so a missing or unreadable image is looked up
 	         // again on each request.
 	         InputStream is = resolveAndOpenStream(uri);
			 if (is != null) {
				 try {
					 int size = 1024;
					 ByteArrayOutputStream bos = new ByteArrayOutputStream();
					 byte[] buf = new byte[size];
					 int len;
					 // Reads in 1024-byte chunks until end of stream. The whole file is buffered
					 // because Image.getInstance takes a byte array.
					 while ((len = is.read(buf, 0, size)) != -1)
					 	bos.write(buf, 0, len);
					 buf = bos.toByteArray();
					 Image image = Image.getInstance(buf);
					 scaleToOutputResolution(image);
					 resource = new ImageResource(new ITextFSImage(image));
					 _imageCache.put(uri, resource);
				 } catch (IOException e) {
					 log.error("Can't read image file; unexpected problem for URI '" + uri + "'", e);
				 } catch (BadElementException e) {
					 log.error("Can't read image file; unexpected problem for URI '" + uri + "'", e);
				 } finally {
					 // The stream is closed whether decoding succeeds or fails.
					 try {
						 is.close();
					 } catch (IOException e) {
					 }
				 }
			 }
 	      }
 	      // Callers always get an ImageResource, with an empty image standing for "not available".
 	      if (resource == null) {
 	         resource = new ImageResource(null);
 	      }
 	      return resource;
 	}

    /** A resource's bytes (a font, say); null for a missing one, which the renderer then skips. */
    @Override
    public byte[] getBinaryResource(String uri) {
    	// try-with-resources accepts a null resource and simply skips closing it.
    	try (InputStream is = resolveAndOpenStream(uri)) {
    		return is == null ? null : is.readAllBytes();
    	} catch (IOException e) {
    		log.warn("Resource '" + uri + "' not read: " + e.getMessage());
    		return null;
    	}
    }

    private boolean fileAllowed(String uri) {
    	return fileAllowed(uri, null);
    }

    /**
     * Returns true when uri may be opened. HTTP(S) URIs are checked against the allowed prefixes
     * case-insensitively; local paths are checked case-sensitively after parent-segment rejection.
     * Each refusal is logged.
     */
    private boolean fileAllowed(String uri, String unresolvedUri) {
		if (unresolvedUri != null && (unresolvedUri.endsWith("skin_styles.css") || unresolvedUri.startsWith("images/"))) {
    		return false;
		}

		if (webRoot == null) {
			webRoot = (String) Config.getGlobal().get("webRoot");
		}

		// The flag is set before reading, so an empty or missing setting is not read again and
		// leaves allowedLocations null.
		if (!allowedLocationsProcessed) {
			allowedLocationsProcessed = true;
			String allowed = (String) Config.getGlobal().get("contentExport.allowedResourceLocations");
			if (allowed != null && !"".equals(allowed.trim())) {
				allowedLocations = new ArrayList<>();
				for (String draft : Arrays.asList(allowed.split(";"))) {
					// "{webRoot}" is replaced and trailing asterisks are stripped, so each entry
					// becomes a plain prefix. For example, with webRoot "/srv/www",
					// "{webRoot}/img**" becomes "/srv/www/img".
					String result = draft.replaceAll("\\{webRoot\\}", webRoot);
					while (result.endsWith("*")) {
						result = result.substring(0, result.length() - 1);
					}

	                allowedLocations.add(result);
	            }
	        }
        }

		if (startsWithIgnoreCase(uri, "http:") || startsWithIgnoreCase(uri, "https:")) {
			// Without a configured list, any HTTP(S) URI is accepted.
			if (allowedLocations == null)
				return true;
			for (String path : allowedLocations) {
				if (startsWithIgnoreCase(uri, path)) {
					return true;
				}
			}
			log.warn("Can't read image file; URI is not allowed: '" + uri + "'");
			return false;
		}

		if (startsWithIgnoreCase(uri, "file:")) {
			uri = uri.substring(5);
			if (uri.startsWith("/")) {
				while (uri.substring(1).startsWith("/")) uri = uri.substring(1);
			}
		}

		if (hasParentSegment(uri)) {
			log.warn("Can't read image file; URI is not allowed: '" + uri + "'");
			return false;
		}

        // Without a configured list, local paths must lie under webRoot.
        if (allowedLocations == null) {
        	if (!uri.startsWith(webRoot)) {
        		log.warn("Can't read image file; URI is not allowed: '" + uri + "'");
        		return false;
        	}
        	return true;
        }

        for (String path : allowedLocations) {
            if (uri.startsWith(path)) {
                return true;
            }
        }

        log.warn("Can't read image file; URI is not allowed: '" + uri + "'");
        return false;

    }

    /**
     * Splits on forward and back slashes and decodes "%2e" in any case before comparing. For
     * example, "a/%2E%2e/b" contains "..", so the result is true.
     */
    private static boolean hasParentSegment(String path) {
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment.replaceAll("(?i)%2e", "."))) {
                return true;
            }
        }
        return false;
    }

    private void scaleToOutputResolution(Image image) {
        // Dots per pixel converts pixel size to output units. With a factor of 20, a 100x50 image
        // becomes 2000x1000.
        float factor = this.sharedContext.getDotsPerPixel();
        image.scaleAbsolute(image.getPlainWidth()  * factor, image.getPlainHeight() * factor);
    }

    @Override
    public void setSharedContext(SharedContext sharedContext) {
        // Kept locally because scaleToOutputResolution reads it; the parent agent needs it too.
        this.sharedContext = sharedContext;
        super.setSharedContext(sharedContext);
    }

    public SharedContext getSharedContext() {
        return sharedContext;
    }
}
