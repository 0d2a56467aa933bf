package es.selbezo.pret.c170.mc;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Clase que proporciona los diferentes paths del proyecto.
 */
public final class PathTrabajo {
	
    private static String codeSource = null; 
	private static URL urlCodeSource = null;
	private static String pluginHome;
	private static String pathTrabajoURL;
	private static String pathTrabajoSinProtocolo;	


    static {
        // Runs the constructor once at class load so every getter sees the filled fields; failures
        // are only logged, leaving the fields null.
        try {
            new PathTrabajo();
        } catch (MalformedURLException ex) {
            Logger.getLogger(PathTrabajo.class.getName()).log(Level.SEVERE, "Imposible encontrar el directorio de trabajo", ex);
        }
    }
    
    private PathTrabajo() throws MalformedURLException {
    	try {
			// Location of the jar or class directory this class was loaded from.
			urlCodeSource = getClass().getProtectionDomain().getCodeSource().getLocation();
	    	// Decodes percent escapes, such as %20 into a space, so the text maps to a real file
	    	// path.
	    	codeSource = URLDecoder.decode(urlCodeSource.toString(), "UTF-8");
            // When the plugin.home property is set, both getters use it instead of the code
            // location.
            pluginHome = System.getProperty("plugin.home");
		} catch (UnsupportedEncodingException e) {
            Logger.getLogger(PathTrabajo.class.getName()).log(Level.SEVERE, "Imposible encontrar el directorio de trabajo", e);
		}
    }
    
	/** 
	 * Obtiene el directorio de trabajo de la aplicación, donde se
	 * encuentran parte de los ficheros menos los recursos empaquetados
	 * así como las diferentes librerías que se necesitan para funcionar.
	 * @return directorio de trabajo como URL.
	 */ 
	public static String getPathTrabajoComoURL() {
	    // Computed on the first call and cached for the life of the class.
	    if(pathTrabajoURL == null) {
            if(pluginHome != null) {
                pathTrabajoURL = new File(pluginHome).toURI().toASCIIString();
            }
            else {
                pathTrabajoURL = new File(getPathTrabajoSinProtocolo()).toURI().toASCIIString();
            }
        }
        return pathTrabajoURL;
	}
	
	/** 
	 * Obtiene el directorio de trabajo de la aplicación, donde se
	 * encuentran parte de los ficheros menos los recursos empaquetados
	 * así como las diferentes librerías que se necesitan para funcionar.
	 * @return directorio de trabajo como path sin protocolo, terminado en
	 * 			separador de directorio.
	 */
	public static String getPathTrabajoSinProtocolo() {
	    if(pathTrabajoSinProtocolo == null) {
	        
			if(pluginHome != null) {
                pathTrabajoSinProtocolo = pluginHome;
                if(!pathTrabajoSinProtocolo.endsWith(File.separator)) {
                    pathTrabajoSinProtocolo += File.separator;
                }
            }
            else {
                String codeSourceSinProtocolo = null; 
                try {
                    URL url = new URL(codeSource);
                    // The canonical form carries no trailing separator, so one is appended below.
                    codeSourceSinProtocolo = new File(url.getPath()).getCanonicalPath(); 
                } catch (IOException e) {
                    Logger.getLogger(PathTrabajo.class.getName()).log(Level.SEVERE, "Imposible encontrar el directorio de trabajo", e);
                }

                // A jar location is cut back to its folder, e.g. /opt/app/lib/x.jar gives
                // /opt/app/lib/.
                if(!new File(codeSourceSinProtocolo).isDirectory()) {
        		    int lastIndex = codeSourceSinProtocolo.lastIndexOf(File.separator);
    	            if(lastIndex != -1) {
    	            	pathTrabajoSinProtocolo = codeSourceSinProtocolo.substring(0, lastIndex + 1);
    	            }
        		}
                else {
                    pathTrabajoSinProtocolo = codeSourceSinProtocolo;
                }
                
                if(!pathTrabajoSinProtocolo.endsWith(File.separator)) {
            		pathTrabajoSinProtocolo += File.separator;
            	}
            }
        }
        return pathTrabajoSinProtocolo;
    }
    
}
