/*
 * Runs CalculoRetencionesXMLSrvImpl.procesar on XML input, taken either from files named by the
 * caller or the command line, or from an in-memory string. The file route deletes old output and
 * error files and writes a fixed error XML when the input is missing. Otherwise it processes a
 * temporary copy of the input and copies the service's result file to the output or the error
 * file, chosen by the result's path. The string route writes the text to a temporary file, runs
 * the same service and reads the result back as ISO-8859-1 text. Both routes first set the shared
 * flag on the parent-package ModuloCalculo and delete their temporary files in finally blocks.
 */
package es.selbezo.pret.c200.mc.c210;

import es.selbezo.pret.c200.c210.api.srv.CalculoRetencionesXMLSrv;
import es.selbezo.pret.c200.c210.imp.srv.CalculoRetencionesXMLSrvImpl;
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
import java.nio.charset.StandardCharsets;
import java.util.ResourceBundle;
import java.util.logging.LogManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Componente principal del proyecto. En él se encuentran los métodos necesarios
 * para su utilización.
 * 
 * El método procesarFicheroXml(String, String, String, String) procesará el XML
 * indicado en el fichero de entrada y escribirá el resultado en el fichero
 * indicado como parámetro.
 */
public class ModuloCalculo {

	/**
	 * Logged whenever File.delete returns false, which also happens when the file simply does not
	 * exist, so a first run with no earlier output logs it too.
	 */
	private static final String NO_SE_HA_BORRADO = "NO SE HA BORRADO";
    /**
     * Set lazily by getLogger and read only through that method.
     */
    private static Logger logger;

    private ModuloCalculo() {
    	// Clase utilidad
    }

    /**
     * Procesa el fichero XML indicado en el fichero de entrada y escribe el
     * resultado en el fichero de salida o, si hay errores, en el fichero de
     * errores. El módulo calculará las retenciones, totales y
     * comprobaciones pertinentes.
     * 
     * @param ficheroEntrada
     *            fichero que contiene el XML a procesar.
     * @param ficheroErrores
     *            fichero de salida a escribir en caso de que exista algún
     *            error.
     * @param flag
     *            parámetro adicional.
     * @param ficheroSalida
     *            fichero de salida.
     */
    public static void procesarFicheroXml(String ficheroEntrada, String ficheroErrores,
            String flag, String ficheroSalida) {
    	
    	// Sets the static flag of the parent-package ModuloCalculo, not of this class, so code
    	// reading isModuloCalculo there sees true during this run.
    	es.selbezo.pret.c200.mc.ModuloCalculo.setModuloCalculo(true);
    	
        // Old results are removed before anything else, so no output or error file from an earlier
        // run survives a failed run.
        if(!new File(ficheroErrores).delete())
        	getLogger().error(NO_SE_HA_BORRADO) ;
        if(!new File(ficheroSalida).delete())
            getLogger().error(NO_SE_HA_BORRADO);
        // A missing input is reported through the error file with a fixed XML message, and
        // processing is not attempted; if that file cannot be created, only a log line remains.
        if (!new File(ficheroEntrada).exists()) {
            try {
                generarErrorEntradaNoExiste(new File(ficheroErrores));
            } catch (FileNotFoundException e) {
                getLogger().error("Imposible crear fichero de errores.");
            }
            return;
        }

        CalculoRetencionesXMLSrv modulo = null;
        String copiaEntrada = null;
        String pathResultado = null;

        try {
            // The service receives a temporary copy rather than the caller's file; the copy is
            // removed in the finally block and is also marked for deletion at JVM exit.
            copiaEntrada = copyFile(ficheroEntrada, null);
            modulo = new CalculoRetencionesXMLSrvImpl();
            pathResultado = modulo.procesar(new File(copiaEntrada), null);

            // The result path alone decides the destination: a path containing SRET is copied to
            // ficheroSalida, and any other path goes to ficheroErrores.
            if (pathResultado.contains("SRET")) {
                // copyFile opens the target with FileOutputStream, which would also truncate an
                // existing file.
                if (!new File(ficheroSalida).delete()) {
                    getLogger().error(NO_SE_HA_BORRADO);
                }
                copyFile(pathResultado, ficheroSalida);
            } else {
                if (!new File(ficheroErrores).delete()) {
                    getLogger().error(NO_SE_HA_BORRADO);
                }
                copyFile(pathResultado, ficheroErrores);
            }
        } catch (Exception e) {
            // Any failure, including a null result path reaching contains, is only logged and the
            // caller gets no signal. Since both targets were deleted at the start, neither exists
            // afterwards unless the failure happened during the final copy.
            getLogger().error(e.getMessage(), e);
            return;
        } finally {
            // Runs after the return in the catch as well, so the input copy and the service's
            // result file are removed whenever the try was entered.
            if (copiaEntrada != null && !new File(copiaEntrada).delete()) {
                getLogger().error(NO_SE_HA_BORRADO);
            }
            if (pathResultado != null && !new File(pathResultado).delete()) {
                getLogger().error(NO_SE_HA_BORRADO);
            }
        }
    }

    /**
     * Procesó un XML en formato String y devuelve otro String con el XML
     * procesado.
     *
     * @param entradaXML
     *            String que contiene el XML.
     * @return String con el XML procesado con el resultado del cálculo.
     * @throws IOException error de entrada salida
     */
    public static String procesarFicheroXML(String entradaXML) throws IOException {
    	es.selbezo.pret.c200.mc.ModuloCalculo.setModuloCalculo(true);
        ReadableByteChannel sourceChannel = null;
        FileChannel destChannel = null;
        CalculoRetencionesXMLSrv mod = null;
        File dest = null;
        String pathResultado = null;
        try {
            // An IOException from creating or writing the temporary file propagates to the caller,
            // while failures inside the service are caught below and become a null return.
            dest = File.createTempFile("stringfile-", null);
            destChannel = new FileOutputStream(dest).getChannel();
            // Each character in ISO-8859-1 becomes one byte and characters outside it become '?'.
            // transferFrom is asked for exactly the encoded length, so 1,200 such characters give
            // a 1,200-byte temporary file.
            byte[] bytesEntrada = entradaXML.getBytes(StandardCharsets.ISO_8859_1);
            sourceChannel = Channels.newChannel(new ByteArrayInputStream(
                    bytesEntrada));
            destChannel.transferFrom(sourceChannel, 0, bytesEntrada.length);

            try {
                mod = new CalculoRetencionesXMLSrvImpl();
                pathResultado = mod.procesar(dest, null);
                // The result is read into memory before the finally block deletes both the
                // temporary input and the result file.
                return fileToString(pathResultado);
            } catch (Exception e) {
                getLogger().error(e.getMessage(), e);
                return null;
            }
        } finally {
            if (sourceChannel != null) {
                sourceChannel.close();
            }
            if (destChannel != null) {
                destChannel.close();
            }
            if (dest != null) {
                if (!dest.delete()) {
                    getLogger().error(
                            "No se pudo borrar el fichero "
                                    + dest.getAbsolutePath());
                }
            }
            if (pathResultado != null) {
                if (!new File(pathResultado).delete()) {
                    getLogger().error(NO_SE_HA_BORRADO);
                }
            }
        }
    }

    private static void generarErrorEntradaNoExiste(File errores)
            throws FileNotFoundException {
        // PrintWriter(File) creates or truncates the file and throws FileNotFoundException when it
        // cannot be opened, which procesarFicheroXml logs; try-with-resources closes the writer.
        try (PrintWriter writer = new PrintWriter(errores)) {
            writer.println("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\"?>");
            writer.println("<AEATRetencionesError2021>");
            writer.println("<ErrorGeneral>");
            writer.println("<Linea>0</Linea>");
            writer.println("<Posicion>0</Posicion>");
            writer.println("<Descripcion>El fichero de entrada no existe.</Descripcion>");
            writer.println("</ErrorGeneral>");
            writer.println("</AEATRetencionesError2021>");
            writer.flush();
        }
    }

    @SuppressWarnings("squid:S2647")
	private static String fileToString(String origen) throws IOException {
        FileChannel sourceChannel = null;
        WritableByteChannel destChannel = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            File source = new File(origen);

            sourceChannel = new FileInputStream(source).getChannel();
            destChannel = Channels.newChannel(baos);
            // Reads in chunks of up to 16 KB. flip exposes the bytes read, write sends them to the
            // byte array, and compact keeps any unwritten bytes for the next round. If each read
            // fills the buffer, a 40,000-byte file takes reads of 16,384, 16,384 and 7,232 bytes.
            ByteBuffer buffer = ByteBuffer.allocateDirect(16 * 1024); // 16
            // KB
            while (sourceChannel.read(buffer) != -1) {
                buffer.flip();
                destChannel.write(buffer);
                buffer.compact();
            }
            // After end of file, this flip exposes whatever compact left behind, and the loop
            // drains it.
            buffer.flip();
            while (buffer.hasRemaining()) {
                destChannel.write(buffer);
            }
            // ISO-8859-1 maps each byte to one character, so the string has as many characters as
            // the file has bytes.
            return baos.toString(StandardCharsets.ISO_8859_1.name());
        } finally {
            if (sourceChannel != null) {
                sourceChannel.close();
            }
            if (destChannel != null) {
                destChannel.close();
            }
        }
    }

    private static String copyFile(String origen, String destino)
            throws IOException {
        FileChannel sourceChannel = null;
        FileChannel destChannel = null;
        try {
            File source = new File(origen);
            sourceChannel = new FileInputStream(source).getChannel();
            File dest;
            // With no destination, a temporary file named "copyOf-<source name>-" plus a generated
            // part and the default ".tmp" suffix is created. Otherwise the given path is written,
            // replacing its content. The path actually written is returned.
            if (destino == null) {
                dest = File.createTempFile("copyOf-" + source.getName() + "-",
                        null);
                dest.deleteOnExit();
            } else {
                dest = new File(destino);
            }

            destChannel = new FileOutputStream(dest).getChannel();
            // The whole source, from position 0 to its current size, is requested in one transfer.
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
     * Permite la ejecución por linea de comandos de los parametros
     * 
     * <pre>
     * E=fichero con la declaración a validar
     * R=fichero con los errores de la declaración
     * S=fichero de salida con la declaración validada y bloqueada
     * I=indica si se debe mostrar información adicional
     * </pre>
     * 
     * @param args
     *            argumentos pasados a la aplicación
     *
     */
    public static void main(String[] args) {
    	es.selbezo.pret.c200.mc.ModuloCalculo.setModuloCalculo(true);
        configLog();
        AnalizarLineaComandos alc = new AnalizarLineaComandos();
        alc.setParametro("E", true, null, true);
        alc.setParametro("R", true, null, true);
        alc.setParametro("S", true, null, true);
        alc.setParametro("I", false, "null", false);
        String fichero = null;
        try {
            alc.parse(args);
            fichero = alc.getParametro("E");
            String errores = alc.getParametro("R");
            String flag = "";
            String salida = alc.getParametro("S");
            String adicional = alc.getParametro("I");

            if (!"null".equals(adicional)) {
                ResourceBundle bundle = ResourceBundle
                        .getBundle("es/selbezo/pret/c200/mc/c210/retenciones");
                System.out.println(bundle.getString("acercade.titulo") + " "
                        + bundle.getString("acercade.periodo") + " "
                        + bundle.getString("version.mc"));
            }
            // flag is always passed as an empty string here.
            procesarFicheroXml(fichero, errores, flag, salida);
        } catch (AnalizarLineaComandoException ex) {
            // Only a command line that parse rejects ends the JVM with status 1; failures during
            // processing are logged inside procesarFicheroXml and do not reach this catch.
            getLogger().error("Error en línea de comandos", ex);
            System.exit(1);
        }
    }

    /**
     * Configuración del Log
     */
    private static void configLog() {
        try {

            LogManager logManager = LogManager.getLogManager();
            // Loads the java.util.logging configuration from the classpath. Any exception here or
            // while adding the jar is only logged, so main goes on.
            InputStream prop = ModuloCalculo.class
                    .getResourceAsStream("/es/selbezo/pret/c200/mc/comun/logging.properties");
            logManager.readConfiguration(prop);
            prop.close();

            // El logger slf4j introduce esta dependencia. Lo añadimos a mano al
            // classpath
            File file = new File(PathTrabajo.getPathTrabajoSinProtocolo(),
                    "slf4j-jdk14-1.6.1.jar");
            // The jar is added only if it exists in the working directory given by PathTrabajo.
            if (file.exists()) {
                addURL(file.toURI().toURL());
            }
        } catch (Exception e) {
            getLogger()
                    .error("Error, could not add URL to system classloader", e);
        }
    }

    /**
     * Añade una nueva URL al classpath
     */
    private static void addURL(URL u) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Calls the protected URLClassLoader.addURL on the system class loader through reflection.
        // If that loader is not a URLClassLoader, the cast throws ClassCastException, which
        // configLog catches and logs.
        URLClassLoader sysloader = (URLClassLoader) ClassLoader
                .getSystemClassLoader();
        Class<URLClassLoader> sysclass = URLClassLoader.class;
        Method method = sysclass.getDeclaredMethod("addURL",
                new Class[] { URL.class });
        method.setAccessible(true);
        method.invoke(sysloader, new Object[] { u });
    }

    /**
     * Obtiene el Log
     * 
     * @return Logger
     */
    public static Logger getLogger() {
        // Created on first use and then cached in the static field.
        if (logger == null) {
            logger = LoggerFactory.getLogger(ModuloCalculo.class);
        }
        return logger;
    }
}
