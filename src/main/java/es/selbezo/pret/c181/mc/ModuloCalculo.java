/*
 * Command-line entry point that runs a withholdings XML file through CalculoRetencionesXMLSrvImpl
 * and places the result next to the caller's chosen paths. main declares the switches, parses them
 * with AnalizarLineaComandos, may print a banner, then hands the three paths to
 * procesarFicheroXml. That method works on a temporary copy of the input and routes the service's
 * result file either to the output path or to the errors path. procesarFicheroXML does the same
 * for XML held in a string and returns the result text instead. Both entry points set the "mc"
 * system property first, and every temporary file is removed in a finally block.
 */
package es.selbezo.pret.c181.mc;

import es.selbezo.pret.c181.api.srv.CalculoRetencionesXMLSrv;
import es.selbezo.pret.c181.imp.srv.CalculoRetencionesXMLSrvImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ResourceBundle;
import java.util.logging.LogManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Módulo de cálculo 181
 * 
 */
public class ModuloCalculo {
	/**
	 * Logged whenever File.delete returns false, which also happens when the file simply did not
	 * exist.
	 */
	private static final String NO_SE_HA_BORRADO = "NO SE HA BORRADO";
	/**
	 * main reassigns this after configLog, so later messages use a logger obtained under the
	 * configuration just read.
	 */
	private static Logger logger = LoggerFactory.getLogger(ModuloCalculo.class);

	/**
	 * Only static members are used, so no instances are created.
	 */
	private ModuloCalculo() {
	}

	/**
	 * Procesa el fichero XML de retenciones indicado y copia el resultado en
	 * el fichero de salida o, si hay errores, en el fichero de errores.
	 * 
	 * @param fichero
	 *            ruta del fichero XML de retenciones.
	 * @param errores
	 *            ruta del fichero en el que, en caso de error, se escriben
	 *            los errores obtenidos.
	 * @param flag
	 *            no se utiliza.
	 * @param salida
	 *            ruta del fichero de salida.
	 */
	public static void procesarFicheroXml(String fichero, String errores, String flag,
			String salida) {
		System.setProperty("mc", "true");
		// Both target files are removed up front so nothing from an earlier run is left behind if
		// processing fails.
		if (!new File(errores).delete()) {
			logger.error(NO_SE_HA_BORRADO);
		}
		if (!new File(salida).delete()) {
			logger.error(NO_SE_HA_BORRADO);
		}
		// A missing input produces a fixed error document in the errors file, and the service is
		// never called.
		if ( !new File(fichero).exists()) {
			try {
				generarErrorEntradaNoExiste(new File(errores));
			} catch (FileNotFoundException e) {
				logger.error("Imposible crear fichero de errores.");
			}
			return;
		}

		CalculoRetencionesXMLSrv mod = null;
		String copiaEntrada=null;
		String pathResultado=null;
		try {
			// A null destination makes copyFile create a temp copy, so the service never works on
			// the caller's file.
			copiaEntrada = copyFile(fichero,null);
			mod = new CalculoRetencionesXMLSrvImpl();
			pathResultado = mod.procesar(new File(copiaEntrada), null);
			// The result path decides the destination: a path such as "/tmp/r-SRET.xml" goes to
			// salida, and any other path goes to errores.
			if (pathResultado.contains("SRET")) {
				if ((new File(salida).delete()) == false)
					logger.error(NO_SE_HA_BORRADO);
				copyFile(pathResultado, salida);

			} else {
				if ((new File(errores).delete()) == false)
					logger.error(NO_SE_HA_BORRADO);
				copyFile(pathResultado, errores);
			}

		} catch (Exception e) {
			// Every failure is only logged, so the method returns normally and the caller gets no
			// signal.
			logger.error(e.getMessage(), e);
		} finally {
			// The nulls mean an earlier step failed before that file existed.
			if (copiaEntrada!=null && !new File(copiaEntrada).delete())
				logger.error(NO_SE_HA_BORRADO);
			if (pathResultado!=null && !new File(pathResultado).delete())
				logger.error(NO_SE_HA_BORRADO);
		}

	}

	/**
	 * Returns the service result decoded as ISO-8859-1, or null when the service or the read
	 * fails. I/O errors while writing the temp file still propagate.
	 */
	public static String procesarFicheroXML(String entradaXML) throws SAXException, IOException {
		System.setProperty("mc", "true");
		ReadableByteChannel sourceChannel = null;
		FileChannel destChannel = null;
		CalculoRetencionesXMLSrv mod = null;
		File dest = null;
		String contenido;
		String pathResultado = null;
		try {
			dest = File.createTempFile("stringfile-", null);
			destChannel = new FileOutputStream(dest).getChannel();
			// Characters that ISO-8859-1 cannot represent are replaced when encoded.
			byte[] bytesEntrada = entradaXML.getBytes("ISO-8859-1");
			sourceChannel = Channels.newChannel(new ByteArrayInputStream(
					bytesEntrada));
			destChannel.transferFrom(sourceChannel, 0, bytesEntrada.length);

			try {
				 mod = new CalculoRetencionesXMLSrvImpl();
				 pathResultado = mod.procesar(dest, null);
				 contenido = fileToString(pathResultado);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				return null;
			}
		} finally {
			// The channels are closed before the delete, so the file is no longer held open.
			if (sourceChannel != null) {
				sourceChannel.close();
			}
			if (destChannel != null) {
				destChannel.close();
			}
			if (dest != null && !dest.delete()) {
				logger.error("No se pudo borrar el fichero "+ dest.getAbsolutePath());
			}
			if (pathResultado!=null && !new File(pathResultado).delete())
				logger.error(NO_SE_HA_BORRADO);

		}
		return contenido;

	}

	private static void generarErrorEntradaNoExiste(File errores)
			throws FileNotFoundException {
		PrintWriter nwEr = new PrintWriter(errores);
		nwEr.println("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\"?>");
		nwEr.println("<AEATRetencionesError2018>");
		nwEr.println("<ErrorGeneral>");
		nwEr.println("<Linea>0</Linea>");
		nwEr.println("<Posicion>0</Posicion>");
		nwEr.println("<Descripcion>El fichero de entrada no existe.</Descripcion>");
		nwEr.println("</ErrorGeneral>");
		nwEr.println("</AEATRetencionesError2018>");
		nwEr.flush();
		nwEr.close();
	}

	private static String fileToString(String origen) throws IOException {
		FileChannel sourceChannel = null;
		WritableByteChannel destChannel = null;
		ByteArrayOutputStream baos=null;
		baos = new ByteArrayOutputStream();
		try {
			File source = new File(origen);
			sourceChannel = new FileInputStream(source).getChannel();
			destChannel = Channels.newChannel(baos);
			// Each read fills at most 16 KB. flip exposes the bytes for writing, and compact keeps
			// any unwritten bytes for the next pass.
			final ByteBuffer buffer = ByteBuffer.allocateDirect(16 * 1024);
			while (sourceChannel.read(buffer) != -1) {
				buffer.flip();
				destChannel.write(buffer);
				buffer.compact();
			}
			// After end of file, any bytes still in the buffer are drained.
			buffer.flip();
			while (buffer.hasRemaining()) {
				destChannel.write(buffer);
			}

			// ISO-8859-1 maps each byte to one char, matching the encoding used for string input.
			return baos.toString("ISO-8859-1");

		} finally {
			if (sourceChannel != null)
				sourceChannel.close();
			if (destChannel != null)
				destChannel.close();

		}
	}

	/**
	 * Copies origen to destino, truncating destino if it exists, or to a new temp file
	 * "copyOf-<name>-…" that is deleted at JVM exit. It returns the path written.
	 */
	private static String copyFile(String origen, String destino) throws IOException {
		FileChannel sourceChannel = null;
		FileChannel destChannel = null;
		try {
			File source = new File(origen);
			sourceChannel = new FileInputStream(source).getChannel();
			File dest;
			if (destino == null ){
				dest = File.createTempFile("copyOf-" + source.getName() +"-" , null);
				dest.deleteOnExit();
			}
			else {
				dest = new File(destino);
			}
			destChannel = new FileOutputStream(dest).getChannel();
			// The whole source is transferred from position 0.
			destChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
			return dest.getPath();
		} finally {
			if (sourceChannel != null)
				sourceChannel.close();
			if (destChannel != null)
				destChannel.close();
		}
	}

	/**
	 * Método principal del módulo de cálculo. Este método main acepta cuatro
	 * parámetros que indican los nombres de fichero que se irán a procesar.
	 * 
	 * @param args
	 *            es el array de argumentos con los que se llama al programa.<br/>
	 *            Cada argumento debe tener el formato /X:nombreFicher<br/>
	 *            donde 'X' indica el nombre de parámetro concreto al que irá
	 *            asociado el argumento y 'nombreFicher' el nombre del fichero
	 *            que almacena los datos.
	 * 
	 */
	public static void main(String[] args) throws FileNotFoundException, IOException {
		System.setProperty("mc", "true");
		configLog();
		logger = LoggerFactory.getLogger(ModuloCalculo.class);
		AnalizarLineaComandos alc = new AnalizarLineaComandos();
		// Arguments must look like "/E:file": a one-letter name, the colon at index 2, and a
		// non-empty value. Because E, R and S have unique values, "/E:a.xml /S:a.xml" fails with
		// error 0004.
		alc.setParametro("E", true, null, true);
		alc.setParametro("R", true, null, true);
		alc.setParametro("S", true, null, true);
		// Si se informa, se muestran el título, el periodo y la versión del módulo.
		alc.setParametro("I", false, "null", false);

		String fichero = null;

		try {
			alc.parse(args);
			// getParametro("I") returns the default "null" when /I: is absent. Any other value,
			// e.g. /I:1, prints the banner.
			fichero = alc.getParametro("E");
			String errores = alc.getParametro("R");
			String flag = "";
			String salida = alc.getParametro("S");
			String adicional = alc.getParametro("I");
			if (!"null".equals(adicional)) {
				ResourceBundle bundle = ResourceBundle	.getBundle("es/selbezo/pret/c181/mc/retenciones");
				System.out.println(
						bundle.getString("acercade.titulo") + " "
						+ bundle.getString("acercade.periodo") + " "
						+ bundle.getString("version.mc"));
			}
			// The empty flag is not used by procesarFicheroXml.
			procesarFicheroXml(fichero, errores, flag, salida);
		} catch (AnalizarLineaComandoException ex) {
			logger.error("Error en línea de comandos", ex);
			// Only command-line errors exit with status 1. I/O exceptions propagate out of main.
			System.exit(1);
		}

	}



	/**
	 * Any failure here, including a missing properties resource, is logged and startup continues.
	 */
	private static void configLog() {
	  // Obtaining LoggerManager
	  try{
	    LogManager logManager = LogManager.getLogManager();
	    InputStream prop = ModuloCalculo.class.getResourceAsStream("/es/selbezo/pret/rd15/julio/recursos/logging.properties");
	    logManager.readConfiguration(prop);
	    prop.close();
	   
	    // Si existe en el directorio de trabajo, se añade el enlace de SLF4J a JUL
	    File file = new File(PathTrabajo.getPathTrabajoSinProtocolo(), "slf4j-jdk14-1.6.1.jar");
	    // The jar is added to the classpath only when it sits in the working directory.
	    if (file.exists()){
	    	addURL(file.toURI().toURL());
	    }
	  }
	  catch(Exception e){
	    logger.error("Error, could not add URL to system classloader",e);
	  }
	}	
	
	/**
	 * This requires the system class loader to be a URLClassLoader. Otherwise the cast throws
	 * ClassCastException, which configLog catches.
	 */
	private static void addURL(URL u) throws IOException, NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		URLClassLoader sysloader = (URLClassLoader)ClassLoader.getSystemClassLoader();
		Class<URLClassLoader> sysclass = URLClassLoader.class;
		Method method = sysclass.getDeclaredMethod("addURL",URL.class);
		method.setAccessible(true);
		method.invoke(sysloader,u);
	}

}
