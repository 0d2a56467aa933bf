package es.selbezo.pret.c200.mc.comun;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Clase que encapsula la ruta del directorio de trabajo del módulo de cálculo
 * Se puede definir mediante la propiedad del sistema plugin.home,
 *  si no se ha definido se calcula a partir de la ruta
 *  del código del programa
 */
public final class PathTrabajo {

	private static final String IMPOSIBLE_ENCONTRAR_EL_DIRECTORIO_DE_TRABAJO = "Imposible encontrar el directorio de trabajo";
	private static String codeSource = null;
	private static URL urlCodeSource = null;
	private static String pluginHome;
	private static String pathTrabajoURL;
	private static String pathTrabajoSinProtocolo;
	
	static {
		try {
			// The instance is discarded: the constructor only fills the static fields, once, when
			// the class loads.
			new PathTrabajo();
		} catch(MalformedURLException e) {
			Logger.getLogger(PathTrabajo.class.getName())
					.log(Level.SEVERE, IMPOSIBLE_ENCONTRAR_EL_DIRECTORIO_DE_TRABAJO, e);
		}
	}
	

	private PathTrabajo() throws MalformedURLException {
		try {
			// Location of the jar or classes directory this class was loaded from.
			urlCodeSource = getClass().getProtectionDomain().getCodeSource().getLocation();
			codeSource = URLDecoder.decode(urlCodeSource.toString(),"UTF-8");
			// Read only once here, so setting plugin.home after the class loads has no effect.
			pluginHome = System.getProperty("plugin.home");
		} catch (UnsupportedEncodingException e) {
			Logger.getLogger(PathTrabajo.class.getName())
					.log(Level.SEVERE, IMPOSIBLE_ENCONTRAR_EL_DIRECTORIO_DE_TRABAJO, e);	
		}
	}

	/**
	 * Obtiene el directorio de trabajo del servidor
	 * devolvemos el plugin.home como URL
	 * 
	 * @return URL del directorio de trabajo
	 */
	public static String getPathTrabajoComoURL() {
		// Computed on the first call and reused afterwards.
		if(pathTrabajoURL == null){
			// URL plugin.home definido
			if(pluginHome != null) {
				// Yields a file: URI, with spaces and non-ASCII characters percent-encoded.
				pathTrabajoURL = new File(pluginHome).toURI().toASCIIString();
			}
			// URL del code source
			else {
				pathTrabajoURL = new File(getPathTrabajoSinProtocolo()).toURI().toASCIIString();
			}
		}
		return pathTrabajoURL;
	}
	

	/**
	 * Obtiene el directorio de trabajo del servidor
	 * 
	 * @return the WORK DIR
	 */
	public static String getPathTrabajoSinProtocolo() {

		if (pathTrabajoSinProtocolo == null) {
			// PLUGIN.HOME definido
			if (pluginHome != null) {
				pathTrabajoSinProtocolo = pluginHome;
				// Se asegura la acabe en separador
				if (!pathTrabajoSinProtocolo.endsWith(File.separator)) {
					pathTrabajoSinProtocolo = pathTrabajoSinProtocolo
							+ File.separator;
				}
				// A partir del codeSource
			} else {
				// Obtiene path del code source
				String codeSourceSinProtocolo = null;
				try {
					codeSourceSinProtocolo = new File(new URL(codeSource)
							.getPath()).getCanonicalPath();
				} catch (IOException e) {
					Logger.getLogger(PathTrabajo.class.getName())
							.log(Level.SEVERE,
									IMPOSIBLE_ENCONTRAR_EL_DIRECTORIO_DE_TRABAJO, e);
				}

				// A jar is a file, so its parent directory is kept with the trailing separator,
				// e.g. /opt/app/lib/calc.jar gives /opt/app/lib/.
				if (codeSourceSinProtocolo != null
						&& !new File(codeSourceSinProtocolo).isDirectory()) {
					int lastIndex = codeSourceSinProtocolo
							.lastIndexOf(File.separator);
					// Without a separator the result stays null.
					if (lastIndex != -1) {
						pathTrabajoSinProtocolo = codeSourceSinProtocolo
								.substring(0, lastIndex + 1);
					}
				} else {
					pathTrabajoSinProtocolo = codeSourceSinProtocolo;
				}
				// Se asegura la acabe en separador
				if (pathTrabajoSinProtocolo != null
						&& !pathTrabajoSinProtocolo.endsWith(File.separator)) {
					pathTrabajoSinProtocolo = pathTrabajoSinProtocolo
							+ File.separator;
				}
			}

		}
		// Null if the code source path could not be resolved.
		return pathTrabajoSinProtocolo;

	}

}
