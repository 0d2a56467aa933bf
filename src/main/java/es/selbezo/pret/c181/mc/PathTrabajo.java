package es.selbezo.pret.c181.mc;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Clase que contiene métodos estáticos para la obtención de la ruta de trabajo
 * correspondiente al directorio desde el que se ejecuta la aplicación.
 * 
 *
 */
public final class PathTrabajo {

	private static final String IMPOSIBLE_ENCONTRAR_EL_DIRECTORIO_DE_TRABAJO = "Imposible encontrar el directorio de trabajo"; //$NON-NLS-1$

	private static String codeSource=null;
	private static URL urlCodeSource=null;
	private static String pluginHome;
	private static String pathTrabajoURL;
	private static String pathTrabajoSinProtocolo;

	static {
		// Runs the private constructor once at class load only to fill the static fields; the
		// instance is discarded.
		try {
			new PathTrabajo();
		} catch (MalformedURLException e) {
			Logger.getLogger(PathTrabajo.class.getName()).log(Level.SEVERE, IMPOSIBLE_ENCONTRAR_EL_DIRECTORIO_DE_TRABAJO, e);
		} //$NON-NLS-1$
	}
	
	private PathTrabajo() throws MalformedURLException {
		try {
			
			urlCodeSource=getClass().getProtectionDomain().getCodeSource().getLocation();
			// Percent escapes are decoded, so "file:/opt/my%20app/x.jar" becomes "file:/opt/my
			// app/x.jar" before being read back as a URL.
			codeSource=URLDecoder.decode(urlCodeSource.toString(), "UTF-8"); //$NON-NLS-1$
			// Read only once, at class load; later changes to plugin.home are not seen.
			pluginHome = System.getProperty("plugin.home"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			Logger.getLogger(PathTrabajo.class.getName()).log(Level.SEVERE, IMPOSIBLE_ENCONTRAR_EL_DIRECTORIO_DE_TRABAJO, e);
		}
	}

	/**
	 * Devuelve la ruta absoluta al directorio de trabajo como una URL
	 * @return la ruta del directorio de trabajo como URL.
	 */
	public static String getPathTrabajoComoURL()  {

        // Computed on first call and cached; the plugin.home property takes precedence over the
        // code location.
        if (pathTrabajoURL == null) {
            if (pluginHome != null) {
                pathTrabajoURL = new File(pluginHome).toURI().toASCIIString();
            }else {
                pathTrabajoURL = new File(getPathTrabajoSinProtocolo()).toURI().toASCIIString();
            }
        }
        return pathTrabajoURL;
	}

	/**
	 * Devuelve la ruta absoluta al directorio de trabajo en formato cadena
	 * @return la ruta del directorio de trabajo, terminada en separador.
	 */
	public static String getPathTrabajoSinProtocolo() {
		if (pathTrabajoSinProtocolo == null) {
			if (pluginHome != null) {
				pathTrabajoSinProtocolo=pluginHome;
				if (!pathTrabajoSinProtocolo.endsWith(File.separator)) {
					pathTrabajoSinProtocolo += File.separator;
				}
			}else{
				String codeSourceSinProtocolo=null;
				try {
					codeSourceSinProtocolo = new File(new URL(codeSource).getPath()).getCanonicalPath();
				} catch (IOException e) {
					Logger.getLogger(PathTrabajo.class.getName()).log(Level.SEVERE, IMPOSIBLE_ENCONTRAR_EL_DIRECTORIO_DE_TRABAJO, e);
				} //$NON-NLS-1$
				// A jar or other file is cut back to its folder: "/opt/app/lib/x.jar" gives
				// "/opt/app/lib/".
				if(codeSourceSinProtocolo!=null && !new File(codeSourceSinProtocolo).isDirectory()){
					int lastIndex = codeSourceSinProtocolo.lastIndexOf(File.separator);
					if (lastIndex != -1) {
						pathTrabajoSinProtocolo = codeSourceSinProtocolo.substring(0, lastIndex + 1);
					}
				}else{
					pathTrabajoSinProtocolo=codeSourceSinProtocolo;
				}
				if (pathTrabajoSinProtocolo!=null && !pathTrabajoSinProtocolo.endsWith(File.separator)) {
					pathTrabajoSinProtocolo += File.separator;
				}	
			}
		}
		// Stays null if the code location could not be resolved, and a later call tries again.
		return pathTrabajoSinProtocolo;
	}
}
