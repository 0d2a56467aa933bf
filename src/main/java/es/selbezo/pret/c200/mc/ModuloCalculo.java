package es.selbezo.pret.c200.mc;

import es.selbezo.pret.c200.api.srv.CalculoRetencionesXMLSrv;
import es.selbezo.pret.c200.imp.srv.CalculoRetencionesXMLSrvImpl;
import es.selbezo.pret.c200.mc.comun.AnalizarLineaComandoException;
import es.selbezo.pret.c200.mc.comun.AnalizarLineaComandos;
import es.selbezo.pret.c200.mc.comun.PathTrabajo;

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
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.ResourceBundle;
import java.util.logging.LogManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Clase principal para el programa ModuloCalculo.
 *
 */
public class ModuloCalculo {
	/**
	 * Mensaje para dejar constancia del fallo de borrado de un fichero.
	 */
	private static final String NO_SE_HA_BORRADO = "NO SE HA BORRADO";
	/**
	 * Logger para la clase.
	 */
	private static Logger logger;

	/**
	 * Flag para indicar si se está ejecutando como módulo de cálculo.
	 */
	private static boolean moduloCalculo;

	/**
	 * Constructor por defecto.
	 */
	private ModuloCalculo() {
	}

	/**
	 * Genera el fichero de salida recibiendo el fichero XML de entrada,
	 * haciendo los cálculos y escribiendo el resultado en el fichero de
	 * salida o, si hay errores, en el fichero de errores.
	 *
	 * @param ficheroEntrada
	 *            El nombre del fichero a procesar.
	 * @param ficheroErrores
	 *            El nombre del fichero de errores.
	 * @param flag
	 *            Indicador complementario de proceso.
	 * @param ficheroSalida
	 *            El nombre del fichero de salida con resultados.
	 */
	public static void procesarFicheroXml(final String ficheroEntrada,
			final String ficheroErrores, final String flag,
			final String ficheroSalida) {
		// Marks the run as the calculation module before any processing reads the flag.
		setModuloCalculo(true);

		// Earlier results are deleted first, so a failed run never leaves an old file that looks
		// current.
		borrarFichero(ficheroErrores);
		borrarFichero(ficheroSalida);

		// Si no existe el fichero ficheroEntrada se genera un error indi-
		// cando que no se ha podido encontrar el fichero
		if (!new File(ficheroEntrada).exists()) {
			try {
				generarErrorEntradaNoExiste(new File(ficheroErrores));
			} catch (final FileNotFoundException e) {
				getLogger().error("Imposible crear fichero de errores.");
			}
			return;
		}

		CalculoRetencionesXMLSrv mod = null;
		String copiaEntrada = null;
		String pathResultado = null;
		try {
			// The service is given a temporary copy, which the finally block deletes.
			copiaEntrada = copyFile(ficheroEntrada, null);

			mod = new CalculoRetencionesXMLSrvImpl();
			pathResultado = mod.procesar(new File(copiaEntrada), null);
			// Only the output file's name contains SRET; any other path is the errors file.
			if (pathResultado.contains("SRET")) {
				borrarFichero(ficheroSalida);
				copyFile(pathResultado, ficheroSalida);
			} else {
				borrarFichero(ficheroErrores);
				copyFile(pathResultado, ficheroErrores);
			}
		} catch (final Exception e) {
			// Failures are only logged, so the caller gets no signal and neither output file may
			// exist.
			getLogger().error(e.getMessage(), e);
		} finally {
			// borrarFichero returns on null, which covers a failure before the copy or the result
			// exists.
			borrarFichero(copiaEntrada);
			borrarFichero(pathResultado);
		}
	}

	/**
	 * Elimina el fichero pasado como parámetro.
	 *
	 * @param pathFichero
	 *            Nombre del fichero a borrar.
	 */
	private static void borrarFichero(final String pathFichero) {
		if (pathFichero == null) {
			return;
		}
		try {
			Files.delete(Paths.get(pathFichero));
		} catch (final NoSuchFileException e) {
			// A file that is already gone is expected here, so it is logged only at trace level.
			getLogger().trace(String.format(NO_SE_HA_BORRADO, pathFichero));
		} catch (final IOException e) {
			getLogger().error(String.format(NO_SE_HA_BORRADO, pathFichero), e);
		}
	}

	/**
	 * @param moduloCalculo
	 *            the moduloCalculo to set
	 */
	public static void setModuloCalculo(final boolean moduloCalculo) {
		ModuloCalculo.moduloCalculo = moduloCalculo;
	}

	/**
	 * @return the moduloCalculo
	 */
	public static boolean isModuloCalculo() {
		return moduloCalculo;
	}

	/**
	 * Generar el fichero de salida procesando el fichero XML recibido como
	 * parámetro. Genera el fichero de salida como un String.
	 *
	 * @param entradaXML
	 *            El String con el XML a procesar.
	 * @return El String con el XML con el resultado.
	 * @throws SAXException
	 * @throws IOException
	 */
	public static String procesarFicheroXML(final String entradaXML)
			throws SAXException, IOException {
		setModuloCalculo(true);

		ReadableByteChannel sourceChannel = null;
		FileChannel destChannel = null;
		CalculoRetencionesXMLSrv mod = null;
		File dest = null;
		String pathResultado = null;

		try {
			// A null suffix gives a .tmp file, the name procesar expects.
			dest = File.createTempFile("stringfile-", null);
			destChannel = (new FileOutputStream(dest)).getChannel();

			// Encoded as ISO-8859-1, so characters outside that set become '?'; the result is
			// decoded with the same charset, one byte per character.
			final byte[] bytesEntrada = entradaXML.getBytes("ISO-8859-1");
			sourceChannel = Channels
					.newChannel(new ByteArrayInputStream(bytesEntrada));

			destChannel.transferFrom(sourceChannel, 0, bytesEntrada.length);

			try {
				mod = new CalculoRetencionesXMLSrvImpl();
				pathResultado = mod.procesar(dest, null);

				return fileToString(pathResultado);
			} catch (final Exception e) {
				getLogger().error(e.getMessage(), e);
				// Any processing failure returns null instead of throwing.
				return null;
			}
		} finally {
			// Channels are closed before the deletes below, since an open file may not be
			// deletable on some systems.
			if (sourceChannel != null) {
				sourceChannel.close();
			}
			if (destChannel != null) {
				destChannel.close();
			}
			if (dest != null) {
				if (!dest.delete()) {
					getLogger().error(
							new StringBuilder(
									"No se pudo borrar el fichero ").append(
									dest.getAbsolutePath()).toString());
				}
			}
			if (pathResultado != null) {
				if (!new File(pathResultado).delete()) {
					getLogger().error(NO_SE_HA_BORRADO);
				}
			}
		}
	}

	/**
	 * Rellena un error indicando que el fichero de entrada no existe. En ese
	 * caso se escribe el fichero de errores con todas las partes del fichero.
	 *
	 * @param errores
	 *            El fichero de errores.
	 * @throws FileNotFoundException
	 */
	private static void generarErrorEntradaNoExiste(final File errores)
			throws FileNotFoundException {
		// PrintWriter on a File writes in the platform charset while the header declares
		// ISO-8859-1; the text must stay ASCII for the two to agree.
		final PrintWriter writer = new PrintWriter(errores);
		writer.println("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\"?>");
		writer.println("<AEATRetencionesError2020>");
		writer.println("<ErrorGeneral>");
		writer.println("<Linea>0</Linea>");
		writer.println("<Posicion>0</Posicion>");
		writer.println("<Descripcion>El fichero de entrada no existe.</Descripcion>");
		writer.println("</ErrorGeneral>");
		writer.println("</AEATRetencionesError2020>");
		writer.flush();
		writer.close();
	}

	/**
	 * Convierte el fichero del path pasado como parámetro a un String.
	 *
	 * @param origen
	 *            El fichero a convertir.
	 * @return Un String con el contenido del fichero.
	 * @throws IOException
	 */
	private static String fileToString(final String origen)
			throws IOException {
		FileChannel sourceChannel = null;
		WritableByteChannel destChannel = null;
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			final File source = new File(origen);

			sourceChannel = (new FileInputStream(source)).getChannel();
			destChannel = Channels.newChannel(baos);

			// 16384-byte buffer; compact keeps bytes that write did not take, and the final flip
			// drains whatever is left after end of file.
			final ByteBuffer buffer = ByteBuffer.allocateDirect(16384);

			while (sourceChannel.read(buffer) != -1) {
				buffer.flip();
				destChannel.write(buffer);
				buffer.compact();
			}
			buffer.flip();
			while (buffer.hasRemaining()) {
				destChannel.write(buffer);
			}

			return baos.toString("ISO-8859-1");
		} finally {
			if (sourceChannel != null) {
				sourceChannel.close();
			}
			if (destChannel != null) {
				destChannel.close();
			}
		}
	}

	/**
	 * Copia el fichero de origen y el nombre recibido en el fichero de des-
	 * tino. Si no se recibe destino entonces genera un fichero temporal con un
	 * nombre basado en el nombre de origen. Ademas marca el fichero temporal
	 * de destino para que se borre automaticamente al final de la ejecución
	 * del programa.
	 *
	 * @param origen
	 *            El nombre del fichero origen.
	 * @param destino
	 *            El nombre del fichero de destino.
	 * @return el nombre del fichero de destino.
	 * @throws IOException
	 */
	private static String copyFile(final String origen, final String destino)
			throws IOException {
		FileChannel sourceChannel = null;
		FileChannel destChannel = null;
		try {
			final File source = new File(origen);
			sourceChannel = (new FileInputStream(source)).getChannel();

			File dest;
			if (destino == null) {
				// The temporary name comes from the source, e.g. datos.xml gives
				// copyOf-datos.xml-<random>.tmp; the null suffix yields .tmp, which procesar
				// expects of its input.
				dest = File.createTempFile(new StringBuilder("copyOf-").append(
						source.getName()).append("-").toString(), null);
				// Fallback only: the caller deletes the copy itself, but if that fails the JVM
				// removes it on exit.
				dest.deleteOnExit();
			} else {
				dest = new File(destino);
			}
			destChannel = (new FileOutputStream(dest)).getChannel();

			destChannel.transferFrom(sourceChannel, 0, sourceChannel.size());

			return dest.getPath();
		} finally {
			if (sourceChannel != null) {
				sourceChannel.close();
			}
			if (destChannel != null) {
				destChannel.close();
			}
		}
	}

	/**
	 * Se encarga de la ejecución del módulo de cálculo.
	 *
	 * @param args
	 *            Argumentos pasados por línea de comandos.
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void main(final String[] args) throws FileNotFoundException,
	IOException {
		setModuloCalculo(true);
		configLog();

		final AnalizarLineaComandos alc = new AnalizarLineaComandos();
		alc.setParametro("E", true, null, true);
		alc.setParametro("R", true, null, true);
		alc.setParametro("S", true, null, true);
		alc.setParametro("I", false, "null", false);

		String fichero = null;
		try {
			alc.parse(args);

			fichero = alc.getParametro("E");
			final String errores = alc.getParametro("R");
			// Always empty; procesarFicheroXml does not read it.
			final String flag = "";
			final String salida = alc.getParametro("S");

			/*
			 * Si se indica el parámetro I se escribe por la salida estándar
			 * el título, el periodo y la versión.
			 */
			final String adicional = alc.getParametro("I");
			if (!"null".equals(adicional)) {
				final ResourceBundle bundle = ResourceBundle
						.getBundle("es/selbezo/pret/c200/mc/retenciones");

				System.out.println(new StringBuilder(bundle
						.getString("acercade.titulo")).append(" ").append(
								bundle.getString("acercade.periodo")).append(
										" ").append(bundle.getString("version.mc")).toString());
			}
			procesarFicheroXml(fichero, errores, flag, salida);
		} catch (final AnalizarLineaComandoException ex) {
			getLogger().error("Error en línea de comandos", ex);
			// Only command-line errors give exit code 1; processing failures are logged and leave
			// the exit status unchanged.
			System.exit(1);
		}
	}

	/**
	 * Configura los logs para el programa.
	 */
	private static void configLog() {
		try {
			final LogManager logManager = LogManager.getLogManager();
			final InputStream prop = ModuloCalculo.class
					.getResourceAsStream("/es/selbezo/pret/c200/mc/comun/logging.properties");
			logManager.readConfiguration(prop);
			prop.close();
			// If the SLF4J JDK14 binding jar is in the working directory, it is added to the class
			// path at run time so SLF4J output goes through java.util.logging.
			final File file = new File(
					PathTrabajo.getPathTrabajoSinProtocolo(),
					"slf4j-jdk14-1.6.1.jar");
			if (file.exists()) {
				addURL(file.toURI().toURL());
			}
		} catch (final Exception e) {
			getLogger().error(
					"Error, could not add URL to system classloader", e);
		}
	}

	/**
	 * Añade la URL indicada como parámetro.
	 *
	 * @param u
	 *            La url a añadir al loader.
	 * @throws IOException
	 * @throws NoSuchMethodException
	 * @throws SecurityException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 */
	private static void addURL(final URL u) throws IOException,
			NoSuchMethodException, SecurityException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException {
		// Requires the system class loader to be a URLClassLoader; where it is not, the cast
		// throws and configLog only logs the failure.
		final URLClassLoader sysloader = (URLClassLoader) ClassLoader
				.getSystemClassLoader();

		final Class<URLClassLoader> sysclass = URLClassLoader.class;
		final Method method = sysclass.getDeclaredMethod("addURL",
				URL.class);
		// addURL is protected in URLClassLoader, so it is reached by reflection.
		method.setAccessible(true);
		method.invoke(sysloader, u);
	}

	/**
	 * Devuelve el logger de la clase.
	 *
	 * @return logger de la clase.
	 */
	public static Logger getLogger() {
		return LoggerFactory.getLogger(ModuloCalculo.class);
	}

}
